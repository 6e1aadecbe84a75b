/*
 * Creates a child page under the page being rendered and always outputs an empty string. execute
 * checks that the context is a page and that the user may create pages in its space, then takes
 * the title from the unnamed first parameter. It avoids clashes by checking existing children and
 * numbering the title. It then fills the content from a template, a portal macro or literal
 * content, saves the page and links it under the current one. The managers, renderer and
 * permission delegate arrive through setters.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.zaldaria.confluence.licensing.ConfluenceLicenseMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builder Macro to create a child page of the current page
 */
public class CreateChildMacro extends ConfluenceLicenseMacro {
    
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private PageTemplateManager pageTemplateManager;
    private WikiStyleRenderer wikiStyleRenderer;
    private PagePermissionsDelegate pagePermissionsDelegate;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }
    
    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
    
    public void setPageTemplateManager(PageTemplateManager pageTemplateManager) {
        this.pageTemplateManager = pageTemplateManager;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer){
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setPagePermissionsDelegate(PagePermissionsDelegate pagePermissionsDelegate) {
        this.pagePermissionsDelegate = pagePermissionsDelegate;
    }

    /**
     * @see com.atlassian.renderer.v2.macro.BaseMacro#isInline()
     */
    public boolean isInline() {
        return false;
    }

    /**
     * @see com.atlassian.renderer.v2.macro.BaseMacro#hasBody()
     */
    public boolean hasBody() {
        return false;
    }

    /**
     * @see com.atlassian.renderer.v2.macro.BaseMacro#getBodyRenderMode()
     */
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }


    private String wikiRender(String wiki, RenderMode rm, PageContext pageContext) {
        if (wiki == null || pageContext == null) return null;
        if (rm != null) pageContext.pushRenderMode(rm);
        try {
            wiki = wikiStyleRenderer.convertWikiToXHtml(pageContext, wiki);
        } catch (RuntimeException e) {
        }
        pageContext.popRenderMode();
        return wiki;
    }

    
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        
        isLicensed();

        // Only a Page in a PageContext gets past these two checks; any other context or entity
        // raises a MacroException instead of producing output.
        if (!(renderContext instanceof PageContext)) throw new MacroException("This macro is only appropriate for use within spaces, see {builder-show}");
        ContentEntityObject ceo = ((PageContext) renderContext).getEntity();
        if (!(ceo instanceof Page)) throw new MacroException("This macro is only appropriate for use on pages, see {builder-show}");

        // Check that the current user is allowed to create a page in the current space
        Space space = ((Page)ceo).getSpace();
        // Without create permission in the page's space, the macro renders nothing and creates
        // nothing.
        if ( ! pagePermissionsDelegate.canCreate(AuthenticatedUserThreadLocal.getUser(), space)) return "";

        // Get the name of the page to be created
        String pageTitle = (String) parameters.get("0");
        // Parameter 0 is the macro's unnamed first argument; an absent or empty title is an error.
        if (pageTitle == null || pageTitle.length() == 0) throw new MacroException("A page name is required");


        // Check whether the target page already exists - if a child of this page already starts with the title, do nothing,
        // otherwise suffix the title with the next available number.

        Page page = pageManager.getPage(space.getKey(), pageTitle);

        // The current page's children are scanned only when the title is already taken in the
        // space. A child whose title starts with it, such as Notes 2 for Notes, ends the macro
        // with empty output, so re-rendering does not add another copy.
        if ( page != null ) {
            List children = ((Page)ceo).getChildren();
            if ( children != null && children.size() != 0 ) {
                Iterator iterator = children.iterator();
                while ( iterator.hasNext() ) {
                    Page child = (Page)iterator.next();
                    if ( child.getTitle().indexOf(pageTitle) == 0) return "";
                }
            }
        }

        // Probes Title 1, Title 2 and so on until a free title turns up; e.g. with Notes and Notes
        // 1 taken, count ends at 2 and the page is titled Notes 2. A title that is free at the
        // start leaves count at 0 and the title unchanged.
        int count = 0;
        while ( page != null ) {
            page = pageManager.getPage(space.getKey(), pageTitle + " " + String.valueOf(++count));
        }
        if ( count > 0 ) pageTitle += " " + String.valueOf(count);

        // Create a new Page Object
        page = new Page();
        page.setTitle(pageTitle);
        page.setSpace(space);

        String template = (String) parameters.get("template");
        String content = (String) parameters.get("content");
        String portal = (String) parameters.get("portal");

        // A template takes precedence over portal, and portal over content; a named template that
        // cannot be found leaves the page without content rather than falling back to the other
        // parameters.
        if (template != null && template.length() != 0) {

            // The space lookup through the manager comes first; failing that, global templates are
            // scanned for a case-insensitive name match and the first match is kept.
            PageTemplate pt = pageTemplateManager.getPageTemplate(template, space);
            if (pt == null) {
                List pageTemplates = pageTemplateManager.getGlobalPageTemplates();
                Iterator i = pageTemplates.iterator();
                while (pt == null && i.hasNext()) {
                    PageTemplate t = (PageTemplate) i.next();
                    if (t.getName().equalsIgnoreCase(template)) pt = t;
                }
            }

            if (pt != null) {
                page.setContent(pt.getContent());
            }

        } else if (portal != null && portal.length() != 0) {
            // The portal value is wrapped as a portal macro in wiki markup, e.g. portal=news gives
            // {portal:news}.
            page.setContent("{portal:" + portal + "}");
        } else if (content != null && content.length() != 0) {
            page.setContent(content);
        }

        // The page is saved first and only then linked under the current page with addChild.
        pageManager.saveContentEntity(page, null);
        ((Page) ceo).addChild(page);

        // Only a case-insensitive true enables rendering; the rendered result does not reach the
        // macro's output, which is empty on every path.
        boolean render = "true".equalsIgnoreCase((String) parameters.get("render"));

        if (render) wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), page.getContent());

        return "";

    }



}
