/*
 * Macro that works out a parent entity from space and page arguments, gets that parent's permitted
 * children in the requested order, and renders them with a Velocity template. The target is given
 * either as a "SPACE:Title" positional argument or as separate space and page parameters. Special
 * titles @self, @root/@space, @home, @parent and @dashboard choose the current page, the space
 * description, the home page, the parent, or no entity. Ordering comes from `SortedPageManager`,
 * and the two managers are injected through the setters.
 */
package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.List;
import java.util.Map;

/**
 * This macro renders the sorted children of a page.  
 * 
 * Params (positional based)
 * [Space key] : [Page title]
 *
 */
public class SortedChildrenMacro extends BaseMacro {

	/**
	 * Injected by the setters and used without null checks in `execute`.
	 */
	private SpaceManager spaceManager;

	private PageManager pageManager;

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

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException 
	{
		String defaultParam = (String) parameters.get("0");    
		String spaceKeyStr = (String) parameters.get("space");    
		String pageTitleStr = (String) parameters.get("page");    

		String spaceKey = null;
		String pageTitle = null;

		// With no positional argument, a page parameter containing ":" after its first character
		// is read like a positional one. For example, page="DOC:Intro" gives spaceKey "DOC" and
		// title "Intro".
		if ( defaultParam == null &&  pageTitleStr != null && pageTitleStr.indexOf(":") > 0 )
		{
			defaultParam = pageTitleStr;
		}

		if ( defaultParam != null )
		{
			// "DOC:Intro" gives ["DOC", "Intro"]. "Intro" gives ["Intro"], leaving spaceKey to
			// default. In "A:B:C" the part after the second colon is ignored.
			String[] dparam = defaultParam.split(":");
			if ( dparam.length > 1 )
			{
				spaceKey = dparam[0];
				pageTitle = dparam[1];
			} else if ( dparam.length > 0 ) {
				pageTitle = dparam[0];
			}
		} else {
			// Named parameters are read only when no positional form was found.
			if ( spaceKeyStr != null ) { spaceKey = spaceKeyStr; }

			if ( pageTitleStr != null ) { pageTitle = pageTitleStr; }
		}

		//Set space 

		if ( spaceKey == null )
		{
			// If no space was given, `renderContext` must be a `PageContext`, since it is cast
			// here to get the current space.
			spaceKey = ((PageContext)renderContext).getSpaceKey();
		}

		//Set the parent ceo to start looking for children from
		ContentEntityObject ceo = null;

		// Title keywords are compared case-insensitively, and a missing title means @self.
		if ( pageTitle == null || "@self".equalsIgnoreCase(pageTitle) )
		{
			//If nothing set default to self
			if ( renderContext instanceof PageContext )
			{
				ceo = ((PageContext)renderContext).getEntity();
			}
		} else if ( "@root".equalsIgnoreCase(pageTitle) || "@space".equalsIgnoreCase(pageTitle) ) {
			//@root or @space gets children from spaces description page
			Space space = spaceManager.getSpace(spaceKey);

			if ( space != null )
			{
				ceo = space.getDescription();
			}
		} else if ( "@home".equalsIgnoreCase(pageTitle) ) {
			//@home gets children from spaces home page
			Space space = spaceManager.getSpace(spaceKey);

			if ( space != null )
			{
				ceo = space.getHomePage();
			}
		} else if ( "@parent".equalsIgnoreCase(pageTitle) ) {
			//@parent gets children from current pages parent page
			if ( renderContext instanceof PageContext )
			{
				// The current entity is kept as the parent when it is not a `Page`.
				ceo = ((PageContext)renderContext).getEntity();

				ContentEntityObject self = ((PageContext)renderContext).getEntity();

				if ( self instanceof Page )
				{
					ceo = ((Page)self).getParent();

					// A top-level page has no parent, so the space description is used.
					// `getChildren` resolves that to the space's top-level pages.
					if ( ceo == null )
					{
						Space space = spaceManager.getSpace(spaceKey);
						
						if ( space != null )
						{
							ceo = space.getDescription();
						}
					}
				}
			}
		} else if ( ! "@dashboard".equalsIgnoreCase(pageTitle) ) {
			// @dashboard leaves `ceo` null, so no children are found. Any other title is looked up
			// as a page in `spaceKey`, and a missing page is also null.
			ceo = pageManager.getPage(spaceKey, pageTitle);
		}
		
		List children = null;
		
		String sortmode = (String)parameters.get("sort");
		
		// A missing sort parameter or "ordered" uses sort-id order, "natural" uses natural order,
		// and "confluence" uses unsorted permitted children. Any other value leaves `children`
		// null.
		if ( sortmode == null || "ordered".equalsIgnoreCase(sortmode) )
		{
			children = SortedPageManager.getSortedPageManager().getSortedChildren(ceo);
		}
		
		if ( "natural".equalsIgnoreCase(sortmode) )
		{
			children = SortedPageManager.getSortedPageManager().getNaturalSortedChildren(ceo);
		}

		if ( "confluence".equalsIgnoreCase(sortmode) )
		{
			children = SortedPageManager.getSortedPageManager().getChildren(ceo);
		}
		
		//Render output
		Map velocityContext = MacroUtils.defaultVelocityContext();

		// The template receives the list, which may be null.
		velocityContext.put("children", children);

		return VelocityUtils.getRenderedTemplate("templates/builder/sortedpages/children.vm", velocityContext);
	}

	public void setSpaceManager( SpaceManager spaceManager )
	{
		this.spaceManager = spaceManager;
	}

	public void setPageManager( PageManager pageManager )
	{
		this.pageManager = pageManager;
	}
}
