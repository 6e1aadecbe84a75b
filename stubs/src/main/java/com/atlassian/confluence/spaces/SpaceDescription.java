/* Stand-in for the Confluence host API: a space's description. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class SpaceDescription extends SpaceContentEntityObject {
    public String getType() { return "spacedesc"; }

    public String getUrlPath() { return "/spaces/viewspacesummary.action?key=" + getSpaceKey(); }
}
