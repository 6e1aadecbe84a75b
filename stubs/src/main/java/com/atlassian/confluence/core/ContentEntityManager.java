/* Stand-in for the Confluence host API: content kept in memory by id. */
package com.atlassian.confluence.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentEntityManager {
    protected final Map content = new LinkedHashMap();

    public void saveContentEntity(ContentEntityObject object, SaveContext saveContext) {
        content.put(new Long(object.getId()), object);
    }

    /**
     * This stub ignores the original and the save context, while Confluence keeps the original as
     * an older version of the content.
     */
    public void saveContentEntity(ContentEntityObject object, ContentEntityObject original, SaveContext saveContext) {
        saveContentEntity(object, saveContext);
    }

    public ContentEntityObject getById(long id) {
        return (ContentEntityObject) content.get(new Long(id));
    }
}
