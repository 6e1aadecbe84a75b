/* Stand-in for the Confluence host API: URLs of the plug-in's static resources. */
package com.atlassian.plugin.webresource;

import com.atlassian.confluence.setup.BootstrapManager;

public class WebResourceManager {
    private BootstrapManager bootstrapManager;

    public void setBootstrapManager(BootstrapManager bootstrapManager) { this.bootstrapManager = bootstrapManager; }

    public String getStaticPluginResource(String moduleKey, String path) {
        return bootstrapManager.getWebAppContextPath() + "/download/resources/" + moduleKey + "/" + path;
    }
}
