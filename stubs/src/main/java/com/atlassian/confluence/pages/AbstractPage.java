/* Stand-in for the Confluence host API. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments in memory; version starts at 1.
 */
public abstract class AbstractPage extends SpaceContentEntityObject {
    private final List comments = new ArrayList();
    private int version = 1;

    public List getComments() { return comments; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
}
