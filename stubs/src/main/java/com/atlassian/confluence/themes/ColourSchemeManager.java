/* Stand-in for the Confluence host API: the global colour scheme and those a space has of its own. */
package com.atlassian.confluence.themes;

import java.util.HashMap;
import java.util.Map;

public class ColourSchemeManager {
    private ColourScheme global = new ColourScheme();
    private final Map spaces = new HashMap();

    public ColourScheme getGlobalColourScheme() { return global; }

    /** The space's own scheme, or the global one when it has none. */
    public ColourScheme getSpaceColourScheme(String spaceKey) {
        ColourScheme own = (ColourScheme) spaces.get(spaceKey.toUpperCase());
        return own != null ? own : global;
    }

    /** The space's own scheme, made from the defaults when it has none. */
    public ColourScheme getOrCreateSpaceColourScheme(String spaceKey) {
        if (!spaces.containsKey(spaceKey.toUpperCase()))
            spaces.put(spaceKey.toUpperCase(), new ColourScheme());
        return (ColourScheme) spaces.get(spaceKey.toUpperCase());
    }
}
