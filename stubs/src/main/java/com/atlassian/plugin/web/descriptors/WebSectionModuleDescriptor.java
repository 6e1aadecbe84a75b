/* Stand-in for the Confluence host API: a section of a web-interface location. */
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class WebSectionModuleDescriptor extends AbstractModuleDescriptor {
}
