/*
 * Renders nothing on the page and marks the current HTTP request with the
 * LayoutResourcesAction.PREVENT_LAZY_LOAD attribute set to true, so later code reading that
 * request attribute can see that this page asked for no lazy loading. The macro is block-level and
 * takes no body.
 */
package com.zaldaria.confluence.builder.macros.layouts;

import com.zaldaria.confluence.builder.resources.LayoutResourcesAction;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PreventLazyLoadMacro extends BaseMacro
{
    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#isInline()
     */
    public boolean isInline()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#hasBody()
     */
    public boolean hasBody()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#getBodyRenderMode()
     */
    public RenderMode getBodyRenderMode()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map, java.lang.String, com.atlassian.renderer.RenderContext)
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // The request comes from the WebWork action context. When no request is bound it is null,
        // and the flag is skipped without an error.
        HttpServletRequest request = ServletActionContext.getRequest();
        
        if (request != null)
            request.setAttribute(LayoutResourcesAction.PREVENT_LAZY_LOAD, Boolean.TRUE);
        
        return "";
    }

}
