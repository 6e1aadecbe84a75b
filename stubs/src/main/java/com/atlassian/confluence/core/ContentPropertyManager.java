/* Stand-in for the Confluence host API: text properties of content, in memory. */
package com.atlassian.confluence.core;

import java.util.HashMap;
import java.util.Map;

public class ContentPropertyManager {
    private final Map properties = new HashMap();

    public String getTextProperty(ContentEntityObject entity, String key) {
        return (String) properties.get(entity.getId() + "\n" + key);
    }

    public void setTextProperty(ContentEntityObject entity, String key, String value) {
        properties.put(entity.getId() + "\n" + key, value);
    }
}
