/* Stand-in for the Confluence host API: a theme a plug-in offers. */
package com.atlassian.confluence.plugin.descriptor;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class ThemeModuleDescriptor extends AbstractModuleDescriptor {
    private final String pluginKey;

    public ThemeModuleDescriptor(String pluginKey, String key, String name) {
        this.pluginKey = pluginKey;
        setKey(key);
        setName(name);
    }

    public String getCompleteKey() { return pluginKey + ":" + getKey(); }
}
