/* Stand-in for the Confluence host API: named colours of the site or a space. */
package com.atlassian.confluence.themes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nine named colours filled in order from the defaults; set adds or overrides any key.
 */
public class ColourScheme {
    public static final List ORDERED_KEYS = Arrays.asList(new String[] { "property.style.topbarcolour",
            "property.style.spacenamecolour", "property.style.headingtextcolour", "property.style.linkcolour",
            "property.style.bordercolour", "property.style.navbgcolour", "property.style.navtextcolour",
            "property.style.navselectedbgcolour", "property.style.navselectedtextcolour" });
    private static final String[] DEFAULTS = { "#003366", "#999999", "#003366", "#003366", "#3c78b5", "#3c78b5",
            "#ffffff", "#003366", "#ffffff" };

    private final Map colours = new HashMap();

    public ColourScheme() {
        for (int i = 0; i < DEFAULTS.length; i++)
            colours.put(ORDERED_KEYS.get(i), DEFAULTS[i]);
    }

    public String get(String key) { return (String) colours.get(key); }

    public void set(String key, String value) { colours.put(key, value); }
}
