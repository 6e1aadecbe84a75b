/*
 * Builds a menu bar from its wiki-markup body. The body is rendered to HTML, stray menu separators
 * are pruned, and a menu id is resolved or generated. Each option becomes a "name:value" string,
 * taking explicit macro parameters first and the flattened layout's Hmenu settings as the
 * fallback. The HTML, id, class, panel id and option list are then merged through the menubar.vm
 * Velocity template. subRenderer must be injected before execute is called.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.theme.VelocityHelper;
import com.zaldaria.confluence.licensing.ConfluenceLicenseMacro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuBarMacro  extends ConfluenceLicenseMacro
{
	/**
	 * Injected through setSubRenderer and used to turn the body markup into HTML.
	 */
	private SubRenderer subRenderer;
	public void setSubRenderer(SubRenderer subRenderer)
	{
		this.subRenderer=subRenderer;
	}
	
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
		return true;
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
	public String execute(Map parameters, String body, RenderContext renderContext)
		throws MacroException
	{
		this.isLicensed();
		if (body==null || body.length()==0)
		{
			return "";
		}
		// Fetched before the body is rendered because many option defaults below read its Hmenu
		// settings.
		Layout layout=LayoutManager.getLayoutManager().getFlattenedLayout(renderContext);
				
		String menuhtml=subRenderer.render(body,renderContext,RenderMode.suppress(258L));
		if (menuhtml==null || menuhtml.length()==0)
		{
			return "";
		}
		// The clean-up runs in this order: runs of adjacent separators collapse to the first,
		// separators split only by non-list markup collapse likewise, then one leading and one
		// trailing separator are removed. For example, "<li class="menu-separator"></li> <li
		// class="menu-separator"></li><li>A</li>" becomes "<li>A</li>" after the first and third
		// steps.
		if (menuhtml.indexOf("menu-separator")>-1)
		{
			// Strip double seperators
			menuhtml=menuhtml.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]*<li class=\"menu-separator[^>]*> *</li>)+[^<]*","$1");
			// Strip seperators with other html in-between
			menuhtml=menuhtml.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]|(?!<li)<)*(<li class=\"menu-separator[^>]*> *</li>)+[^<]*","$1");
			// Strip leading/trailing separators
			menuhtml=menuhtml.replaceFirst("^[^<]*<li class=\"menu-separator[^>]*> *</li>[^<]*","");
			menuhtml=menuhtml.replaceFirst("<li class=\"menu-separator[^>]*> *</li>[^<]*$","");
		}
		// The id is looked up as ID, then id, then the first positional parameter.
		String menuId = (String)parameters.get("ID");
		if (menuId==null)
		{
			menuId = (String)parameters.get("id");
			if (menuId==null)
				menuId = (String)parameters.get("0");
		}
		// With no id given, a counter is kept as a string in the render context under this class's
		// name plus ":id". It numbers the bars 1, 2, 3 in render order; for example, a stored "2"
		// yields menuId "3" and stores "3" back.
		if (menuId==null)
		{
			// Generate a sequential id, counted per render context
			int id = 0;
			String sId = (String)renderContext.getParam(MenuBarMacro.class.getName()+":id");
			if (sId!=null)
				id=Integer.parseInt(sId);
			id++;
			sId=String.valueOf(id);
			menuId=sId;
			renderContext.addParam(MenuBarMacro.class.getName()+":id", sId);
		}
		
		// Each entry is a "name:value" string for the template. Boolean-like parameters are
		// normalised so that anything other than true (any case) becomes false.
		List parameterList=new ArrayList();
		
		String electric = (String)parameters.get("electric");
		if (electric!=null)
		{
			electric="true".equalsIgnoreCase(electric) ? "true" : "false";
			parameterList.add("electric:"+electric);
		}
		else
		{
			// An enabled layout electric setting maps to the number 250 rather than to true.
			if (layout.getHmenu().getElectric())
			{
				parameterList.add("electric:250");
			}
			else
			{
				parameterList.add("electric:false");
			}
		}
		
		String timeout = (String)parameters.get("timeout");
		if (timeout!=null)
		{
			// The timeout and class values are passed through unchanged and are added only when
			// given.
			parameterList.add("timeout:"+timeout);
		}

		String vertical = (String)parameters.get("vertical");
		if (vertical!=null)
		{
			vertical="true".equalsIgnoreCase(vertical) ? "true" : "false";
			parameterList.add("vertical:"+vertical);
		}
		
		String context = (String)parameters.get("context");
		if (context!=null)
		{
			context="true".equalsIgnoreCase(context) ? "true" : "false";
			parameterList.add("context:"+context);
		}
		
		String className = (String)parameters.get("class");
		if (className!=null)
		{
			parameterList.add("className:"+className);
		}
		
		String tooltips = (String)parameters.get("tooltips");
		if (tooltips!=null)
		{
			tooltips="true".equalsIgnoreCase(tooltips) ? "true" : "false";
			parameterList.add("tooltips:"+tooltips);
		}
		else
		{
			parameterList.add("tooltips:"+layout.getHmenu().getTooltips());
		}
		
		// shadows:[4,6]
		// shadows:null
		String shadows = (String)parameters.get("shadows");
		if (shadows!=null)
		{
			// shadows=true becomes [4,6] and false becomes null. Any other value is wrapped in
			// brackets, so shadows=2,3 yields "shadows:[2,3]".
			shadows="true".equalsIgnoreCase(shadows) ? "[4,6]" :
				("false".equalsIgnoreCase(shadows) ? "null" : "["+shadows+"]");
			parameterList.add("shadows:"+shadows);
		}
		else
		{
			if (layout.getHmenu().getShadow())
			{
				parameterList.add("shadows:[4,6]");
			}
			else
			{
				parameterList.add("shadows:null");
			}
		}
		
		// smoothShadows
		String smoothShadows = (String)parameters.get("smooth");
		if (smoothShadows!=null)
		{
			smoothShadows="true".equalsIgnoreCase(smoothShadows) ? "true" : "false";
			parameterList.add("smoothShadows:"+smoothShadows);
		}
		else
		{
			parameterList.add("smoothShadows:"+layout.getHmenu().getSmoothShadows());
		}
		
		String blink = (String)parameters.get("blink");
		if (blink!=null)
		{
			blink="true".equalsIgnoreCase(blink) ? "true" : "false";
			parameterList.add("blink:"+blink);
		}
		else
		{
			parameterList.add("blink:"+layout.getHmenu().getBlink());
		}
		
		String lazy = (String)parameters.get("lazy");
		if (lazy!=null)
		{
			lazy="true".equalsIgnoreCase(lazy) ? "true" : "false";
			parameterList.add("lazy:"+lazy);
		}
		else
		{
			parameterList.add("lazy:"+layout.getHmenu().getLazy());
		}
		
		String toolbar = (String)parameters.get("toolbar");
		if (toolbar!=null)
		{
			toolbar="true".equalsIgnoreCase(toolbar) ? "true" : "false";
			parameterList.add("toolbar:"+toolbar);
		}
		
		String clone = (String)parameters.get("clone");
		if (clone!=null)
		{
			clone="true".equalsIgnoreCase(clone) ? "true" : "false";
			parameterList.add("clone:"+clone);
		}
		
		String setFocus = (String)parameters.get("focus");
		// Unlike the other options, focus is always emitted; an absent parameter gives
		// setFocus:false.
		setFocus="true".equalsIgnoreCase(setFocus) ? "true" : "false";
		parameterList.add("setFocus:"+setFocus);
		
		String scrolling = (String)parameters.get("scrolling");
		if (scrolling!=null)
		{
			scrolling="true".equalsIgnoreCase(scrolling) ? "true" : "false";
			parameterList.add("scrolling:"+scrolling);
		}
		else
		{
			parameterList.add("scrolling:"+layout.getHmenu().getScroll());
		}

		// className is passed on its own as well as in parameterList and may be null. panel is the
		// VelocityHelper.PANEL_ID render-context value.
		Map outputContextMap=MacroUtils.defaultVelocityContext();
		outputContextMap.put("body", menuhtml);
		outputContextMap.put("menuid", menuId);
		outputContextMap.put("className", className);
		outputContextMap.put("panel", renderContext.getParam(VelocityHelper.PANEL_ID));
		outputContextMap.put("parameterList", parameterList);

		return VelocityUtils.getRenderedTemplate("templates/builder/macros/menubar.vm", outputContextMap);		
	}
}
