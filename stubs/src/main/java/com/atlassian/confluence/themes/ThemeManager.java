/* Stand-in for the Confluence host API: the theme chosen for the site and for each space. */
package com.atlassian.confluence.themes;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {
    private String globalThemeKey;
    private final Map spaceThemeKeys = new HashMap();
    private final List themeDescriptors = new ArrayList();

    public void addThemeDescriptor(ThemeModuleDescriptor descriptor) { themeDescriptors.add(descriptor); }

    public List getAvailableThemeDescriptors() { return new ArrayList(themeDescriptors); }

    public String getGlobalThemeKey() { return globalThemeKey; }

    public void setGlobalTheme(String themeKey) { globalThemeKey = themeKey; }

    public String getSpaceThemeKey(String spaceKey) { return spaceKey == null ? null : (String) spaceThemeKeys.get(spaceKey.toUpperCase()); }

    /** A null theme key leaves the space with the site's theme. */
    public void setSpaceTheme(String spaceKey, String themeKey) {
        if (themeKey == null)
            spaceThemeKeys.remove(spaceKey.toUpperCase());
        else
            spaceThemeKeys.put(spaceKey.toUpperCase(), themeKey);
    }
}
