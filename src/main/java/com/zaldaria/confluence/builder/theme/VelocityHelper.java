package com.zaldaria.confluence.builder.theme;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.resources.LayoutResourcesAction;
import com.zaldaria.confluence.builder.themeadmin.DashboardManager;
import com.zaldaria.confluence.licensing.ConfluenceLicenseHelper;
import com.zaldaria.confluence.licensing.ConfluenceLicenseStatus;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.User;
import com.opensymphony.module.sitemesh.parser.AbstractPage;
import com.opensymphony.webwork.dispatcher.SessionMap;
import com.opensymphony.xwork.ActionContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.ServletRequest;

import net.sf.hibernate.LazyInitializationException;

import org.apache.log4j.Logger;

/**
 * Helper for the theme's Velocity decorators. Its fields only hold injected services. All
 * per-request state lives in request attributes under the class-name-prefixed keys below, so one
 * instance can serve concurrent requests.
 */
public class VelocityHelper {
	private static final Logger log = Logger.getLogger(VelocityHelper.class);
	private static final String CLASSNAME = VelocityHelper.class.getName();

	/**
	 * Keys are prefixed with the class name so they do not collide with other request attributes
	 * or PageContext params.
	 */
	private static final String PAGE_CONTEXT = CLASSNAME+".pageContext";
	private static final String HEADER_PANEL = CLASSNAME+".panel.header";
	private static final String MENU_PANEL = CLASSNAME+".panel.menu";
	private static final String NAVIGATION_PANEL = CLASSNAME+".panel.navigation";
	private static final String TITLE_PANEL = CLASSNAME+".panel.title";
	private static final String LEFT_SIDEBAR_PANEL = CLASSNAME+".panel.leftSidebar";
	private static final String RIGHT_SIDEBAR_PANEL = CLASSNAME+".panel.rightSidebar";
	private static final String FOOTNOTES_PANEL = CLASSNAME+".panel.footnotes";
	private static final String FOOTER_PANEL = CLASSNAME+".panel.footer";
	private static final String RENDERED_PAGE_TITLE = CLASSNAME + ".renderedPageTitle";
	private static final String RENDERED_DASHBOARD = CLASSNAME + ".dashboard";
	
	private static final RenderMode RENDER_MODE = RenderMode.suppress(256L);
		
	private WikiStyleRenderer wikiStyleRenderer;
	private SpaceManager spaceManager;
	private PluginAccessor pluginAccessor;
	private ContentPropertyManager contentPropertyManager;
	private WebResourceManager webResourceManager;
	private LinkResolver linkResolver;
	private BootstrapManager bootstrapManager;
	private UserAccessor userAccessor;
		
	public static final String LAYOUT = CLASSNAME+".layout";
	public static final String LAYOUT_ID = CLASSNAME+".layoutId";
	
	public static final String SPACE_KEY = CLASSNAME+".spacekey";
	public static final String SITEMESH_PAGE = CLASSNAME+".sitemeshPage";
	public static final String REQUEST = CLASSNAME+".request";
	public static final String GLOBAL_HELPER = CLASSNAME+".helper";
	public static final String LABELS_STRING = CLASSNAME+".labelsString";
	public static final String PAGE_TITLE = CLASSNAME+".pageTitle";
	public static final String PANEL_ID = CLASSNAME+".panelId";
	public static final String MODE = CLASSNAME+".mode";
	public static final String CONTEXT = CLASSNAME+".context";
	public static final String DECORATOR = CLASSNAME+".decorator";
	
	public static final String ACCESS_KEYS = CLASSNAME+".accessKeys";
	public static final String ACCESS_LINKS = CLASSNAME+".accessLinks";

	
	public VelocityHelper() {
	}
	
	private LayoutManager getLayoutManager(){
		return LayoutManager.getLayoutManager();
	}
	
	/**
	 * @param wikiStyleRenderer the wikiStyleRenderer to set
	 */
	public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	/**
	 * @param pluginAccessor the pluginAccessor to set
	 */
	public void setPluginAccessor(PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
	}

	/**
	 * @param spaceManager the spaceManager to set
	 */
	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	/**
	 * @param contentPropertyManager the contentPropertyManager to set
	 */
	public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
		this.contentPropertyManager = contentPropertyManager;
	}

	/**
	 * @return the webResourceManager
	 */
	public WebResourceManager getWebResourceManager() {
		return webResourceManager;
	}

	/**
	 * @param webResourceManager the webResourceManager to set
	 */
	public void setWebResourceManager(WebResourceManager webResourceManager) {
		this.webResourceManager = webResourceManager;
	}

	/**
	 * @param linkResolver the linkResolver to set
	 */
	public void setLinkResolver(LinkResolver linkResolver) {
		this.linkResolver = linkResolver;
	}

	/**
	 * @param bootstrapManager the bootstrapManager to set
	 */
	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		this.bootstrapManager = bootstrapManager;
	}

	/**
	 * @param userAccessor the userAccessor to set
	 */
	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	/*
	 * Render wiki markup
	 */
	private String wikiRender(String wiki,RenderMode rm,PageContext pageContext){
		if(wiki==null||pageContext==null)
			return null;
		if(rm!=null)
			pageContext.pushRenderMode(rm);
		try{
			wiki = wikiStyleRenderer.convertWikiToXHtml(pageContext,wiki);
		} catch(RuntimeException e){
			log.error(e);
		}
		// Rendering errors are caught, so the pop always runs. On failure the unrendered markup is
		// returned.
		pageContext.popRenderMode();
		return wiki;
	}
	
	/*
	 * Render Velocity code
	 */
	private String velocityRender(String vtl){
		if(vtl==null)
			return null;
		// On failure the raw Velocity source is returned and passed on to the wiki renderer.
		try{
			vtl = VelocityUtils.getRenderedContent(vtl,MacroUtils.defaultVelocityContext());
		} catch(RuntimeException e){
			log.error(e);
		}
		return vtl;
	}
	
	private PageContext getPageContext(ServletRequest req){
		PageContext pageContext;
		pageContext = (PageContext)req.getAttribute(PAGE_CONTEXT);
		if(pageContext==null){
			pageContext = new PageContext();
			req.setAttribute(PAGE_CONTEXT,pageContext);
		}
		return pageContext;
	}
	
	/*
	 * Render Velocity code followed by Wiki markup
	 */
	private String velociWikiRender(String s,String panel,ServletRequest req){
		if(s==null||s.length()==0)
			return null;
		s = velocityRender(s);
		// All panels share one PageContext, so PANEL_ID is overwritten before each render to tell
		// macros which panel is being drawn.
		PageContext pageContext = getPageContext(req);
		pageContext.addParam(PANEL_ID,panel);
		s = wikiRender(s,RENDER_MODE,pageContext);
		return s;
	}
	
	private String getLayoutId(ServletRequest req){
		ActionContext context = ActionContext.getContext();
		SessionMap session = (SessionMap)context.getSession();
		String layoutId = (String)req.getAttribute(LAYOUT_ID);
		// Order of precedence: an unlicensed install always gets "DEFAULT". Otherwise the id comes
		// from the layoutId request parameter, then layoutid, then the id latched in the session,
		// then the layout of the space key saved by initialise. The result is kept for the rest of
		// the request.
		if(layoutId==null){
			if(!ConfluenceLicenseHelper.isLicensed())
				layoutId="DEFAULT";
			else{
				layoutId = req.getParameter("layoutId");
				if(layoutId==null){
					layoutId = req.getParameter("layoutid");
					if(layoutId==null){
						if(session!=null&&session.containsKey(LAYOUT_ID))
							layoutId=(String)session.get(LAYOUT_ID);
						else{
							layoutId = (String)req.getAttribute(LAYOUT_ID);
							if(layoutId==null){
								String spacekey = (String)req.getAttribute(SPACE_KEY);
								// spacekey is null here when initialise found no space-bound
								// entity.
								layoutId = LayoutManager.getLayoutManager().getSpaceLayoutId(spacekey);
							}
						}
					}
				}
			}
			// The id is cached before the printable swap below. The request attribute and the
			// session latch therefore hold the non-printable id, and the swap is reapplied on
			// every call.
			req.setAttribute(LAYOUT_ID,layoutId);
		}
		// A request carrying latch=true keeps the layout in the session, latch=false clears it,
		// and a request without latch leaves it as it is.
		if(session!=null){
			if("true".equalsIgnoreCase(req.getParameter("latch")))
				session.put(LAYOUT_ID,layoutId);
			else if("false".equalsIgnoreCase(req.getParameter("latch")))
				session.put(LAYOUT_ID,null);
		}
		String decorator = (String)req.getAttribute(DECORATOR);
		if("printable".equalsIgnoreCase(decorator)){
			Layout layout = LayoutManager.getLayoutManager().getFlattenedLayout(layoutId);
			if(layout!=null&&layout.getPrintableLayout()!=null&&layout.getPrintableLayout().length()>0)
				layoutId=layout.getPrintableLayout();
		}
		return layoutId;
	}
	
	/*
	 * Initialize the Velocity helper
	 */
	public void initialise(ServletRequest req,AbstractPage sitemeshPage,GlobalHelper helper,String labelsString,String pageTitle,String mode,String context,String decorator,boolean preRender){
		PageContext pageContext;
		
		//Check whether any previous initialization has been performed
		pageContext = (PageContext)req.getAttribute(PAGE_CONTEXT);
		if(pageContext==null){ //Discover page entity by various means, which differ depending on decorator context
			// The entity is looked for in this order: the helper's page, the helper's space, then
			// a space key from the helper, the Sitemesh property page.spacekey or the "key"
			// request parameter. A space is represented by its description entity. If nothing is
			// found, a blank PageContext is used.
			ContentEntityObject ceo = null;
			if(helper!=null)
				ceo = helper.getPage();	//Discover the page context via the global helper
			if(ceo==null){
				Space space = null;
				if(helper!=null)
					space = helper.getSpace(); //Discover the space via the global helper
				if(space==null){
					String spacekey = null;
					if(helper!=null) //Discover the space key via the global helper
						spacekey = helper.getSpaceKey();
					if(spacekey==null&&sitemeshPage!=null)	//Discover the space key via a Sitemesh property
						spacekey = sitemeshPage.getProperty("page.spacekey");
					if(spacekey==null&&req!=null)	//Discover the space key via an HTTP request parameter
						spacekey = req.getParameter("key");
					if(spacekey!=null)
						space = spaceManager.getSpace(spacekey);
				}
				if(space!=null) //Once we have the space use its description entity
					ceo = space.getDescription();
			}
			
			if(ceo==null){
				pageContext = new PageContext();
				
			}
			else{
				pageContext = ceo.toPageContext();
				if(ceo instanceof SpaceContentEntityObject) //Save the space key so that it can be reused later in this request
					req.setAttribute(SPACE_KEY,((SpaceContentEntityObject)ceo).getSpaceKey());
			}
			req.setAttribute(PAGE_CONTEXT,pageContext);
		}
		
		//Save locally created objects for further reference if they have not been saved elsewhere
		if(pageContext!=null&&pageContext.getParam(REQUEST)==null)
			pageContext.addParam(REQUEST,req);
		if(sitemeshPage!=null&&req.getAttribute(SITEMESH_PAGE)==null)
			pageContext.addParam(SITEMESH_PAGE,sitemeshPage);
		if(helper!=null&&req.getAttribute(GLOBAL_HELPER)==null)
			pageContext.addParam(GLOBAL_HELPER,helper);
		if(labelsString!=null&&req.getAttribute(LABELS_STRING)==null)
			pageContext.addParam(LABELS_STRING,labelsString);
		if(pageTitle!=null&&pageTitle.length()>0&&req.getAttribute(PAGE_TITLE)==null)
			pageContext.addParam(PAGE_TITLE,pageTitle);
		if(mode!=null&&mode.length()>0&&req.getAttribute(MODE)==null)
			pageContext.addParam(MODE,mode);
		if(context!=null&&context.length()>0&&req.getAttribute(CONTEXT)==null)
			pageContext.addParam(CONTEXT,context);
		// The decorator is the one value also stored on the request, where getLayoutId reads it to
		// choose a printable layout. It must be set before the pre-render below, because getLayout
		// caches the first layout it picks for the request.
		if(decorator!=null&&decorator.length()>0&&req.getAttribute(DECORATOR)==null){
			pageContext.addParam(DECORATOR,decorator);
			req.setAttribute(DECORATOR,decorator);
		}
		
		// Renders every layout panel now, so later getRenderedPanel calls are served from request
		// attributes. The dashboard is not included.
		if(preRender){
			getRenderedPanel("header",req);
			getRenderedPanel("menu",req);
			getRenderedPanel("navigation",req);
			getRenderedPanel("title",req);
			getRenderedPanel("leftSidebar",req);
			getRenderedPanel("rightSidebar",req);
			getRenderedPanel("footnotes",req);
			getRenderedPanel("footer",req);
			getRenderedPanel("pagetitle",req);
		}
	}
	
	/*
	 * Get the layout
	 */
	public Layout getLayout(ServletRequest req){
		Layout layout = (Layout)req.getAttribute(LAYOUT);
		if(layout==null){
			// The layout is resolved once per request. An unknown id falls back to the default
			// layout.
			layout = getLayoutManager().getFlattenedLayout(getLayoutId(req));
			if(layout==null)
				layout = getLayoutManager().getDefaultLayout(); //Layout was not found so returning default layout instead
			req.setAttribute(LAYOUT,layout);
		}
		return layout;
	}
	
	/*
	 * Get a rendered panel either from the cache or by rendering it on-demand
	 */
	public String getRenderedPanel(String panelName,ServletRequest req){
		Layout layout = getLayout(req);
		String output = null;
		boolean visible = false;
		String panelId = null;
		String content = null;
		
		// panelName is reset to its canonical spelling because it is passed to the renderer as the
		// PANEL_ID param.
		if("header".equalsIgnoreCase(panelName)){
			panelName = "header";
			panelId = HEADER_PANEL;
			visible = layout.getHeader().getVisible();
			content = layout.getHeader().getContent();
		}
		else if("menu".equalsIgnoreCase(panelName)){
			panelName = "menu";
			panelId = MENU_PANEL;
			visible = layout.getMenu().getVisible();
			content = layout.getMenu().getContent();
		}
		else if("navigation".equalsIgnoreCase(panelName)){
			panelName = "navigation";
			panelId = NAVIGATION_PANEL;
			visible = layout.getNavigation().getVisible();
			content = layout.getNavigation().getContent();
		}
		else if("title".equalsIgnoreCase(panelName)){
			panelName = "title";
			panelId = TITLE_PANEL;
			visible = layout.getTitle().getVisible();
			content = layout.getTitle().getContent();
		}
		else if("leftSidebar".equalsIgnoreCase(panelName)){
			panelName = "leftSidebar";
			panelId = LEFT_SIDEBAR_PANEL;
			visible = layout.getLeftSidebar().getVisible();
			content = layout.getLeftSidebar().getContent();
		}
		else if("rightSidebar".equalsIgnoreCase(panelName)){
			panelName = "rightSidebar";
			panelId = RIGHT_SIDEBAR_PANEL;
			visible = layout.getRightSidebar().getVisible();
			content = layout.getRightSidebar().getContent();
		}
		else if("footnotes".equalsIgnoreCase(panelName)){
			panelName = "footnotes";
			panelId = FOOTNOTES_PANEL;
			visible = layout.getFootnotes().getVisible();
			content = layout.getFootnotes().getContent();
		}
		else if("footer".equalsIgnoreCase(panelName)){
			panelName = "footer";
			panelId = FOOTER_PANEL;
			visible = layout.getFooter().getVisible();
			content = layout.getFooter().getContent();
		}
		else if("pagetitle".equalsIgnoreCase(panelName)){
			panelName = "pagetitle";
			panelId = RENDERED_PAGE_TITLE;
			visible = true;
			content = layout.getPageTitle();
		}
		else if("dashboard".equalsIgnoreCase(panelName)){
			panelName = "dashboard";
			panelId = RENDERED_DASHBOARD;
			visible = true;
			content = DashboardManager.getDashboardManager().getDashboardContent();
		}

		// Output is cached per request under panelId. A visible panel with empty content renders
		// to null, and setting a request attribute to null removes it. Such a panel is therefore
		// rendered again on each call and returns null rather than "". Unknown or hidden panels
		// return "".
		if(panelId!=null&&visible){
			output = (String)req.getAttribute(panelId);
			if(output==null){
				output = velociWikiRender(content,panelName,req);
				req.setAttribute(panelId,output);
			}
			return output;
		}
		return "";
	}
	
	/*
	 * Returns list of page labels
	 */
	public List getLabels(ServletRequest req){
		PageContext pageContext = (PageContext)req.getAttribute(PAGE_CONTEXT);
		if(pageContext!=null){
			ContentEntityObject ceo = pageContext.getEntity();
			if(ceo!=null){
				try{
					return ceo.getLabelsForDisplay(AuthenticatedUserThreadLocal.getUser());
				} catch(LazyInitializationException e) {
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets Pragma and Expires
	 * @param req
	 * @return the cache tags
	 */
	public String getCacheTags(ServletRequest req){
		String pragma = "no-cache";
		String expires = "-1";
		Layout layout = getLayout(req);
		if(layout!=null){
			if(layout.getPragma()!=null)
				pragma = layout.getPragma();
			if(!"no-cache".equalsIgnoreCase(pragma)){
				Date expiry = new Date();
				// getExpires is in minutes: a value of 30 gives now + 30*60*1000 = 1,800,000 ms.
				expiry.setTime(expiry.getTime()+(Integer.valueOf(layout.getExpires()).longValue()*60*1000));
				StringBuffer expiryDate = new StringBuffer();
				DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				expiryDate.append(dateFormat.format(expiry));
				expiryDate.append(" ");
				DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
				timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				expiryDate.append(timeFormat.format(expiry));
				expiryDate.append(" GMT");
				expires = expiryDate.toString();
			}
		}
		StringBuffer output = new StringBuffer();
		output.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"");
		output.append(pragma);
		output.append("\">\n");
		output.append("<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"");
		output.append(pragma);
		output.append("\">\n");
		output.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"");
		output.append(expires);
		output.append("\">\n");
		return output.toString();
	}
	
	/**
	 * Gets Robots tags
	 * @param req
	 * @return the comma separated robots directives, otherwise null
	 */
	public String getRobots(ServletRequest req, String allowIndex){
		// A HashMap has no fixed order, so the comma-separated list can come out in any order. A
		// null layout flag adds no directive; only an explicit false does. Returns null when no
		// directive applies.
		HashMap tags = new HashMap();
		if("false".equalsIgnoreCase(allowIndex)){
			tags.put("noindex","noindex");
			tags.put("nofollow","nofollow");
			tags.put("noarchive","noarchive");
		}
		Layout layout = getLayout(req);
		if(layout!=null){
			if(layout.getRobotsDirectory()!=null&&!layout.getRobotsDirectory()){
				tags.put("NOODP","NOODP");
				tags.put("NOYDIR","NOYDIR");
			}
			if(layout.getRobotsIndex()!=null&&!layout.getRobotsIndex())
				tags.put("NOINDEX","NOINDEX");
			if(layout.getRobotsFollow()!=null&&!layout.getRobotsFollow())
				tags.put("NOFOLLOW","NOFOLLOW");
			if(layout.getRobotsArchive()!=null&&!layout.getRobotsArchive())
				tags.put("NOARCHIVE","NOARCHIVE");
			if(layout.getRobotsSnippet()!=null&&!layout.getRobotsSnippet())
				tags.put("NOSNIPPET","NOSNIPPET");
		}
		if(tags.size()!=0){
			StringBuffer output = new StringBuffer();
			for(Iterator i=tags.keySet().iterator(); i.hasNext();){
				if(output.length()!=0)
					output.append(",");
				output.append(i.next());
			}
			return output.toString();
		}
		return null;
	}

	/**
	 * Gets the excerpt of the current page entity
	 * @param req
	 * @return the ceo's excerpt if it exists, otherwise null
	 */
	public String getExcerpt(ServletRequest req){
		PageContext pageContext = (PageContext)req.getAttribute(PAGE_CONTEXT);
		if(pageContext!=null){
			ContentEntityObject ceo = pageContext.getEntity();
			if(ceo!=null){
				try {
					// An excerpt stored in the confluence.excerpt property takes precedence over
					// the entity's own excerpt. The result is HTML-encoded.
					String excerpt = contentPropertyManager.getTextProperty(ceo, "confluence.excerpt");
					if (excerpt==null||excerpt.length()<1) {
						excerpt = ceo.getExcerpt();
					}
					if(excerpt!= null && excerpt.length() > 0) {
						return GeneralUtil.htmlEncode(excerpt);
					}
				}catch(LazyInitializationException e) {
					log.error("Failed to get excerpt "+e.getMessage());
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the page Author name
	 *
	 * @param req
	 * @return the page author
	 */
	public String getAuthor(ServletRequest req){
		PageContext pageContext = (PageContext)req.getAttribute(PAGE_CONTEXT);
		if(pageContext!=null){
			ContentEntityObject ceo = pageContext.getEntity();
			if(ceo!=null){
				String username = ceo.getCreatorName();
				User user = ((bucket.user.UserAccessor)userAccessor).getUser(username);
				if(user!=null)
					return user.getFullName();
				else
					return username;
			}
		}
		return null;
	}
	
	/**
	 * Gets the favicon URL
	 * @param req
	 * @return the favicon URL
	 */
	public String getFavicon(ServletRequest req){
		Layout layout = getLayout(req);
		if(layout!=null){
			String content;
			String img = layout.getFavicon();
			if(img==null||img.length()==0)
				return null;
			else if("@".equals(String.valueOf(img.charAt(0)))){ // Sitebuilder plugin resource
				content = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder","icons/"+img.substring(1));
				return content+(layout.getHmenu()!=null&&Boolean.TRUE.equals(layout.getHmenu().getLazy())?".gif":".png");
			}
			else if(img.matches("([^:]*:){0,1}[^\\^]*\\^.*")){ // Confluence link
				Link confLink = linkResolver.createLink(new PageContext(), img);
				// Relative link URLs get the web app context path prepended.
				String linkUrl = confLink.isRelativeUrl()? bootstrapManager.getWebAppContextPath()+confLink.getUrl() : confLink.getUrl(); 
				return linkUrl;
			}
			else if(img.matches("([\\/\\\\][^/\\\\]*)+")||img.matches("http:\\/\\/.*")) // Absolute path or URL 
				return img;
		}
		return null;
	}
	
	/**
	 * Returns true if the Labels JS should be included in this page
	 * @param req
	 * @return true if the Labels JS should be included in this page
	 */
	public boolean includeLabelsJS(ServletRequest req){
		PageContext pageContext = (PageContext)req.getAttribute(PAGE_CONTEXT);
		Layout layout = getLayout(req);
		if(layout!=null&&pageContext!=null&&Boolean.TRUE.equals(layout.getUseLabelsJS())){
			ContentEntityObject ceo = pageContext.getEntity();
			// Only pages and blog posts get the labels script.
			return ceo instanceof Page||ceo instanceof BlogPost;
		}
		return false;
	}
	
	/**
	 * Get inline CSS
	 * @param req
	 * @return chunk of inline CSS, otherwise an empty string
	 */
	public String getInlineCSS(ServletRequest req){
		StringBuffer output = new StringBuffer();
		LayoutResourcesAction resourcesAction = new LayoutResourcesAction();
		resourcesAction.setLayoutId(getLayoutId(req));
		resourcesAction.setResource("combinedcss");
		// Any result other than SUCCESS yields an empty string.
		if(LayoutResourcesAction.SUCCESS.equals(resourcesAction.execute()))
			output.append(resourcesAction.getOutput());
		return output.toString();
	}
	
	/**
	 * Get inline Javascript
	 * @param req 
	 * @return chunk of inline JS, otherwise an empty string
	 */
	public String getInlineJS(ServletRequest req){
		StringBuffer output = new StringBuffer();
		LayoutResourcesAction resourcesAction = new LayoutResourcesAction();
		resourcesAction.setLayoutId(getLayoutId(req));
		resourcesAction.setResource("javascript");
		if(LayoutResourcesAction.SUCCESS.equals(resourcesAction.execute()))
			output.append(resourcesAction.getOutput());
		return output.toString();
	}
	
	/**
	 * Returns true if the given plugin is enabled
	 * @return true if the given plugin is enabled
	 */
	public boolean isPluginAvailable(String pluginkey){
		return pluginAccessor.isPluginEnabled(pluginkey);
	}

	/**
	 * The Sitebuilder plugin version
	 * @return sitebuilder plugin version
	 */
	public String getVersion(){
		return pluginAccessor.getPlugin("com.zaldaria.confluence.themes.sitebuilder").getPluginInformation().getVersion();
	}
	
	/**
	 * The notice that appears for invalid, evaluation, academic or free licenses
	 * @return plugin demo text if it should be displayed otherwise null
	 */
	public String getDemotext(){
		ConfluenceLicenseStatus license = ConfluenceLicenseHelper.getLicenseStatus();
		int status = license.getStatus();
		// A negative status means an invalid license and 2 an evaluation one. Any other status
		// falls through to the parent application's academic or free status.
		if (status < 0) {
			return "<div style=\"color:#FF9090;font-size:x-large;\">Invalid theme builder license!</div>";
		} else if (2 == status) {
			return "<div style=\"color:#909090;font-size:small;\">Evaluation theme builder license</div>";
		} else {
			if("academic".equals(license.getParentAppStatus()))
				return (new StringBuffer()).append("<div class=\"license-academic\">Academic theme builder license for ").append(license.getLicenseContent().getHolder().getName()).append("</div>").toString();
			else if("free".equals(license.getParentAppStatus()))
				return "<div class=\"license-free\">Free theme builder license</div>";
			else
				return null;
		}
	}
	
	public TreeMap getAccessKeys(ServletRequest req){
		return (TreeMap)req.getAttribute(ACCESS_KEYS);
	}
	
	public TreeMap getAccessLinks(ServletRequest req){
		return (TreeMap)req.getAttribute(ACCESS_LINKS);
	}
	
	/**
	 * Removes tabs and line breaks, collapses repeated spaces and trims one leading whitespace character and one trailing space
	 * @param input
	 * @return whitespace free string
	 */
	private String removeWhitespace(String input){
		// input must not be null; parseBreadcrumbs checks before calling.
		if(input.length()==0)
			return input;
		StringBuffer output = new StringBuffer(input);
		char current = output.charAt(0);
		if(current==' '||current=='\t'||current=='\n'||current=='\r') //Remove initial white space
			output.deleteCharAt(0);
		int pos=1;
		char last = 0;
		while(pos<output.length()){
			current = output.charAt(pos);
			// && binds tighter than ||, so tabs and line breaks are always deleted, while a space
			// is deleted only when the last kept character was a space. last only changes on kept
			// characters, so "a \t b" becomes "a b". The character at index 0 is never examined:
			// "\t  x" loses the tab but keeps both spaces.
			if(last==' '&&current==' '||current=='\t'||current=='\n'||current=='\r')
				output.deleteCharAt(pos);
			else{
				last = current;
				++pos;
			}
		}
		if(output.length()>0&&output.charAt(output.length()-1)==' ')
			output.deleteCharAt(output.length()-1);
		return output.toString();
	}
	
	/**
	 * Applies replaceFirst repeatedly until a pass leaves the string unchanged. The loop only ends
	 * if the replacements eventually stop producing a new match, so a replacement must never
	 * recreate, in a different form, text its own pattern matches.
	 */
	private String sequentialReplace(String regexSearch,String regexReplace,String value){
		String thisString = value;
		String lastString = "";
		while(!thisString.equals(lastString)){
			lastString = thisString;
			thisString = lastString.replaceFirst(regexSearch,regexReplace);
		}
		return thisString;
	}
	
	/**
	 * Parses and manipulates the breadcrumbs
	 * @param breadcrumbs the breadcrumbs as output by the default Confluence painter
	 * @param req servlet req
	 * @return the customized breadcrumbs
	 */
	public String parseBreadcrumbs(String breadcrumbs,ServletRequest req){
		if(breadcrumbs==null)
			return null;
		breadcrumbs = removeWhitespace(breadcrumbs.replaceAll("&nbsp;"," ")); //Remove white space, normalizing the string
		String regexSearch1;
		String regexReplace1;
		String regexSearch2;
		String regexReplace2;
		String regexSearch3;
		String regexReplace3;
		String regexSearch4;
		String regexReplace4;
		if(breadcrumbs==null)
			return null;
		else{
			// Scripts are stripped first, and " > " is encoded as "&gt;" before the patterns below
			// run, because they expect the separator already encoded.
			breadcrumbs = breadcrumbs.replaceAll("<script(.(?!/script>))*</script>","");
			breadcrumbs = breadcrumbs.replaceAll("</?ol>",""); //Remove the opening and closing <ol> elements
			breadcrumbs = breadcrumbs.replaceAll("</?ul>",""); //Remove the opening and closing <ul> elements
			breadcrumbs = breadcrumbs.replaceAll(" > "," &gt; "); //Replace all " > " with " &gt; "
			regexSearch1 = "(?<=breadcrumbsExpansion\"( style=\"display:none;\")?>)(<a[^>]*>[^<]*</a>[^<]*</li>)* *(&gt;)? *<a href=[\"\']([^\"\']+)[\"\']>([^<]+)</a> *(</span>)? *(&gt;)? *"; //First match positive lookbehind for the ellipsis menu list start, then zero or more consecutive elements (ignoring the opening &gt;' ), then an element (closing the ellipsis menu list)
			// Rewritten anchors are written as "<a  href" with two spaces, so neither this pattern
			// nor regexSearch2 (which look for "<a href" with one space) matches them again. This
			// is what lets the loop in sequentialReplace stop. The return at the end collapses
			// the double spaces.
			regexReplace1 = "$2<li class=\"breadcrumb breadcrumbX breadcrumbsExpansion\"><a  href=\"$4\">$5</a> $7 </li>"; //Replace the matched element for the correct class
			regexSearch2 = "(<li>)? *(&gt;)? *<a href=[\"\']([^\"\']+)[\"\']>([^<]+)</a> *(&gt;)? *(</li>)?"; //Match a single element
			regexReplace2 = "<li class=\"breadcrumb breadcrumbX\"> $2 <a  href=\"$3\">$4</a> $5 </li>"; //Replace the matched element for the correct class
			regexSearch3 = "<span id=\"breadcrumbs\"><span id=\"breadcrumbsEllipsis\"><a href=\"#\" onclick=\"[^\"]*\" title=\"([^\"]+)\">[^<]*</a></span>"; //Match the ellipsis
			regexReplace3 = "<li class=\"breadcrumb breadcrumbX breadcrumbsEllipsis\"><a href=\"javascript:void(document.getElementById('breadcrumbs.list').className = 'breadcrumbs expanded');\" title=\"$1\">&hellip;</a> &gt;</li>"; //Replace the matched element for the correct class
			regexSearch4 = "<li> *(&gt;)? *([^&<]+) *(&gt;)? *</li>"; //Match plain text inside a bare <li> element
			regexReplace4 = "<li class=\"breadcrumb breadcrumbX\"> $1 $2 $3 </li>"; //Replace the matched text with an <li> element sporting the correct class
			// Must run before the single-element pass, or regexSearch2 would rewrite the
			// expansion-menu items as plain breadcrumbs. Its lookbehind needs the tag ending in
			// breadcrumbsExpansion, and regexSearch3 needs the breadcrumbs ids, so the span
			// removal comes after both.
			breadcrumbs = sequentialReplace(regexSearch1,regexReplace1,breadcrumbs); //Replace consecutive elements in ellipsis menu
			breadcrumbs = breadcrumbs.replaceAll(regexSearch2,regexReplace2); //Replace single element
			breadcrumbs = breadcrumbs.replaceAll(regexSearch3,regexReplace3); //Replace ellipsis
			breadcrumbs = breadcrumbs.replaceAll(regexSearch4,regexReplace4); //Replace text outside any formed elements
			breadcrumbs = breadcrumbs.replaceAll("<span[^>]*>",""); //Remove opening <span> elements
			breadcrumbs = breadcrumbs.replaceAll("</span>",""); //Remove closing </span> elements
			
			int count = 0;
			String lastString = "";
			String thisString = breadcrumbs;
			Layout layout = getLayout(req);
			// Numbers breadcrumbs in document order. Each pass renames the first remaining
			// "breadcrumbX" to "breadcrumb" plus the pass count. On passes 0, 1 and 2, when the
			// layout asks for it, the pass instead deletes the first remaining plain breadcrumb.
			// The count still advances on a deletion, so with removeDashboard set the first kept
			// item is breadcrumb1, not breadcrumb0. A pass that changes nothing stops the loop,
			// and any later items keep "breadcrumbX".
			while(!thisString.equals(lastString)){
				lastString = thisString;
				if((count==0&&layout!=null&&Boolean.TRUE.equals(layout.getRemoveDashboard()))
						||(count==1&&layout!=null&&Boolean.TRUE.equals(layout.getRemoveSpace()))
						||(count==2&&layout!=null&&Boolean.TRUE.equals(layout.getRemoveHome()))) //Look for a matching breadcrumb to be removed, as appropriate
					thisString = lastString.replaceFirst("<li class=\"breadcrumb breadcrumbX\">[^<]*<a[^>]*>[^<]*</a>[^<]*</li>","");
				else
					thisString = lastString.replaceFirst("breadcrumbX","breadcrumb"+count);
				++count;
			}
			// Wraps the items in the list whose id the ellipsis link expands, and collapses the
			// double spaces left by the rewrites.
			return "<ol class=\"breadcrumbs ellipsis\" id=\"breadcrumbs.list\">"+thisString.replaceAll("  "," ")+"</ol>";
		}
	}
}
