/* Stand-in for the Confluence host API: a page of search results over a list. */
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Pager {
    private final List items;

    public Pager(List items) { this.items = new ArrayList(items); }

    public Iterator iterator() { return items.iterator(); }
}
