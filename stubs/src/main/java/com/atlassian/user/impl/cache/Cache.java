/* Stand-in for the Confluence host API: a named in-memory cache. */
package com.atlassian.user.impl.cache;

import java.util.HashMap;
import java.util.Map;

public class Cache {
    private final Map entries = new HashMap();

    public Object get(Object key) { return entries.get(key); }

    public void put(Object key, Object value) { entries.put(key, value); }

    public void remove(Object key) { entries.remove(key); }

    public void removeAll() { entries.clear(); }
}
