/* Stand-in for the Confluence host API: spaces kept in memory, keys looked up case-insensitively. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpaceManager {
    private final Map spaces = new LinkedHashMap();

    public void saveSpace(Space space) {
        spaces.put(space.getKey().toUpperCase(), space);
    }

    public Space getSpace(String key) {
        return key == null ? null : (Space) spaces.get(key.toUpperCase());
    }

    public Space getPersonalSpace(String userName) {
        return getSpace("~" + userName);
    }

    /**
     * Puts the page under the new parent (top level when null) and moves it with its subtree into
     * the space; the moved pages are added to pagesToIndex.
     */
    public void moveHierarchy(Page page, Page newParent, Space space, User user, boolean notify, List pagesToIndex) {
        if (page.getParent() != null)
            page.getParent().removeChild(page);
        page.setParent(null);
        if (newParent != null)
            newParent.addChild(page);
        List moved = page.getDescendents();
        moved.add(0, page);
        for (int i = 0; i < moved.size(); i++)
            ((Page) moved.get(i)).setSpace(space);
        pagesToIndex.addAll(moved);
    }

    /** The number of pages in the space. */
    public int findPageTotal(Space space) {
        return ((com.atlassian.confluence.pages.PageManager) com.atlassian.spring.container.ContainerManager.getComponent("pageManager")).getPages(space, true).size();
    }

    public List getAllSpaces() {
        return new ArrayList(spaces.values());
    }
}
