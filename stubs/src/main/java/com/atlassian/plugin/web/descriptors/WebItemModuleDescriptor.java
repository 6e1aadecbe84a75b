/* Stand-in for the Confluence host API: a link shown at a web-interface location. */
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.web.model.WebLink;

public class WebItemModuleDescriptor extends AbstractModuleDescriptor {
    private WebLink link;

    public WebLink getLink() { return link; }
    public void setLink(WebLink link) { this.link = link; }
}
