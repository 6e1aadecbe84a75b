package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the macros that find pages relative to a page and render their body once for each, with
 * the page's id and title put in for the placeholders.
 */
public abstract class PagesMacro extends BaseMacro {

    protected PageManager pageManager;
    protected SpaceManager spaceManager;
    protected PermissionManager permissionManager;
    protected WikiStyleRenderer wikiStyleRenderer;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return true;
    }

    /**
     * The body is rendered once for each page found, in that page's context.
     */
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Placeholder to page property: "ceoid" is the page's id, "ceotitle" its title.
     */
    protected HashMap getReplacements(HashMap replacements) {
        if ( replacements == null ) replacements = new HashMap();
        replacements.put("%pageid%", "ceoid");
        replacements.put("%pagetitle%", "ceotitle");
        replacements.put("%pagename%", "ceotitle");
        return replacements;
    }

    /**
     * Renders the body for every page found.
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        StringBuffer output = new StringBuffer();
        for (Iterator i = getPages(parameters, renderContext).iterator(); i.hasNext();) {
            output.append(renderInContext(body, (ContentEntityObject) i.next()));
        }
        return output.toString();
    }

    /**
     * The page a reference names: "@self" (or none) the page being rendered, "@parent" its parent
     * (the space for a top-level page), "@home" the space's home page, "@root" or "@space" the
     * space, "KEY:Title" or "Title" a page; null when there is none.
     */
    protected ContentEntityObject getPage(String ref, RenderContext renderContext) {
        if (ref == null)
            return null;
        ContentEntityObject self = renderContext instanceof PageContext ? ((PageContext) renderContext).getEntity() : null;
        String spaceKey = renderContext instanceof PageContext ? ((PageContext) renderContext).getSpaceKey() : null;
        String title = ref;
        String[] parts = ref.split(":");
        if (parts.length > 1) {
            spaceKey = parts[0];
            title = parts[1];
        }
        Space space = spaceKey == null ? null : spaceManager.getSpace(spaceKey);
        if ("@self".equalsIgnoreCase(title))
            return self;
        if ("@parent".equalsIgnoreCase(title)) {
            if (self instanceof Page && ((Page) self).getParent() != null)
                return ((Page) self).getParent();
            return self instanceof Page && space != null ? space.getDescription() : self;
        }
        if ("@home".equalsIgnoreCase(title))
            return space == null ? null : space.getHomePage();
        if ("@root".equalsIgnoreCase(title) || "@space".equalsIgnoreCase(title))
            return space == null ? null : space.getDescription();
        return pageManager.getPage(spaceKey, title);
    }

    /**
     * The pages in the direction the parameters give from the page they name ("0", or "page" with
     * "space"; the current page by default): "up" its ancestors, "down" its descendants,
     * "siblings" the other children of its parent, and its children otherwise. Only pages the
     * user may view are kept; with searchMode "list" all of them, else the first.
     */
    protected ArrayList getPages(Map parameters, RenderContext renderContext) {
        String ref = (String) parameters.get("0");
        if (ref == null) {
            ref = (String) parameters.get("page");
            if (ref != null && parameters.get("space") != null)
                ref = parameters.get("space") + ":" + ref;
        }
        ContentEntityObject from = getPage(ref == null ? "@self" : ref, renderContext);
        String direction = (String) parameters.get("direction");
        List found = new ArrayList();
        if ("up".equalsIgnoreCase(direction)) {
            if (from instanceof Page)
                found.addAll(((Page) from).getAncestors());
        } else if ("down".equalsIgnoreCase(direction)) {
            for (Iterator i = children(from).iterator(); i.hasNext();) {
                Page child = (Page) i.next();
                found.add(child);
                found.addAll(child.getDescendents());
            }
        } else if ("siblings".equalsIgnoreCase(direction)) {
            if (from instanceof Page) {
                Page parent = ((Page) from).getParent();
                found.addAll(parent != null ? parent.getChildren() : pageManager.getTopLevelPages(((Page) from).getSpace()));
                found.remove(from);
            }
        } else {
            found.addAll(children(from));
        }
        ArrayList pages = new ArrayList(permissionManager.getPermittedEntities(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, found));
        if (!"list".equalsIgnoreCase((String) parameters.get("searchMode")) && pages.size() > 1)
            pages.subList(1, pages.size()).clear();
        return pages;
    }

    private List children(ContentEntityObject ceo) {
        if (ceo instanceof Page)
            return ((Page) ceo).getChildren();
        if (ceo instanceof SpaceDescription)
            return pageManager.getTopLevelPages(((SpaceDescription) ceo).getSpace());
        return new ArrayList();
    }

    /**
     * Renders the body (the page's own content when there is none) in the page's context, after
     * putting the page's id and title in for the placeholders.
     */
    protected String renderInContext(String body, ContentEntityObject ceo) {
        String text = body != null ? body : ceo.getContent();
        if (text == null)
            return "";
        for (Iterator i = getReplacements(null).entrySet().iterator(); i.hasNext();) {
            Map.Entry replacement = (Map.Entry) i.next();
            String value = "ceoid".equals(replacement.getValue()) ? ceo.getIdAsString() : ceo.getTitle();
            text = text.replace((String) replacement.getKey(), value);
        }
        String output = wikiStyleRenderer.convertWikiToXHtml(ceo.toPageContext(), text);
        return output == null ? "" : output;
    }
}
