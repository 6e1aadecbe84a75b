/* Stand-in for the Confluence host API: a web item's URL, a Velocity template over the context. */
package com.atlassian.plugin.web.model;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;

import java.util.Map;

public class WebLink {
    private final String url;
    private final WebItemModuleDescriptor descriptor;

    public WebLink(String url, WebItemModuleDescriptor descriptor) {
        this.url = url;
        this.descriptor = descriptor;
    }

    public String getRenderedUrl(Map context) { return VelocityUtils.getRenderedContent(url, context); }

    public WebItemModuleDescriptor getDescriptor() { return descriptor; }
}
