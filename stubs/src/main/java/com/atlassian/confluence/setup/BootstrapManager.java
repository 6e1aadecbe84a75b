/* Stand-in for the Confluence host API: one object for both bootstrap manager types. */
package com.atlassian.confluence.setup;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

public class BootstrapManager extends AtlassianBootstrapManager {
    public String getWebAppContextPath() { return "/confluence"; }
}
