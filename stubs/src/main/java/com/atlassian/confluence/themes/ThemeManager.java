/* Stand-in for the Confluence host API: the theme chosen for the site and for each space. */
package com.atlassian.confluence.themes;

import java.util.HashMap;
import java.util.Map;

public class ThemeManager {
    private String globalThemeKey;
    private final Map spaceThemeKeys = new HashMap();

    public String getGlobalThemeKey() { return globalThemeKey; }

    public void setGlobalTheme(String themeKey) { globalThemeKey = themeKey; }

    public String getSpaceThemeKey(String spaceKey) { return spaceKey == null ? null : (String) spaceThemeKeys.get(spaceKey.toUpperCase()); }

    public void setSpaceTheme(String spaceKey, String themeKey) { spaceThemeKeys.put(spaceKey.toUpperCase(), themeKey); }
}
