/* Stand-in for the Confluence host API: page templates in memory. */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageTemplateManager {
    private final List templates = new ArrayList();

    public void savePageTemplate(PageTemplate template) { templates.add(template); }

    /** The space's template of that name, or null. */
    public PageTemplate getPageTemplate(String name, Space space) {
        for (Iterator i = templates.iterator(); i.hasNext();) {
            PageTemplate t = (PageTemplate) i.next();
            // With a null space this stub finds nothing, while Confluence then looks among the
            // global templates.
            if (t.getSpace() != null && t.getSpace() == space && t.getName().equals(name))
                return t;
        }
        return null;
    }

    public List getGlobalPageTemplates() {
        List global = new ArrayList();
        for (Iterator i = templates.iterator(); i.hasNext();) {
            PageTemplate t = (PageTemplate) i.next();
            if (t.getSpace() == null)
                global.add(t);
        }
        return global;
    }
}
