/*
 * Holds generated CSS text in one named cache from the container's cache manager, keyed by space,
 * layout and resource. Callers share one lazily created, container-autowired instance. cache and
 * retrieve build identical keys from the same three arguments, while clearCaches empties the whole
 * named cache at once.
 */
package com.zaldaria.confluence.builder.resources;

import bucket.cache.CacheManager;

import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.impl.cache.Cache;

public class CssCacheManager {

    private static final String GLOBAL = "GLOBAL";
    /**
     * Name of the single cache that holds every entry; cache, retrieve and clearCaches all look it
     * up by this name.
     */
    private static final String CACHE_KEY = CssCacheManager.class.getName()+".cache";

    private CacheManager cacheManager;
    private static CssCacheManager cssCacheManager;

    /**
     * Falls back to looking up the container component named cacheManager when none has been set.
     */
    public CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = (CacheManager)ContainerManager.getComponent("cacheManager");
        }
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Joins the parts with hyphens: space DOC, layout main and resource style.css give
     * DOC-main-style.css. A null layoutId or resource becomes the text null.
     */
    private String getCacheKey(String spacekey, String layoutId, String resource) {
        return spacekey+"-"+layoutId+"-"+resource;
    }

    public void cache(String spacekey, String layoutId, String resource, String value) {
        Cache cache = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(CACHE_KEY);
        // A null space maps to GLOBAL, giving keys like GLOBAL-main-style.css, so site-wide
        // entries are found only by calling retrieve with a null space.
        if (spacekey==null) {
            spacekey = GLOBAL;
        }
        String key = getCacheKey(spacekey, layoutId, resource);
        cache.put(key, value);
    }

    public String retrieve(String spacekey, String layoutId, String resource) {
        Cache cache = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(CACHE_KEY);
        if (spacekey==null) {
            spacekey = GLOBAL;
        }
        String key = getCacheKey(spacekey, layoutId, resource);
        return (String)cache.get(key);
    }

    public void clearCaches() {
        Cache cache = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(CACHE_KEY);
        cache.removeAll();
    }

    private CssCacheManager() {}

    /**
     * Creates the shared instance on first call and autowires it so setCacheManager can be filled
     * from the container.
     */
    public static CssCacheManager getCssCacheManager() {
        if (cssCacheManager == null) {
            cssCacheManager = new CssCacheManager();
            ContainerManager.autowireComponent(cssCacheManager);
        }
        return cssCacheManager;
    }
}
