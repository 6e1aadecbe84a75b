/* Stand-in for the Confluence host API: an action about the space named by the "key" parameter. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public class AbstractSpaceAction extends ConfluenceActionSupport {
    protected String key;
    protected SpaceManager spaceManager;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Space getSpace() { return spaceManager.getSpace(key); }
    public void setSpaceManager(SpaceManager spaceManager) { this.spaceManager = spaceManager; }
}
