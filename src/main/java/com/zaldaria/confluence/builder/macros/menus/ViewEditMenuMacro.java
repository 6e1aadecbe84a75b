package com.zaldaria.confluence.builder.macros.menus;

import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;

/**
 * Base of the macros that render the layout's view or edit menu markup in place.
 */
public abstract class ViewEditMenuMacro extends BaseMacro
{
    protected SubRenderer subRenderer;

    public void setSubRenderer(SubRenderer subRenderer)
    {
        this.subRenderer = subRenderer;
    }

    public boolean isInline()
    {
        return false;
    }

    public boolean hasBody()
    {
        return false;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }
}
