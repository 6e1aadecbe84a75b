/* Stand-in for the Confluence host API: parameters shared while one piece of markup renders. */
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private final Map params = new HashMap();

    public Object getParam(Object key) { return params.get(key); }

    public void addParam(Object key, Object value) { params.put(key, value); }

    public Map getParams() { return params; }
}
