/* Stand-in for the org.randombits.confluence.support library: a macro that takes a MacroInfo. */
package org.randombits.confluence.support;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public abstract class ConfluenceMacro extends BaseMacro {
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        return execute(new MacroInfo(params, body, renderContext));
    }

    protected abstract String execute(MacroInfo info) throws MacroException;
}
