/* Stand-in for the Confluence host API: the same cache for the same name. */
package com.atlassian.user.impl.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheManager {
    private final Map caches = new HashMap();

    public synchronized Cache getCache(String name) {
        Cache cache = (Cache) caches.get(name);
        if (cache == null) {
            cache = new Cache();
            caches.put(name, cache);
        }
        return cache;
    }
}
