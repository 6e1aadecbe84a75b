/* Stand-in for the Confluence host API: a module of a plug-in. */
package com.atlassian.plugin.descriptors;

public abstract class AbstractModuleDescriptor {
    private String key;
    private String name;
    private String description;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
