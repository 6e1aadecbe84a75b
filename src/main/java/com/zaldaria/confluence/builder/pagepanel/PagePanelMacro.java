/*
 * Renders the page panel as HTML from two Velocity templates. The header template is emitted only
 * by the first panel in a request, tracked by a request attribute, and later panels in the same
 * request output just their body. Unless a treename parameter is given, the macro resolves a
 * target from its parameters and the content being rendered, then passes the target's id to the
 * panel template. The managers arrive through the setters and must be set before execute runs.
 */
package com.zaldaria.confluence.builder.pagepanel;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This macro renders the page panel for a target page, space or the dashboard.
 * The panel header is only rendered once per request.
 */
public class PagePanelMacro extends BaseMacro {

	/**
	 * This request attribute is set after the header is rendered. Its presence, not its value,
	 * suppresses further headers in the same request.
	 */
	private static final String HEADER_KEY="com.zaldaria.confluence.builder.pagepanel.header";

	private BootstrapManager bootstrapManager;
	private SpaceManager spaceManager;
	private PageManager pageManager;
	private WebResourceManager webResourceManager;

	/* (non-Javadoc)
	 * @see com.atlassian.renderer.v2.macro.Macro#isInline()
	 */
	public boolean isInline() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.renderer.v2.macro.Macro#hasBody()
	 */
	public boolean hasBody() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.renderer.v2.macro.Macro#getBodyRenderMode()
	 */
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map, java.lang.String, com.atlassian.renderer.RenderContext)
	 */
	public String execute(Map parameters, String body, RenderContext renderContext)
			throws MacroException {
		StringBuffer output = new StringBuffer();
  		HttpServletRequest request = ServletActionContext.getRequest();
  		Boolean addedHeader = (Boolean) request.getAttribute(HEADER_KEY);
  		if (addedHeader==null) {
  			// add header
			Map headerContext = MacroUtils.defaultVelocityContext();
			headerContext.put("webResourceManager",webResourceManager);
			headerContext.put("contextPath",this.bootstrapManager.getWebAppContextPath());
			String header=VelocityUtils.getRenderedTemplate("/templates/builder/pagepanel/pagepanel-header.vm",headerContext);
			output.append(header);
			request.setAttribute(HEADER_KEY,Boolean.TRUE);
  		}
  		// When treename is given, target resolution is skipped entirely and no targetpageId
  		// reaches the template.
  		String treename= (String) parameters.get("treename");
  		ContentEntityObject targetpage=null;
  		
  		if (treename==null) {
			// Key "0" holds a value in the same space:title or bare-title form that is split
			// below.
			String defaultParam=(String) parameters.get("0");
			String spaceKeyStr=(String) parameters.get("space");
			String pageTitleStr=(String) parameters.get("page");
			String spaceKey=null;
			String pageTitle=null;
			// A page parameter with a colon after its first character is read like the default
			// parameter. Example: page=DOC:Intro with no default gives spaceKey DOC and title
			// Intro, and any space parameter is then ignored.
			if (defaultParam==null && pageTitleStr!=null && pageTitleStr.indexOf(":")>0) {
				defaultParam=pageTitleStr;
			}
			if (defaultParam!=null) {
				// Split at the first colon only. "a:b:c" resolves to space "a" and title "b:c".
				String[] dparam= defaultParam.split(":", 2);
				if (dparam.length>1) {
					spaceKey=dparam[0];
					pageTitle=dparam[1];
				}
				else if (dparam.length>0) {
					pageTitle=dparam[0];
				} 
			} else {
				if (spaceKeyStr!=null) {
					spaceKey=spaceKeyStr;
				}
				if (pageTitleStr!=null) {
					pageTitle=pageTitleStr;
				}
			}
			// Without an explicit space, the space of the content being rendered is used; outside
			// a PageContext it stays null.
			if (spaceKey==null && renderContext instanceof PageContext) {
				spaceKey=((PageContext)renderContext).getSpaceKey();
			}
			if (pageTitle==null || "@self".equalsIgnoreCase(pageTitle)) {
				if (renderContext instanceof PageContext)
					targetpage=((PageContext)renderContext).getEntity();
			} else {
				// @root and @space both target the space description object rather than a page.
				if ("@root".equalsIgnoreCase(pageTitle) || "@space".equalsIgnoreCase(pageTitle)) {
					Space space=spaceManager.getSpace(spaceKey);
					if (space!=null) {
						targetpage=space.getDescription();
					}
				} else if ("@home".equalsIgnoreCase(pageTitle)){
					Space space=spaceManager.getSpace(spaceKey);
					if (space!=null) {
						targetpage=space.getHomePage();
					}
				} else if ("@parent".equalsIgnoreCase(pageTitle)) {
					// For a Page, the parent is used, falling back to the space description for a
					// top-level page. Other content being rendered stays its own target.
					if (renderContext instanceof PageContext) {
						targetpage=((PageContext)renderContext).getEntity();
						ContentEntityObject self = ((PageContext)renderContext).getEntity();
						if (self instanceof Page) {
							targetpage=((Page)self).getParent();
							if (targetpage==null) {
								Space space=spaceManager.getSpace(spaceKey);
								if (space!=null) {
									targetpage=space.getDescription();
								}
							}
						}
					}
				} else if ("@dashboard".equalsIgnoreCase(pageTitle)) {
					// the dashboard has no target page
				} else { // page title
					// Any other title is looked up in the resolved space. A null result just
					// leaves targetpageId out below.
					targetpage=pageManager.getPage(spaceKey,pageTitle);
				}
			}
  		}
			Map velocityContext = MacroUtils.defaultVelocityContext();
			velocityContext.put("contextPath",this.bootstrapManager.getWebAppContextPath());
			velocityContext.put("treename",treename);
			// With no target (dashboard, treename or an unresolved title), the template gets no
			// targetpageId.
			if (targetpage!=null) {
				velocityContext.put("targetpageId",targetpage.getIdAsString());
			}
			String panel=VelocityUtils.getRenderedTemplate("/templates/builder/pagepanel/pagepanel.vm",velocityContext);
			output.append(panel);
			return output.toString();
	}


	/**
	 * @param bootstrapManager The bootstrapManager to set.
	 */
	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		// Setter injection. execute reads bootstrapManager on every call, and it reads
		// spaceManager and pageManager only while resolving a target.
		this.bootstrapManager = bootstrapManager;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setWebResourceManager(WebResourceManager webResourceManager) {
		this.webResourceManager = webResourceManager;
	}

}
