/* Stand-in for the Confluence host API: pages and news items kept in memory. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageManager extends ContentEntityManager {

    /** Saving a page with a parent also links it into the parent's children. */
    public void saveContentEntity(ContentEntityObject object, SaveContext saveContext) {
        super.saveContentEntity(object, saveContext);
        if (object instanceof Page) {
            Page page = (Page) object;
            if (page.getParent() != null && !page.getParent().getChildren().contains(page))
                page.getParent().addChild(page);
            // This stub makes the first page it saves in a space with no home page that space's
            // home page, while Confluence sets a home page only when asked to.
            if (page.getSpace() != null && page.getSpace().getHomePage() == null)
                page.getSpace().setHomePage(page);
        }
    }

    public Page getPage(long id) {
        ContentEntityObject ceo = getById(id);
        return ceo instanceof Page ? (Page) ceo : null;
    }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject ceo = getById(id);
        return ceo instanceof AbstractPage ? (AbstractPage) ceo : null;
    }

    public Page getPage(String spaceKey, String title) {
        for (Iterator i = content.values().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Page && ((Page) o).getSpaceKey().equalsIgnoreCase(String.valueOf(spaceKey))
                    && ((Page) o).getTitle().equalsIgnoreCase(String.valueOf(title)))
                return (Page) o;
        }
        return null;
    }

    /** The pages of a space of the type. */
    private List inSpace(Space space, Class type) {
        List list = new ArrayList();
        for (Iterator i = content.values().iterator(); i.hasNext();) {
            Object o = i.next();
            if (type.isInstance(o) && ((AbstractPage) o).getSpace() == space)
                list.add(o);
        }
        return list;
    }

    /**
     * This stub ignores currentOnly because it keeps no older versions, while in Confluence the
     * flag leaves historical versions out.
     */
    public List getPages(Space space, boolean currentOnly) { return inSpace(space, Page.class); }

    public List getTopLevelPages(Space space) {
        List top = new ArrayList();
        for (Iterator i = getPages(space, true).iterator(); i.hasNext();) {
            Page page = (Page) i.next();
            if (page.getParent() == null)
                top.add(page);
        }
        return top;
    }

    public boolean spaceHasBlogPosts(String spaceKey) {
        for (Iterator i = content.values().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof BlogPost && ((BlogPost) o).getSpaceKey().equalsIgnoreCase(spaceKey))
                return true;
        }
        return false;
    }

    public List getBlogPosts(Space space, boolean currentOnly) { return inSpace(space, BlogPost.class); }
}
