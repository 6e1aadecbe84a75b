/* Stand-in for the Confluence host API: a page in a space's tree. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A page in an in-memory tree: addChild sets the parent and skips duplicates, children sort by
 * title ignoring case, ancestors come root first and descendants depth first.
 */
public class Page extends AbstractPage {
    private Page parent;
    private final List children = new ArrayList();

    public String getType() { return "page"; }

    public String getUrlPath() {
        return "/display/" + getSpaceKey() + "/" + GeneralUtil.urlEncode(getTitle());
    }

    public Page getParent() { return parent; }
    public void setParent(Page parent) { this.parent = parent; }
    public List getChildren() { return children; }
    public void addChild(Page child) {
        child.setParent(this);
        if (!children.contains(child))
            children.add(child);
    }
    public void removeChild(Page child) { children.remove(child); }
    public boolean hasChildren() { return !children.isEmpty(); }

    /** The children ordered by title. */
    public List getSortedChildren() {
        List sorted = new ArrayList(children);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Page) a).getTitle().compareToIgnoreCase(((Page) b).getTitle());
            }
        });
        return sorted;
    }

    /** The ancestors, the root first. */
    public List getAncestors() {
        List ancestors = new ArrayList();
        for (Page p = parent; p != null; p = p.getParent())
            ancestors.add(0, p);
        return ancestors;
    }

    /** Every page below this one. */
    public List getDescendents() {
        List list = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            Page child = (Page) children.get(i);
            list.add(child);
            list.addAll(child.getDescendents());
        }
        return list;
    }

    public boolean isHomePage() { return getSpace() != null && this.equals(getSpace().getHomePage()); }
}
