/*
 * Outputs an img tag for a named icon from the plugin's icons/ static resources, sized by the size
 * parameter (default 16) and optionally titled. Whether icons show, and whether the .gif or .png
 * file is used, follow the layout's Hmenu lazy and show-icons settings. These settings are cached
 * in the render context through the inherited getParam/addParam under MENU_LAZY and
 * MENU_SHOWICONS, so later icons in the same render reuse them. Every user-supplied value placed
 * in an attribute is escaped by encodeAttribute.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Creates an image tag using a filename of one of the standard icons
 */
public class MenuIconMacro extends PermissionMacro
{
	/**
	 * Injected through setWebResourceManager; it builds the static resource URL for the icon.
	 */
	private WebResourceManager webResourceManager;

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
		String icon = (String)parameters.get("0");
        if (icon==null)
        {
        	// A missing icon name yields an inline error span rather than a MacroException.
        	return "<span class=\"error\">An icon name is required.</span>";
        }
        String size = (String)parameters.get("size");
        if (size==null)
        	size="16";
        // Apart from escaping, the value goes into the style as given, so size=20px gives "width:
        // 20px;height:20px".
        size=encodeAttribute(size);

        String tooltip = (String)parameters.get("tooltip");
        String attributes="";
        if (tooltip!=null)
        {
        	attributes=" title=\""+encodeAttribute(tooltip)+"\" alt=\"\"";
        }
        
		boolean force="true".equalsIgnoreCase((String)parameters.get("force"));
        Boolean lazy=(Boolean)getParam(MENU_LAZY, renderContext);
        Boolean showIcons=(Boolean)getParam(MENU_SHOWICONS, renderContext);
        // When nothing is cached yet, the settings are resolved from the flattened layout and
        // stored for the icons that follow. Without a layout they fall back to a non-lazy menu
        // with icons.
        if (lazy==null)
        {
        	// Default to a static (non-lazy) menu with icons unless the layout says otherwise
        	lazy=Boolean.FALSE;
        	showIcons=Boolean.TRUE;
            Layout layout=LayoutManager.getLayoutManager().getFlattenedLayout(renderContext);
            if (layout != null)
        	{
                lazy=layout.getHmenu().getLazy();
                showIcons=layout.getHmenu().getShowIcons();
        	}
            addParam(MENU_LAZY, lazy, renderContext);
            addParam(MENU_SHOWICONS, showIcons, renderContext);
        }
        
        // force=true shows the icon even when the layout hides menu icons.
        if (!force && !showIcons)
        {
        	return "";
        }
        
        // Lazy menus, and icons whose names start with pdf or word, use .gif; all others use .png.
        // For example, icon "add" in a non-lazy menu resolves to icons/add.png.
        String extn = (lazy.booleanValue() || icon.startsWith("pdf") || icon.startsWith("word")) ? ".gif" : ".png";
        return "<img src=\""
			+ encodeAttribute(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/"+icon+extn))
			+ "\" style=\"width: " + size + ";height:" + size + ";vertical-align:absmiddle;\" " + attributes + "/>";
	}

    /**
     * @param webResourceManager The webResourceManager to set.
     */
    public void setWebResourceManager(WebResourceManager webResourceManager)
    {
        this.webResourceManager = webResourceManager;
    }

    /**
     * Replaces the five characters & < > " ' with entities so the value can sit inside a quoted
     * attribute; other characters pass through unchanged.
     */
    private static String encodeAttribute(String value)
    {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
