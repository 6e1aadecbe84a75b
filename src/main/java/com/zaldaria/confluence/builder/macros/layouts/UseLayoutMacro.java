/*
 * Forces the page to use a named layout. The first positional parameter is checked against
 * LayoutManager and stored as the VelocityHelper.LAYOUT_ID request attribute. When the latch
 * parameter is given, the id is also stored in or cleared from the session so the choice can
 * outlast one request. The macro emits no markup and checks no permissions.
 */
package com.zaldaria.confluence.builder.macros.layouts;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.theme.VelocityHelper;
import com.zaldaria.confluence.licensing.ConfluenceLicenseMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;

import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * A macro to enforce a layout to be used. Permissions are not checked
 */
public class UseLayoutMacro extends ConfluenceLicenseMacro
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
        return RenderMode.NO_RENDER;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map, java.lang.String, com.atlassian.renderer.RenderContext)
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        this.isLicensed();
        // Parameter "0" is the macro's first positional argument. A missing or unknown id fails
        // rendering with a MacroException rather than being ignored.
        String layoutId=(String)parameters.get("0");
        if (layoutId==null)
            throw new MacroException("A layout id is required");
        
        if (LayoutManager.getLayoutManager().getLayout(layoutId)==null)
            throw new MacroException("Unable to locate layout with id: "+layoutId);
        
        // The request is taken from the render context first, and from the WebWork action context
        // only when the render context has none. If both are null the request attribute is
        // skipped, but the latch step still runs.
        ServletRequest req=(ServletRequest)renderContext.getParam(VelocityHelper.REQUEST);
        if (req==null)
            req=ServletActionContext.getRequest();
        if (req!=null)
            req.setAttribute(VelocityHelper.LAYOUT_ID, layoutId);
            
        String latch=(String)parameters.get("latch");
        if (latch!=null)
        {
            Map session=ActionContext.getContext().getSession();
            if (session!=null)
            {
              // latch=true stores the id in the session. Any other value, such as latch=false,
              // puts null under the key and so replaces an earlier latched id.
              if ("true".equalsIgnoreCase(latch))
              {
                  session.put(VelocityHelper.LAYOUT_ID, layoutId);
              }
              else
              {
                  session.put(VelocityHelper.LAYOUT_ID,null);
              }
            }
        }
        
        return "";
    }

}
