/* Stand-in for the Confluence host API: the installed plug-ins, this one among them. */
package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginAccessor {
    private final Map plugins = new HashMap();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getKey(), plugin); }

    public Plugin getPlugin(String key) { return (Plugin) plugins.get(key); }

    public boolean isPluginEnabled(String key) { return plugins.containsKey(key); }
}
