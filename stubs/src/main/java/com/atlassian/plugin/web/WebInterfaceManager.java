/* Stand-in for the Confluence host API: the web items and sections shown at each location. */
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebInterfaceManager {
    private final Map items = new HashMap();
    private final Map sections = new HashMap();

    private static List listOf(Map map, String location) {
        List list = (List) map.get(location);
        if (list == null) {
            list = new ArrayList();
            map.put(location, list);
        }
        return list;
    }

    /** Adds an item at "location" or "location/section"; a section is made on first use. */
    public void addItem(String location, WebItemModuleDescriptor item) {
        int slash = location.indexOf('/');
        if (slash > 0 && getSections(location.substring(0, slash)).isEmpty()) {
            WebSectionModuleDescriptor section = new WebSectionModuleDescriptor();
            section.setKey(location.substring(slash + 1));
            listOf(sections, location.substring(0, slash)).add(section);
        }
        listOf(items, location).add(item);
    }

    public boolean hasSectionsForLocation(String location) { return !getSections(location).isEmpty(); }

    public List getSections(String location) { return new ArrayList(listOf(sections, location)); }

    /**
     * The context is ignored here, so every item added at the location is returned, whereas the
     * plug-in framework's manager leaves out items whose conditions fail for that context.
     */
    public List getDisplayableItems(String location, Map context) { return new ArrayList(listOf(items, location)); }
}
