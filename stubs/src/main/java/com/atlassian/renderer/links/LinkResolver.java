/*
 * Stand-in for the Confluence host API: resolves wiki link text. "[KEY:]page^file" is a page's
 * attachment, "[KEY:]page" a page, and a URL with a scheme stays as it is.
 */
package com.atlassian.renderer.links;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;

public class LinkResolver {
    private PageManager pageManager;

    public void setPageManager(PageManager pageManager) { this.pageManager = pageManager; }

    public Link createLink(RenderContext context, String text) {
        if (text.matches("[a-z]+://.*"))
            return new Link(text, false);
        String key = context instanceof PageContext ? ((PageContext) context).getSpaceKey() : null;
        int colon = text.indexOf(':');
        if (colon > 0) {
            key = text.substring(0, colon);
            text = text.substring(colon + 1);
        }
        int caret = text.indexOf('^');
        String title = caret < 0 ? text : text.substring(0, caret);
        if (caret < 0)
            return new Link("/display/" + key + "/" + GeneralUtil.urlEncode(title), true);
        Page page = key == null ? null : pageManager.getPage(key, title);
        String id = page == null ? "0" : page.getIdAsString();
        return new Link("/download/attachments/" + id + "/" + GeneralUtil.urlEncode(text.substring(caret + 1)), true);
    }
}
