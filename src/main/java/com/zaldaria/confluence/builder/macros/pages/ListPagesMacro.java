/*
 * Renders the pages found by PagesMacro.getPages as a bulleted list of links. When none are found,
 * it renders the body against a fallback page named by the default parameter. Subclasses preset
 * the direction parameter and supply their own placeholder names through getReplacements.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Builder Macro to render a list of links to pages
 */
public class ListPagesMacro extends PagesMacro {


    public boolean hasBody() {
        return false;
    }

    /**
     * The ceo and page spellings, and name as well as title, all resolve to the same two keys, so
     * %listpagename% and %listceotitle% give the same value.
     */
    protected HashMap getReplacements(HashMap replacements) {
        if ( replacements == null ) replacements = new HashMap();
        replacements.put("%listceoid%", "ceoid");
        replacements.put("%listceotitle%", "ceotitle");
        replacements.put("%listceoname%", "ceotitle");
        replacements.put("%listpageid%", "ceoid");
        replacements.put("%listpagetitle%", "ceotitle");
        replacements.put("%listpagename%", "ceotitle");
        return replacements;
    }


    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        // searchMode is set to list before the lookup, overwriting any value the caller gave.
        parameters.put("searchMode", "list");
        ArrayList targetPages = getPages(parameters, renderContext);

        if (targetPages != null && targetPages.size() > 0) {

            StringBuffer output = new StringBuffer();
            output.append("<ul class='listed-pages'>");

            Iterator iterator = targetPages.iterator();
            while (iterator.hasNext()) {
                ContentEntityObject ceo = (ContentEntityObject) iterator.next();
                // Titles are HTML-encoded, while the URL path is inserted as returned by the page.
                output.append("<li>").append("<a href='").append(ceo.getUrlPath()).append("'>").append(GeneralUtil.htmlEncode(ceo.getTitle())).append("</a>").append("</li>");
            }

            output.append("</ul>");

            return output.toString();

        } else {

            // An empty or null result falls back to the page named by default; if that also
            // resolves to nothing, the output is an empty string.
            ContentEntityObject defaultPage = getPage((String)parameters.get("default"), renderContext);

            if ( defaultPage != null ) {
                StringBuffer output = new StringBuffer();
                output.append("<div class='listed-pages'>");
                output.append(renderInContext(body, defaultPage));
                output.append("</div>");
                return output.toString();
            }

        }

        return "";

    }

}
