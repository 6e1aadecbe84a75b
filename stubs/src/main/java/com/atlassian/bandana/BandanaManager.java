/* Stand-in for the Confluence host API: values kept in memory per context value; null removes. */
package com.atlassian.bandana;

import java.util.HashMap;
import java.util.Map;

public class BandanaManager {
    private final Map store = new HashMap();

    public Object getValue(BandanaContext context, String key) {
        Object value = store.get(context + "\n" + key);
        if (value == null && context.hasParentContext())
            return getValue(context.getParentContext(), key);
        return value;
    }

    public void setValue(BandanaContext context, String key, Object value) {
        if (value == null)
            store.remove(context + "\n" + key);
        else
            store.put(context + "\n" + key, value);
    }
}
