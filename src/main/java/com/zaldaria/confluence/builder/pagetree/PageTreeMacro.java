/*
 * Renders a wiki macro that outputs a collapsible navigation tree as HTML built from Velocity
 * templates. execute first resolves the tree's root from the macro parameters and the page being
 * rendered: a space description, a home page, the current page, its parent, a named page or the
 * dashboard. It drops any root the current user may not view, then works out the root node's id,
 * title, link and permissions. generatePreloadPages walks from the current page up toward the root
 * to list the node ids the client tree should open first, and initialDepth trims that list. A
 * shared CSS/JavaScript header is rendered once per request, tracked by a request attribute, ahead
 * of the tree template, and execute reads every injected manager set by the setters at the end.
 */
package com.zaldaria.confluence.builder.pagetree;

import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates a page navigation tree.
 * 
 *  Macro signature:   {pagetree:space:page|space=key|page=title|initialDepth=n|treename=name|selectionMode=node}
 * 
 */
public class PageTreeMacro extends BaseMacro {
	
	/**
	 * Request attribute name whose presence marks that the header template has already been
	 * written during the current request.
	 */
	private static final String HEADER_KEY = "com.zaldaria.confluence.builder.pagetree.header";
	/**
	 * Node id given to the template as the root when no root page or space resolves.
	 */
	public static final String DASHBOARD = "@DASHBOARD@";
			
	/*
	 * Dependencies
	 */
	
	private BootstrapManager bootstrapManager;
	/**
	 * These are set through the setters at the end of the class; execute uses each one without a
	 * null check.
	 */
	private SpaceManager spaceManager;
	private PageManager pageManager;
	private SettingsManager settingsManager;
	private PagePermissionsDelegate pagePermissionsDelegate;
	private SpacePermissionsDelegate spacePermissionsDelegate;
	private WebResourceManager webResourceManager; 
	
	/*
	 * Macro interfaces
	 */
	
	public boolean isInline() {
		return false;
	}
	
	public boolean hasBody() {
		return false;
	}
	
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}
	
	// Recursively generate list pages to be preloaded (i.e containing the current page)
	private String generatePreloadPages(ContentEntityObject page, ContentEntityObject rootpage) {
		// Stops the recursion at the root, which is itself left out of the list; e.g. current page
		// C under B under root A yields "'idB','idC'". With a null root the walk climbs to the
		// topmost ancestor.
		if (page.equals(rootpage)) return "";
		
		StringBuffer output = new StringBuffer();
		// Pages recurse through their parents first, so ids come out ordered from the top down,
		// each quoted and comma separated.
		if (page instanceof Page) {
			Page parent = ((Page)page).getParent();
			if (parent != null) {
				String parentStr = generatePreloadPages(parent, rootpage);
				// An empty result means the parent is the root, so no separator is added.
				if (parentStr.length() > 0) {
					output.append(parentStr);
					output.append(",");
				}
			}
		} else if (page instanceof BlogPost) {
			// Generate news node ids for current-days parents (eg. "@news-MYSPACE","@newsY-MYSPACE-2010","@newsM-MYSPACE-2010-05","@newsD-MYSPACE-2010-05-31")
			String spacekey = ((AbstractPage)page).getSpaceKey();

			// For a blog post created on 5 March 2010 in space DOC, the ids become
			// '@news-DOC','@newsY-DOC-2010','@newsM-DOC-2010-03','@newsD-DOC-2010-03-05', followed
			// by the post's own id.
			Date date = page.getCreationDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			String year = String.valueOf(calendar.get(Calendar.YEAR));		// yyyy
			String month = String.valueOf(1 + calendar.get(Calendar.MONTH));// mm (Note: 0=Jan.. 11=Dec.)
			// Zero padding keeps months and days at two digits, so 3 becomes "03".
			if (month.length()<2) month = "0" + month;
			String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));	// dd
			if (day.length()<2) day = "0" + day;
			
			output.append("'@news-").append(spacekey).append("'");
			output.append(",'@newsY-").append(spacekey).append("-").append(year).append("'");
			output.append(",'@newsM-").append(spacekey).append("-").append(year).append("-").append(month).append("'");
			// The trailing comma separates the day node from the post id appended below.
			output.append(",'@newsD-").append(spacekey).append("-").append(year).append("-").append(month).append("-").append(day).append("',");
		}
		
		// render the json/jstree id attribute
		output.append("'");
		output.append(page.getIdAsString());
		output.append("'");
		
		return output.toString();
	}	
		
	/**
	 * Returns the header, when it is the first in the request, followed by the rendered tree;
	 * MacroException is thrown only when initialDepth is not an integer.
	 */
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		// Root parameter
		String defaultParam = (String)parameters.get("0");
		String spaceKeyStr = (String)parameters.get("space");
		String pageTitleStr = (String)parameters.get("page");
		
		String spaceKey = null, pageTitle = null;
		// A "page" value such as "DOC:Home" is treated like the positional parameter when none is
		// given; indexOf > 0 means a title that starts with a colon is not split.
		if ((defaultParam == null) && (pageTitleStr!= null) && (pageTitleStr.indexOf(":")>0)) defaultParam = pageTitleStr;
		
		if (defaultParam != null) {
			// Limit 2 splits on the first colon only, so "DOC:A:B" gives space DOC and title
			// "A:B"; a value without a colon is taken whole as the title.
			String dparam[] = defaultParam.split(":", 2);
			if (dparam.length > 1) {
				spaceKey = dparam[0];
				pageTitle = dparam[1];
			} else if (dparam.length > 0) pageTitle = dparam[0];
		} else {
			if (spaceKeyStr != null) spaceKey = spaceKeyStr;
			if (pageTitleStr != null) pageTitle = pageTitleStr;
		}

		// A missing space key falls back to the space of the page being rendered, so the dashboard
		// default below applies only when there is no page context or it gives no key.
		if ((renderContext instanceof PageContext) && (spaceKey == null)) spaceKey = ((PageContext)renderContext).getSpaceKey();

		// If no root arrtribute, and no space specified, then display the dashboard as the root page
		if ((pageTitle == null) && (spaceKey == null)) pageTitle = "@dashboard";
		
		ContentEntityObject rootpage = null;
		ContentEntityObject self = null;	// self = the current page (if applicable)
		// The current entity serves both for "@self"/"@parent" and as the starting point of the
		// preload list.
		if (renderContext instanceof PageContext) self = ((PageContext)renderContext).getEntity();
		
		// Resolve the root page object
		if ((pageTitle == null) || ("@root".equalsIgnoreCase(pageTitle)) || ("@space".equalsIgnoreCase(pageTitle))) {
			// Space description
			Space space = spaceManager.getSpace(spaceKey);
			if (space != null) rootpage = space.getDescription();
		} else if ("@home".equalsIgnoreCase(pageTitle)) {
			// Home page
			Space space = spaceManager.getSpace(spaceKey);
			if (space != null) rootpage = space.getHomePage();
		} else if ("@self".equalsIgnoreCase(pageTitle)) {
			// Current page
			rootpage = self;
		} else if ("@parent".equalsIgnoreCase(pageTitle)) {
			// Current page's parent
			if (renderContext instanceof PageContext) {
				rootpage = ((PageContext)renderContext).getEntity();
				// A page without a parent falls back to its space description as root; an entity
				// that is not a Page stays as root itself.
				if (self instanceof Page) {
					rootpage = ((Page)self).getParent();
					if (rootpage == null) {
						Space space = spaceManager.getSpace(spaceKey);
						if (space != null) rootpage = space.getDescription();
					}
				}
			}
		} else if ("@dashboard".equalsIgnoreCase(pageTitle)) {
			// Dashboard: no root page object
		} else {
			// Named page
			rootpage = pageManager.getPage(spaceKey, pageTitle);
		}

		// Get current user (if any)
		User user = AuthenticatedUserThreadLocal.getUser();

		// Only show a root page or space that the current user may view
		if ((rootpage instanceof Page) && !pagePermissionsDelegate.canView(user, rootpage)) rootpage = null;
		// A root that fails either view check becomes null and is then rendered as the dashboard
		// node.
		if ((rootpage instanceof SpaceDescription) && !spacePermissionsDelegate.canView(user, ((SpaceDescription)rootpage).getSpace())) rootpage = null;

		// Generate a comma separated list of pages that should be preloaded (i.e containing the current page)
		String preloadpages = null;
		// There is no preload list when there is no current page or when the current page is
		// itself the root.
		if ((self != null) && (!self.equals(rootpage)))	preloadpages = generatePreloadPages(self, rootpage);
		
		// Patch preloadpage list to accommodate a root depth starting from > 1. Note: does not seem to work for a root depth of 1
		String initialDepth = (String)parameters.get("initialDepth");
		if ((initialDepth != null) && (preloadpages != null) && (preloadpages.length()>0)) {
			try {
				int iDepth = Integer.valueOf(initialDepth);
				// Splitting on a comma plus optional spaces yields one quoted id per element.
				String preload[] = preloadpages.split(", *");
				if ((preload.length > iDepth) && (iDepth > 0)) {
					// Keeps the first initialDepth-1 ids; e.g. "'1','2','3','4'" with initialDepth
					// 3 becomes "'1','2'". A list no longer than initialDepth, or an initialDepth
					// of zero or less, is left unchanged.
					iDepth--;
					preloadpages = "";
					for (int i=0; i<iDepth; i++) {
						if (preloadpages.length()>0) preloadpages = preloadpages + ",";
						preloadpages = preloadpages + preload[i];					
					}
				}
			} catch (NumberFormatException e) {
				throw new MacroException("Invalid initialDepth: " + initialDepth);
			}
		}
		
		
		/*
		 *  Render Treeview using Velocity
		 */
			
		String rootpageId, title, type, tooltip, urlpath;
		boolean editPermission, createPermission, administerPermission;
		
		if (rootpage instanceof Page) {
			// Page node
			rootpageId = rootpage.getIdAsString();
			title = rootpage.getTitle();
			// The home page node gets its own type only when requested as "@home"; a home page
			// reached by its title is typed as a plain page.
			type = ("@home".equalsIgnoreCase(pageTitle)) ? "homepage" : "page";
			
			tooltip = "Modified by '" + rootpage.getLastModifierName() + "' on " + rootpage.getLastModificationDate();			
			// The root node link is the web app context path followed by the page's relative URL.
			urlpath = bootstrapManager.getWebAppContextPath() + rootpage.getUrlPath();		// Note: No need to escape URL

			// Perform editing permission check (not properly checking 'Add Pages' and 'Delete Pages' permission)
			editPermission = pagePermissionsDelegate.canEdit(user, rootpage);		
			createPermission = pagePermissionsDelegate.canCreate(user, ((Page)rootpage).getSpace());
			administerPermission = false;
		} else if (rootpage instanceof SpaceDescription) {
			// Space node (i.e rootpage = "@root|@space")
			Space space = spaceManager.getSpace(spaceKey);
			
			// Space nodes use the space key as their id rather than a content id; the dashboard
			// preload below uses the same form.
			rootpageId = spaceKey;
			title = space.getName();
			type = "space";

			tooltip = "Modified by '" + rootpage.getLastModifierName() + "' on " + rootpage.getLastModificationDate();
			urlpath = bootstrapManager.getWebAppContextPath() + "/display/" + spaceKey;		// Note: No need to escape URL
			
			// Perform editing permission check
			editPermission = spacePermissionsDelegate.canEdit(user, space);			
			createPermission = pagePermissionsDelegate.canCreate(user, space);
			administerPermission = spacePermissionsDelegate.canAdminister(user, space);
		} else {
			// Dashboard (i.e rootpage = null)
			rootpageId = DASHBOARD;
			title = "Dashboard";
			type = "dashboard";

			Settings settings = settingsManager.getGlobalSettings();
			tooltip = settings.getSiteTitle();	
			urlpath = bootstrapManager.getWebAppContextPath() + "/dashboard.action";
			// With a space key known, that space's node goes first in the preload list, e.g.
			// spaceKey DOC and "'a'" give "'DOC','a'", so the tree opens that space under the
			// dashboard.
			if (spaceKey != null) preloadpages = "'"+spaceKey+"'" + (preloadpages == null ? "" : "," + preloadpages);
			
			// Disable editing permission check for the dashboard (pages are created from the space page)
			createPermission = editPermission = false;	
			// Limit dashboard menu to confluence administrators
			administerPermission = BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user);
		}
		
		
		StringBuffer output = new StringBuffer();
		
		HttpServletRequest request = ServletActionContext.getRequest();
		// Without a request the attribute cannot be stored, so the header is rendered on every
		// call.
		Boolean addedHeader = null;					// Velocity null is the same as Java null
		if (request != null) 
			addedHeader = (Boolean)request.getAttribute(HEADER_KEY);
			
		// Output a header (CSS and Javascript) if not previously done
		if (addedHeader == null) {
			Map headerContext = MacroUtils.defaultVelocityContext();
			headerContext.put("webResourceManager", webResourceManager);
			headerContext.put("contextPath", bootstrapManager.getWebAppContextPath());
			String header = VelocityUtils.getRenderedTemplate("/templates/builder/pagetree/pagetree-header.vm", headerContext);
	        output.append(header);
			
			// Marks the header as written so later tree macros in the same request skip it.
			if (request!=null) request.setAttribute(HEADER_KEY, Boolean.TRUE);
		}
			
		/*
		 *  Set velocity context properties
		 */
		
		// Target page attribute
		String target = (String)parameters.get("target");
		if (target == null) target = "_self";
		
		// Macro parameters
		boolean showIcons = !"false".equalsIgnoreCase((String)parameters.get("showIcons"));
		// Parameter defaults: showIcons, indent, showRoot and openpage stay on unless set to
		// "false"; autoCollapse, allowdrag and titletip stay off unless set to "true"; comparisons
		// ignore case.
		String selectionMode = (String)parameters.get("selectionMode"); 
		if (selectionMode == null) selectionMode = "node";
		
		boolean autoCollapse = "true".equalsIgnoreCase((String)parameters.get("autoCollapse"));
		boolean indent = !"false".equalsIgnoreCase((String)parameters.get("indent"));
		boolean showRoot = !"false".equalsIgnoreCase((String)parameters.get("showRoot"));
		String branchStyle = (String)parameters.get("branchStyle");
		String iconStyle = (String)parameters.get("iconStyle");
		if (iconStyle == null) iconStyle = "computer";
		String className = (String)parameters.get("class");
		boolean openpage = !"false".equalsIgnoreCase((String)parameters.get("openpage"));
		String treename = (String)parameters.get("treename");
		boolean allowdrag = "true".equalsIgnoreCase((String)parameters.get("allowdrag"));
		boolean titletip = "true".equalsIgnoreCase((String)parameters.get("titletip"));
		
		// Get the icon path
		String iconurl = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/workplace.png");
        // The icon directory is the text of the plugin icon URL after the context path and before
        // the file name; e.g. context "/wiki" and "/wiki/res/icons/workplace.png" give
        // "/res/icons/".
        int endPosn = iconurl.indexOf("workplace.png");
        int startPosn = 0;
        // With a null or empty context path nothing is cut from the front.
        if ((bootstrapManager.getWebAppContextPath() != null) && (bootstrapManager.getWebAppContextPath().length() != 0)) startPosn = bootstrapManager.getWebAppContextPath().length();        
        String iconpath = iconurl.substring(startPosn, endPosn);

        // Set the velocity context
	    Map velocityContext = MacroUtils.defaultVelocityContext();
	    velocityContext.put("contextPath", bootstrapManager.getWebAppContextPath());
	    velocityContext.put("preloadpages", preloadpages);
	    velocityContext.put("rootpage", rootpageId);
	    velocityContext.put("title", title);
	    velocityContext.put("type", type);
	    velocityContext.put("tooltip", tooltip);
	    velocityContext.put("urlpath", urlpath);
	    velocityContext.put("target", target);
	    // Booleans go to the template as the strings "true" and "false"; string values such as
	    // branchStyle, className and treename stay null when not given.
	    velocityContext.put("showIcons",  showIcons? "true":"false");
	    velocityContext.put("selectionMode", selectionMode);
	    velocityContext.put("autoCollapse", autoCollapse? "true":"false");
	    velocityContext.put("indent", indent? "true":"false");
	    velocityContext.put("showRoot", showRoot? "true":"false");  
	    velocityContext.put("branchStyle", branchStyle);
	    velocityContext.put("iconStyle", iconStyle);
	    velocityContext.put("iconpath", iconpath);
	    velocityContext.put("className", className);
	    velocityContext.put("openpage", openpage? "true":"false");
	    velocityContext.put("treename", treename);
	    velocityContext.put("allowdrag", allowdrag? "true":"false");
	    velocityContext.put("editPermission", editPermission? "true":"false");		    
	    velocityContext.put("createPermission", createPermission? "true":"false");
	    velocityContext.put("administerPermission", administerPermission? "true":"false");
	    velocityContext.put("titletip", titletip? "true":"false");

	    // Render the velocity template
        String tree = VelocityUtils.getRenderedTemplate("/templates/builder/pagetree/pagetree.vm", velocityContext);
        output.append(tree);		
		
        return output.toString();
	}

	
	/*
	 * Dependency injection
	 */
    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        // Each setter only stores its reference, and execute needs all of them set before it runs.
        this.bootstrapManager = bootstrapManager;
    }
  
    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
  
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }
    
    public void setPagePermissionsDelegate(PagePermissionsDelegate pagePermissionsDelegate) {
    	this.pagePermissionsDelegate = pagePermissionsDelegate;
    }

    public void setSpacePermissionsDelegate(SpacePermissionsDelegate spacePermissionsDelegate) {
    	this.spacePermissionsDelegate = spacePermissionsDelegate;
    }
    
    public void setWebResourceManager(WebResourceManager webResourceManager) {
    	this.webResourceManager = webResourceManager;
    }
       
}
