/* Stand-in for the org.randombits.confluence.support library: one macro call's arguments. */
package org.randombits.confluence.support;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.RenderContext;

import java.util.Map;

public class MacroInfo {
    private final Map params;
    private final String body;
    private final RenderContext renderContext;

    public MacroInfo(Map params, String body, RenderContext renderContext) {
        this.params = params;
        this.body = body;
        this.renderContext = renderContext;
    }

    public Map getParams() { return params; }
    public String getBody() { return body; }
    public RenderContext getRenderContext() { return renderContext; }
    public I18NBean getI18N() { return new I18NBean(); }
}
