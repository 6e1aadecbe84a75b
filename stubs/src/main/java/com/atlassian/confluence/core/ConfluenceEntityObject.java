/* Stand-in for the Confluence host API. */
package com.atlassian.confluence.core;

import com.atlassian.core.bean.EntityObject;

public class ConfluenceEntityObject extends EntityObject {
    private String creatorName;
    private String lastModifierName;

    public String getCreatorName() { return creatorName; }
    /**
     * Unlike Confluence's setter, this stub's setter also sets the last modifier name.
     */
    public void setCreatorName(String name) { this.creatorName = name; this.lastModifierName = name; }
    public String getLastModifierName() { return lastModifierName; }
    public void setLastModifierName(String name) { this.lastModifierName = name; }
}
