/* Stand-in for the Confluence host API: what a decorator knows of the page being shown. */
package com.atlassian.confluence.themes;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

public class GlobalHelper {
    private final AbstractPage page;
    private final Space space;

    public GlobalHelper(AbstractPage page, Space space) {
        this.page = page;
        this.space = space;
    }

    public AbstractPage getPage() { return page; }
    public Space getSpace() { return space; }
    public String getSpaceKey() { return space == null ? null : space.getKey(); }
}
