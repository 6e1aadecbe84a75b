/* Stand-in for the Confluence host API: an installed plug-in. */
package com.atlassian.plugin;

public class Plugin {
    private final String key;
    private final PluginInformation pluginInformation;

    public Plugin(String key, String version) {
        this.key = key;
        this.pluginInformation = new PluginInformation(version);
    }

    public String getKey() { return key; }
    public PluginInformation getPluginInformation() { return pluginInformation; }
}
