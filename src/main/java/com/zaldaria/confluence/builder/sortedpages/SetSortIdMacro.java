/*
 * Wiki macro that takes one positional argument and stores it, through `SortedPageManager`, as the
 * sort id of the page being rendered. Nothing visible is rendered.
 */
package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class SetSortIdMacro extends BaseMacro {

	public boolean isInline() {
		return false;
	}

	public boolean hasBody() {
		return false;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	/**
	 * Parameter "0" is the first positional argument, and it must be present. The id is written on
	 * every render of the page, and the empty string keeps the macro invisible. Contexts that are
	 * not a `PageContext`, or whose entity is not a `Page`, throw.
	 */
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		
		String sortId = (String) parameters.get("0");
		
		if ( sortId == null )
		{
			throw new MacroException("A sort id is requirted");
		}
		
		if ( renderContext instanceof PageContext )
		{
			ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
			
			if ( ceo instanceof Page )
			{
				SortedPageManager.getSortedPageManager().setSortId((Page)ceo, sortId);
				
				return "";
			}
		}
		
		throw new MacroException("Can only be used on Pages");
	}

}
