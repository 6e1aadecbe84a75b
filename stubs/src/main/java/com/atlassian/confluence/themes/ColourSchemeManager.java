/* Stand-in for the Confluence host API: the global colour scheme and those a space has of its own. */
package com.atlassian.confluence.themes;

import java.util.HashMap;
import java.util.Map;

public class ColourSchemeManager {
    private ColourScheme global = new ColourScheme();
    private final Map spaces = new HashMap();

    public ColourScheme getGlobalColourScheme() { return global; }

    /** Null when the space has no scheme of its own. */
    public ColourScheme getSpaceColourScheme(String spaceKey) { return (ColourScheme) spaces.get(spaceKey.toUpperCase()); }

    /** The space's own scheme, made from the defaults when it has none. */
    public ColourScheme getOrCreateSpaceColourScheme(String spaceKey) {
        if (getSpaceColourScheme(spaceKey) == null)
            spaces.put(spaceKey.toUpperCase(), new ColourScheme());
        return getSpaceColourScheme(spaceKey);
    }
}
