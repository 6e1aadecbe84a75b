/* Stand-in for the Confluence host API: a space with a home page and a description. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;

/**
 * A space whose own description points back to it; a key starting with ~ makes it personal, else
 * global.
 */
public class Space extends ConfluenceEntityObject {
    private String key;
    private String name;
    private Page homePage;
    private final SpaceDescription description = new SpaceDescription();

    public Space() {
        description.setSpace(this);
    }

    public Space(String key) {
        this();
        this.key = key;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Page getHomePage() { return homePage; }
    public void setHomePage(Page homePage) { this.homePage = homePage; }
    public SpaceDescription getDescription() { return description; }

    /** A personal space's key begins with "~". */
    public boolean isPersonal() { return key != null && key.startsWith("~"); }

    public SpaceType getSpaceType() { return isPersonal() ? SpaceType.PERSONAL : SpaceType.GLOBAL; }

    public String getUrlPath() { return "/display/" + key; }

    public String toString() { return key; }
}
