/* Stand-in for the Confluence host API: the settings of one context, as stored in a file. */
package com.atlassian.confluence.setup.bandana;

import java.util.HashMap;
import java.util.Map;

public class ConfluenceBandanaConfigMap {
    private ConfluenceBandanaContext context;
    private Map map = new HashMap();

    public ConfluenceBandanaContext getContext() { return context; }

    public void setContext(ConfluenceBandanaContext context) { this.context = context; }

    public Object get(String key) { return map.get(key); }

    public void put(String key, Object value) { map.put(key, value); }
}
