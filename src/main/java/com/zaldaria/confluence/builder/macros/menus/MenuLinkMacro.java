/*
 * Renders one HTML anchor, optionally with an icon, for use in menus. The link type, given as the
 * macro's first unnamed parameter, selects the target. execute resolves the space key and the
 * content entity and places both in the render context. It rewrites many named link types into
 * web-item lookups, then runs exactly one permission-gated branch, which sets the href, an
 * optional image and placeholder replacements for the body and tooltip. homepage and currentUrl
 * store their computed URLs as render-context params and read them back on later calls in the same
 * render. The finished anchor is returned as is, or, with item=true, passed to the parent class's
 * execute.
 */
package com.zaldaria.confluence.builder.macros.menus;

import bucket.user.UserAccessor;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.sortedpages.SortedPageManager;
import com.zaldaria.confluence.builder.theme.VelocityHelper;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.history.UserHistory;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.upgrade.BuildNumComparator;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * This macro generates a link for the menu macros
 */
public class MenuLinkMacro extends PermissionMacro {


   /**
    * Used only by the "information" branch, to compare the running build number string against a
    * fixed value.
    */
   private static final BuildNumComparator BUILD_NUM_COMP = new BuildNumComparator();
   
   /**
    * Render context key under which the current url is saved
    */
   private static final String CURRENT_URL = "zaldaria-builder.menulink.currentURL";
   
      /**
       * Render-context key under which homepage() stores its resolved URL, so that later home
       * links in the same render skip the settings and user-property lookups.
       */
      private static final String HOMEPAGE = "zaldaria-builder.menulink.homepage";

   /**
    * The web interface manager
    */
   private WebInterfaceManager webInterfaceManager;
   
   /**
    * Setter injection. getWebItemsForLocation dereferences this field directly, so it must be set
    * before any webui link, including the aliased types, is rendered.
    */
   public void setWebInterfaceManager( WebInterfaceManager webInterfaceManager ) {
      this.webInterfaceManager = webInterfaceManager;
   }
   
   /**
    * Used to get attachment counts
    */
   private AttachmentManager attachmentManager;

   /**
    * Only consulted by the spaceattachments and pageattachments branches, and only when the body
    * contains the %count% placeholder.
    */
   public void setAttachmentManager(AttachmentManager attachmentManager) {
      this.attachmentManager = attachmentManager;
   }
   
	/**
	 * Resolves static plugin resource URLs for the checkbox, star and menu icons written into the
	 * anchor.
	 */
	private WebResourceManager webResourceManager;
	
	public void setWebResourceManager(WebResourceManager webResourceManager) {
		this.webResourceManager = webResourceManager;
	}

   
   /**
    * Resolves the target of the "home" link. With a space key in the context, the space's display
    * URL wins. Otherwise the signed-in user's homepage property is read, then the global site
    * homepage, and keywords decide the form. "siteHomepage" defers to the site setting,
    * "dashboard" or no value gives the dashboard action, and "profile" gives the user's profile.
    * Any other value is treated as a space key, so "DOC" becomes contextPath + /display/DOC.
    */
   public String homepage( RenderContext renderContext ) {
      // A value stored by an earlier call in this render context short-circuits the whole lookup
      // below.
      String homepage = (String) getParam(HOMEPAGE, renderContext);
      if (homepage == null) {
         String spaceKey = this.spaceKey( renderContext );
         if (spaceKey != null) {
            homepage = contextPath() + "/display/" + spaceKey;
         } else {
            // Anonymous users skip the user property lookup. username stays null, so the "profile"
            // keyword can only produce a profile link for a signed-in user.
            User user = AuthenticatedUserThreadLocal.getUser();
            Settings settings = settingsManager.getGlobalSettings();
            String username = null;
            if (user != null) {
               homepage = ((UserAccessor)userAccessor).getPropertySet( user ).getString( "confluence.user.site.homepage" );
               username = user.getName(); 
            }
            // The user's own choice of "siteHomepage", or no choice at all, falls back to the
            // global setting, which is then run through the same keyword tests below.
            if (homepage == null || "siteHomepage".equalsIgnoreCase( homepage ) ) {
               homepage = settings.getSiteHomePage();
            }
            if (homepage == null || "dashboard".equalsIgnoreCase( homepage )) {
               homepage = contextPath() + "/dashboard.action";
            } else if ("profile".equalsIgnoreCase( homepage ) && username != null) {
               // Double URL-encoding is the same treatment the "profile" link type applies to the
               // username in its query string.
               username = GeneralUtil.doubleUrlEncode( username);
               homepage = contextPath() + "/users/viewuserprofile.action?username=" + username;
            } else {
               homepage =  contextPath() + "/display/" + homepage; 
            }
         }
         // Stored even when computed from a space key, so the result is fixed for the rest of this
         // render context.
         addParam( HOMEPAGE, homepage, renderContext );
      }
      return homepage;

   }

   /**
    * Produces contextPath plus the page URL of the render context's entity, but only for pages and
    * blog posts. Any other entity, or none, yields null, and the "pageView" link then renders as
    * plain text.
    */
   public String currentPageUrl( RenderContext renderContext ) {
      String result = null;
      ContentEntityObject entity = entity( renderContext );
      if( entity instanceof AbstractPage )
      {
         AbstractPage abstractPage = (AbstractPage) entity;
         String pageUrl = GeneralUtil.getPageUrl( abstractPage );
         result = contextPath() + pageUrl;
      }
      return result;
   }
   
   /**
    * Splits a query fragment at its first '='. "showChildren=false" yields "showChildren", "a=b=c"
    * yields "a", and a fragment with no '=' such as "flag" is its own name. currentUrl uses the
    * result as the merge key.
    */
   public String getParamName(String request) {
      int equalsIndex = request.indexOf("=");
      if (equalsIndex != -1) {
         return request.substring(0,equalsIndex);
      } else {
         return request;
      }
   }

   /**
    * Percent-encodes double quotes, single quotes and angle brackets, so a URL placed inside a
    * double-quoted HTML attribute cannot end the attribute or open a tag. '&' and all other
    * characters pass through unchanged.
    */
   private static String encodeUrlQuotes( String url ) {
      return url.replaceAll( "\"", "%22" ).replaceAll( "'", "%27" )
         .replaceAll( "<", "%3C" ).replaceAll( ">", "%3E" );
   }

   /**
    * Prepares a value for a single-quoted JavaScript string inside an HTML attribute: backslashes
    * are doubled, then single quotes get a backslash, then the whole is HTML-encoded. The order
    * matters. Doubling backslashes after escaping quotes would turn \' into \\', which ends the
    * string. Example: a'b becomes a\'b before encoding.
    */
   private static String escapeJsAttribute( String value ) {
      return GeneralUtil.htmlEncode( value.replaceAll( "\\\\", "\\\\\\\\" ).replaceAll( "'", "\\\\'" ) );
   }

   /**
    * @param renderContext the context
    * @param addRequest append this request to the current url. note that if the current
    * url already has a request parameter with the same name it will be replaced
    * @return the current URL*/
   public String currentUrl( RenderContext renderContext, String addRequest) {
      // The base URL is cached under CURRENT_URL, so the request is only read on the first call in
      // a render context. Every later call starts from that same base, whatever addRequest it
      // passes.
      String data = (String) renderContext.getParam( CURRENT_URL );
      if (data == null) {
         HttpServletRequest req = 
            ServletActionContext.getRequest();
         // The action context yields no request outside a webwork action, so the request stored in
         // the render context is the fallback.
         if ( req == null ) {
            req = (HttpServletRequest)renderContext.getParam(VelocityHelper.REQUEST);
         }
         if( req != null ) {
            // The security filter's saved original URL is preferred and gets the context path
            // prefixed. The value built from a null original URL is discarded by the rebuild just
            // below.
            String originalUrl = (String)req.getAttribute( "atlassian.core.seraph.original.url" );
            data = contextPath() + originalUrl;
            if (originalUrl == null) {
               String query = "";
                 if (req.getQueryString() != null) {
                   query = "?" + req.getQueryString();
                 }
               // Rebuilt from servlet path and query string. For example, servlet path
               // /display/DOC/Home with query a=1 gives contextPath + /display/DOC/Home?a=1.
               data = contextPath() + req.getServletPath() + query;
            }
         }   
      }
      // With no request from either source there is no URL. Callers then get a null href, and
      // their link renders as plain body text.
      if (data == null) {
         return null;
      } else {
         // The unmodified base is stored before merging, so the cached value never carries
         // parameters added by an earlier caller.
         renderContext.addParam( CURRENT_URL, data );
         if (addRequest != null && addRequest.length() > 0) {
            // qp is the index just past '?', so 0 means there is no query string and the additions
            // are simply appended after a new '?'.
            int qp = data.indexOf("?") + 1;
            if (qp > 0) {
               // Existing parameters go into an insertion-ordered map keyed by name. Duplicate
               // names in the base collapse to their last value, kept at the first one's position.
               LinkedHashMap query = new LinkedHashMap();
               String[] requests = data.substring(qp).split("&");
               for (int i = 0, is = requests.length; i < is; i ++) {
                  String request = requests[i];
                  query.put(getParamName(request), request);
               }
               String[] addRequests = addRequest.split("&");
               for (int i = 0, is = addRequests.length; i < is; i ++) {
                  String request = addRequests[i];
                  // Removing before putting moves a replaced parameter to the end instead of
                  // leaving it in its old slot. Base ?decorator=printable&a=1 plus
                  // decorator=normal gives ?a=1&decorator=normal.
                  query.remove(getParamName(request));
                  query.put(getParamName(request), request);
               }
               // Keeps everything up to and including '?', then rejoins the stored fragments with
               // '&'. Values are reused verbatim and never re-encoded.
               data = data.substring(0, qp);
               for (Iterator iterator = query.keySet().iterator(); iterator.hasNext();) {
                  String key = (String) iterator.next();
                  data = data + query.get(key);
                  if (iterator.hasNext()) {
                     data = data +"&";
                  }
               }
            } else {
               data = data + "?" + addRequest;
            }
         }
         // The quote encoding is applied on every return, while the cached base stays unencoded,
         // so repeated calls never encode twice.
         return encodeUrlQuotes( data );
      }
      
   }
   
   /**
    * Builds the context that web items are evaluated against: the current user, null when
    * anonymous, and the Velocity global helper. If the helper is missing from the render context,
    * the macro was not rendered inside a builder panel, and the webui link fails with a
    * MacroException instead of rendering.
    */
   public Map buildWebContext( RenderContext renderContext ) 
      throws MacroException 
   {
      User user = AuthenticatedUserThreadLocal.getUser();
      GlobalHelper helper = (GlobalHelper) renderContext.getParam(VelocityHelper.GLOBAL_HELPER );
      if (helper == null) {
         throw new MacroException("This menuitem may only be used within a builder panel");
      }
      return EasyMap.build(
            "user", user,
            "helper", helper 
            );
   }
   
   /**
    * Collects displayable web items in two passes. The first covers each section under the
    * location, addressed as location/sectionKey; the second covers items attached directly to the
    * location. execute takes the first item whose key matches, so a section item shadows a direct
    * item with the same key.
    */
   public List getWebItemsForLocation(String location, Map context) {
      List items = new ArrayList();
      if( webInterfaceManager.hasSectionsForLocation(location) ) {
         List sectionDescriptors = webInterfaceManager.getSections(location);
         if( sectionDescriptors != null ) {
            for( Iterator sectionDescriptorIterator = sectionDescriptors.iterator(); sectionDescriptorIterator.hasNext(); ) {
               WebSectionModuleDescriptor sectionDescriptor = (WebSectionModuleDescriptor) sectionDescriptorIterator.next();
               List si = webInterfaceManager.getDisplayableItems(location + "/" + sectionDescriptor.getKey(), context);
               if(si != null)
                  items.addAll(si);
            }
         }
      }
      List di = webInterfaceManager.getDisplayableItems(location, context);
      if( di != null ) {
         items.addAll( di );
      }
      return items;
   }

   /**
    * Renders the link. The first unnamed parameter picks the link type (default wikipage), and
    * space and page pick the target content. tooltip, rel, icon, size, imginside, noicon,
    * accesskey, target, class, layout and latch shape the anchor, and item=true hands the result
    * to the parent class. When a branch sets no href, only the body is returned. A missing
    * permission therefore hides the link but keeps its text.
    */
   public String execute( Map parameters, String body, RenderContext renderContext ) throws MacroException {

      // hideanon=true drops the link entirely for anonymous users, before any lookup or permission
      // check runs.
      if( "true".equalsIgnoreCase( (String) parameters.get( "hideanon" ) ) ) {
         if( AuthenticatedUserThreadLocal.getUser() == null ) {
            return "";
         }
      }

      // Normalised so that the indexOf, replaceAll and length calls further down never see null.
      if( body == null ) {
         body = "";
      }

      // Unnamed macro parameters arrive under positional keys, so "0" holds the link type.
      String linktype = (String) parameters.get( "0" );
      if( linktype == null ) {
         linktype = "wikipage";
      }
      
         // An explicit space parameter wins. Otherwise the space of the page being rendered is
         // used, and outside a page context the key stays null.
         String spaceKey = (String) parameters.get( "space" );

         if( spaceKey == null ) {
            if( renderContext instanceof PageContext ) {
               spaceKey = ( (PageContext) renderContext ).getSpaceKey();
            }
         }
         
         // The resolved key, possibly null, goes into the render context before any branch runs,
         // ahead of the spaceKey(renderContext) calls made later in this method.
         renderContext.addParam( SPACE_KEY, spaceKey );

         String pageTitle = (String) parameters.get( "page" );
         ContentEntityObject entity = null;

         // The page title is looked up in the resolved space. A title that matches no page leaves
         // entity null.
         if( pageTitle != null ) {
            entity = pageManager.getPage( spaceKey, pageTitle );
         }

         // A wikipage link needs an explicit, existing page. Without one, the body is returned
         // unlinked, which also guarantees a non-null entity in the wikipage branch at the bottom.
         if( entity == null && "wikipage".equalsIgnoreCase( linktype ) ) {
            return body;
         }

         // Every other type falls back to the content being rendered, so page-related links act on
         // the current page by default.
         if( entity == null ) {
            if( renderContext instanceof PageContext ) {
               entity = ( (PageContext) renderContext ).getEntity();
            }
         }

         // Stored for the parent class and for any later lookups in this render context. It may
         // still be null here for non-page contexts.
         renderContext.addParam( ENTITY, entity );
         // Placeholder-to-text map applied to body and tooltip once the branch has run. Branches
         // add entries such as %page%, %count%, %add% or %user%. Keys are used as regular
         // expressions, which works because none holds a regex metacharacter.
         HashMap replacements = new HashMap();
         if ( entity != null ) {
            replacements.put( "%ceoid%", entity.getIdAsString() );
            replacements.put( "%ceotitle%", entity.getTitle() );         
         }

         // Defaults to empty rather than null, so the replacement loop and the length checks when
         // writing the anchor need no null guard.
         String tooltip = (String) parameters.get( "tooltip" );
         if( tooltip == null ) {
            tooltip = "";
         }

         // Starts empty. Branches append tokens with a leading space, so the home link ends up
         // with rel " home".
         String rel = (String) parameters.get( "rel" );
         if( rel == null ) {
            rel = "";
         }
         
         String href = null;
         String img = null;
         // Set by branches whose targets are actions or toggles rather than content. It is merged
         // into rel as "nofollow" when the anchor is written.
         boolean nofollow = false;
         
         User user = AuthenticatedUserThreadLocal.getUser();

         //map special link types onto web items
         if( "pagewatcher".equalsIgnoreCase( linktype ) ) {
            // Each alias below rewrites linktype to webui and writes a location and key into the
            // caller's parameters map, which the webui branch reads later. The map is changed in
            // place, so it must be modifiable. Once linktype is webui, no later alias test can
            // match.
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.page" );
            parameters.put( "key", "pagewatcher" );
         }
         if( "newswatcher".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.news" );
            parameters.put( "key", "newswatcher" );
         }
         if( "pagefavourites".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.page" );
            parameters.put( "key", "pagefavourites" );
         }
         if( "newsfavourites".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.news" );
            parameters.put( "key", "newsfavourites" );
         }
         if( "emailpage".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.page.operations" );
            parameters.put( "key", "mail-page" );
         }
         if( "addgliffydiagram".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.space.actions" );
            parameters.put( "key", "gliffy_system_space_add_diagram_action" );
         }
         if( "admingliffy".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.admin/administration" );
            parameters.put( "key", "gliffyshowadminwebitem" );
         }
         if( "podcastpage".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.page" );
            parameters.put( "key", "podcast-episode-page-webui" );
         }
         if( "podcastnews".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.news" );
            parameters.put( "key", "podcast-episode-blogpost-webui" );
         }      
         // This alias, like the invite, bookmark, editinword and approvals aliases, leaves
         // nofollow false.
         if( "podcastchannels".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.space" );
            parameters.put( "key", "space-podcast-channel-webui" );
         }
         if( "customusermanagement".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.space" );
            parameters.put( "key", "space-custom-usermanagement" );
         }
         if( "editgridaddbook".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.space.action" );
            parameters.put( "key", "editgrid-space-add-book" );
         }
         if( "inviteothersadmin".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.space.admin/security" );
            parameters.put( "key", "admin.invitelink" );
         }
         if( "invitelistadmin".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.space.admin/security" );
            parameters.put( "key", "admin.invitelistlink" );
         }         
         if( "inviteothers".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.space.advanced/advanced" );
            parameters.put( "key", "advanced.invitelink" );
         }
         if( "invitelist".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.space.advanced/advanced" );
            parameters.put( "key", "advanced.invitelink" );
         }
         if( "invite".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.space.actions" );
            parameters.put( "key", "space.invitelink" );
         }
         if( "review".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.page" );
            parameters.put( "key", "review" );
         }
         if( "reviewreport".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.space" );
            parameters.put( "key", "space-markforreview-report" );
         }
         if( "reviewspaceconfig".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.space.admin/security" );
            parameters.put( "key", "configure-markforreview-space" );
         }
         if( "reviewglobalconfig".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            linktype = "webui";
            parameters.put( "location", "system.admin/security" );
            parameters.put( "key", "configure-markforreview-global" );
         }
         if( "space-socialbookmarks".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";         
            parameters.put( "location", "system.space" );
            parameters.put( "key", "space-socialbookmarks" );
         }
         if( "addbookmark".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.space.actions" );
            parameters.put( "key", "addbookmark" );
         }
         if( "editinword".equalsIgnoreCase( linktype ) ) {
            linktype = "webui";
            parameters.put( "location", "system.page" );
            parameters.put( "key", "editinworditem2" );
         }
         if( "config-approvals".equalsIgnoreCase( linktype ) ) {
        	 linktype = "webui";
        	 parameters.put( "location", "system.admin" );
             parameters.put( "key", "approvalsWorkflowConfig" );
         }
         if( "manage-approvals".equalsIgnoreCase( linktype ) ) {
        	 linktype = "webui";
        	 parameters.put( "location", "system.space.admin" );
             parameters.put( "key", "editspaceapprovals" );
         }
         if( "space-approvals".equalsIgnoreCase( linktype ) ) {
        	 linktype = "webui";
        	 parameters.put( "location", "system.space" );
        	 parameters.put( "key", "space-approvals" );
         }
         if( "page-approvals".equalsIgnoreCase( linktype ) ) {
        	 linktype = "webui";
        	 parameters.put( "location", "system.page" );
        	 parameters.put( "key", "page-approvals" );
         }
         if( "released-approvals".equalsIgnoreCase( linktype ) ) {
        	 linktype = "webui";
        	 parameters.put( "location", "system.page" );
        	 parameters.put( "key", "released" );
         }
         // From here the tests form one else-if chain: exactly one branch runs, and an unknown
         // type reaches the MacroException at the end.
         if( "dashboard".equalsIgnoreCase( linktype ) ) {
            if( canUseConfluence( renderContext ) ) {
               // The dashboard link only needs permission to use the site, so it needs neither a
               // space nor an entity.
               href = contextPath() + "/dashboard.action";
            }
         } else if( "pageView".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            href = currentPageUrl( renderContext );
         } else if( "normalView".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // Adds decorator=normal to the current URL, replacing any decorator already in its
            // query.
            href = currentUrl( renderContext, "decorator=normal" );
         } else if( "use-layout".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // Builds the parameters merged into the current URL. With layoutId=3 and latch=true
            // the added query is decorator=normal&layoutId=3&latch=true, and any existing
            // parameter of the same name is replaced.
            String queryString = "decorator=normal";
            String layoutId = (String) parameters.get( "layoutId" );
            if (layoutId != null) {
               queryString = queryString + "&layoutId=" + layoutId;
            }
            String latch = (String) parameters.get( "latch" );
            if (latch != null) {
               queryString = queryString + "&latch=" + latch;
            }

            href = currentUrl( renderContext, queryString);
         } else if( "printableView".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            href = currentUrl( renderContext, "decorator=printable" );
         } else if( "exportPDF".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // PDF export is offered for pages, and for blog posts only when the build number
            // string equals "411". Export permission and a non-null page id are also required.
            String buildNo = GeneralUtil.getBuildNumber();
            if( ( entity instanceof Page || (entity instanceof BlogPost && "411".equalsIgnoreCase( buildNo ) )  ) && hasExportPermission( renderContext ) && pageId( renderContext ) != null ) {
               href = contextPath() + "/pages/doexportpage.action?pageId=" + pageId( renderContext ) + "&type=TYPE_PDF";
            }
         } else if( "exportWord".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            String buildNo = GeneralUtil.getBuildNumber();
            // Same gate as the PDF branch, pointing at the Word export servlet instead.
            if( ( entity instanceof Page || (entity instanceof BlogPost && "411".equalsIgnoreCase( buildNo ) )  ) && hasExportPermission( renderContext ) && pageId( renderContext ) != null ) {
               href = contextPath() + "/exportword?pageId=" + pageId( renderContext );
            }
         } else if( "exportMail".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // The mail id comes from the decorated SiteMesh page's page.mailId property. With no
            // such page in the render context, no link is produced.
            com.opensymphony.module.sitemesh.parser.AbstractPage sitemeshPage = (com.opensymphony.module.sitemesh.parser.AbstractPage)renderContext.getParam( VelocityHelper.SITEMESH_PAGE );
            if ( sitemeshPage != null ) {
               String mailId = sitemeshPage.getProperty( "page.mailId" ); 
               String parent = (String) parameters.get( "parent" );
               ContentEntityObject parentEntity = null;
               // Falls back to the space from the inherited helper when neither the parameter nor
               // the page context gave one.
               if (spaceKey == null) {
                  spaceKey = spaceKey( renderContext );
               }
               // Parent resolution: an explicit parent title is looked up in the space. With none,
               // the space's home page is used. If the key names no space, the global site
               // homepage title is looked up instead.
               if (parent == null) {
                  Space space = this.spaceManager.getSpace( spaceKey );
                  if (space == null) {
                     Settings globalSettings = this.settingsManager.getGlobalSettings();
                     parent = globalSettings.getSiteHomePage();
                     parentEntity = this.pageManager.getPage( spaceKey, parent );
                  } else {
                     parentEntity = space.getHomePage();
                  }
               } else {
                  parentEntity = this.pageManager.getPage( spaceKey, parent );
               }
               // All three are needed: a parent to file under, a mail to export and permission to
               // create pages.
               if (parentEntity != null && mailId != null 
                     && canCreatePage(renderContext)) {
                  href = contextPath() + "/plugins/builder/exportmailtopage.action?mailId=" 
                              + mailId + "&spaceKey=" + spaceKey + "&parentId=" 
                              + parentEntity.getId() + "&decorator=main";
               }

            }           
         } else if( "information".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            String buildNo = GeneralUtil.getBuildNumber();
            // Anonymous users need create-page permission, while signed-in users pass outright.
            // The entity must be a Page, or a BlogPost when the build number compares greater than
            // "411". Because && binds tighter than ||, the BlogPost test and the build comparison
            // form one group.
            if( ( ((user == null) && canCreatePage(renderContext) ) || user != null ) && ( ( entity instanceof Page ) || (entity instanceof BlogPost) &&  BUILD_NUM_COMP.compare( buildNo, "411" ) > 0 ) ) {
               if( entity instanceof Page )
               {
                  replacements.put( "%page%", "page" );
                  replacements.put( "%Page%", "Page" );
               }
               else if( entity instanceof BlogPost )
               {
                  replacements.put( "%page%", "news" );
                  replacements.put( "%Page%", "News" );                  
               }
               // From build 1100 on the info action is viewinfo, and older builds use pageinfo.
               if( atLeastBuild( 1100 ) )
               {
                  href = contextPath() + "/pages/viewinfo.action?pageId=" + entity.getId();
               }
               else
               {
                  href = contextPath() + "/pages/pageinfo.action?pageId=" + entity.getId();               
               }
            }
         } else if( "home".equalsIgnoreCase( linktype ) ) {
            // Needs permission to use the site. Inside a space the space must also be viewable,
            // and outside any space no space check applies.
            if( canUseConfluence( renderContext ) ) {
               if( spaceKey( renderContext ) == null || canViewSpace( renderContext ) ) {
                  href = homepage( renderContext );
                  rel += " home";
               }
            }
         } else if( "news".equalsIgnoreCase( linktype ) ) {
            // The news, recent, index and map links all need a space key, site use permission and
            // view permission on the space.
            if( spaceKey != null ) {
               if( canUseConfluence( renderContext ) ) {
                  if( canViewSpace( renderContext ) ) {
                     href = contextPath() + "/pages/viewrecentblogposts.action?key=" + spaceKey;
                  }
               }
            }
         } else if( "recent".equalsIgnoreCase( linktype ) ) {
            if( spaceKey != null ) {
               if( canUseConfluence( renderContext ) ) {
                  if( canViewSpace( renderContext ) ) {
                     href = contextPath() + "/pages/recentlyupdated.action?key=" + spaceKey;
                  }
               }
            }
         } else if( "RSS".equalsIgnoreCase( linktype ) ) {
            href = contextPath() + "/dashboard/configurerssfeed.action";
         } else if( "index".equalsIgnoreCase( linktype ) ) {
            if( spaceKey != null ) {
               if( canUseConfluence( renderContext ) ) {
                  if( canViewSpace( renderContext ) ) {
                     href = contextPath() + "/pages/listpages-alphaview.action?key=" + spaceKey;
                     rel += " index";
                  }
               }
            }
         } else if( "map".equalsIgnoreCase( linktype ) ) {
            if( spaceKey != null ) {
               if( canUseConfluence( renderContext ) ) {
                  if( canViewSpace( renderContext ) ) {
                     // Only in a page context with a page id is openId appended, so the tree view
                     // opens at the current page.
                     String openId = "";
                     if( renderContext instanceof PageContext ) {
                        if( pageId( renderContext ) != null ) {
                           openId = "&openId=" + pageId( renderContext );
                        }
                     }
                     href = contextPath() + "/pages/listpages-dirview.action?key=" + spaceKey + openId;
                  }
               }
            }
         } else if( "labels".equalsIgnoreCase( linktype ) ) {
            // With no space key, the site-wide label heatmap is linked. With one, the heatmap is
            // scoped to that space.
            if( canUseConfluence( renderContext ) ) {
               //Either there's no space key supplied or we can see the space
               if( spaceKey == null || canViewSpace( renderContext ) ) {
                  if( spaceKey == null) {
                     href = contextPath() + "/labels/listlabels-heatmap.action";               
                  } else {
                     href = contextPath() + "/labels/listlabels-heatmap.action?key=" + spaceKey;
                  }
               }
            }
         } else if( "spaceattachments".equalsIgnoreCase( linktype ) ) {
            if(spaceKey != null ) {
               if( canUseConfluence( renderContext ) ) {
                  if( canViewSpace( renderContext ) ) {
                     nofollow = true;
                     // The attachment lookup only happens when the body actually shows %count%.
                     // The count is of the attachments of the entity resolved above.
                     if( body.indexOf("%count%") >= 0) {
                        List attachments = attachmentManager.getAttachments(entity);
                        String attachmentCount = "";
                        if( attachments != null) {
                           attachmentCount = String.valueOf( attachments.size() );
                        }
                        replacements.put("%count%", attachmentCount);
                     }
                     href = contextPath() + "/spaces/listattachmentsforspace.action?key=" + spaceKey;
                  }
               }
            }
         } else if( "signup".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // Shown only to anonymous users, and only when public signup is not denied.
            if( user == null ) {
               if( !isDenyPublicSignup( renderContext ) ) {
                  href = contextPath() + "/signup.action";
               }
            }
         } else if( "history".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // The history link only appears when the session holds a user history. The popup
            // height grows with it: 4 entries give 100 + 25 * 4 = 200 pixels.
            UserHistory userHistory = (UserHistory)getFromSession( "confluence.user.history" );
            if (userHistory != null) {
               long windowHeight = 100 + 25 * userHistory.getContent().size();
               
                  href = "javascript:var wnd=window.open('" + contextPath() + "/users/viewuserhistory.action','user_history', 'width=620, height=" + windowHeight + ", resizable');";
            }
         } else if( "logout".equalsIgnoreCase( linktype ) ) {
            if( user != null ) {
               // The logout URL configured in the Seraph security config, or /logout.action by
               // default, is prefixed with the context path, so it is treated as context-relative.
               SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
               String logoutURL = securityConfig.getLogoutURL();
               if (logoutURL == null)
               {
                  logoutURL = "/logout.action";
               }
           
            
               nofollow = true;
               href = contextPath() + logoutURL;
            }
         } else if( "login".equalsIgnoreCase( linktype ) ) {
            if( user == null ) {
               HttpServletRequest req = 
                  ServletActionContext.getRequest();
               // With no request, or no saved original URL, currentPage stays empty and login
               // returns to the default destination.
               String currentPage = "";
                 if (req != null) {
                   currentPage = (String)req.getAttribute( "atlassian.core.seraph.original.url" );
                     // The original URL becomes os_destination unless it is itself a login,
                     // logout, signup or password or username recovery page, so signing in cannot
                     // land on one of these. /display/DOC/Home gives
                     // ?os_destination=%2Fdisplay%2FDOC%2FHome.
                     if (currentPage != null 
                     && currentPage.indexOf("/logout.action") <= -1
                     && currentPage.indexOf("/login.action") <= -1
                     && currentPage.indexOf("/signup.action") <= -1
                     && currentPage.indexOf("/forgotuserpassword.action") <= -1
                     && currentPage.indexOf("/forgotusername.action") <= -1) {
                       currentPage = "?os_destination=" + GeneralUtil.urlEncode(currentPage);
                     } else {
                       currentPage = "";
                     }
                 }
               SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
               String loginURL = securityConfig.getLinkLoginURL();
                 // A relative login URL gets the context path. For an absolute one, everything up
                 // to and including the last '/' is kept, and only the final segment is
                 // URL-encoded.
                 if (!loginURL.startsWith("http")) {
                     loginURL = contextPath() + loginURL;
                 } else {
                     int lastSlash = loginURL.lastIndexOf("/") + 1;
                     String path = loginURL.substring(0, lastSlash);
                     String file = loginURL.substring(lastSlash);
                     loginURL = path + GeneralUtil.urlEncode(file);
                 }
               nofollow = true;
               href = loginURL + currentPage;
            }
         } else if( "profile".equalsIgnoreCase( linktype ) ) {
            if( user != null ) {
               // The full name fills %user% in the body and tooltip, falling back to the login
               // name.
               String fullname = user.getFullName();
               if( fullname == null ) {
                  fullname = user.getName();
               }
               replacements.put( "%user%", fullname );
               String username = GeneralUtil.doubleUrlEncode( user.getName() );
               href = contextPath() + "/users/viewuserprofile.action?username=" + username;
            }
         } else if( "mail".equalsIgnoreCase( linktype ) ) {
            // Space view permission and configured mail accounts are both required, and the key
            // comes from the inherited helper.
            if( canViewSpace( renderContext ) ) {
               if( hasMailAccounts( renderContext ) ) {
                  href = contextPath() + "/spaces/viewmailarchive.action?key=" + spaceKey( renderContext );
               }
            }
         } else if( "children".equalsIgnoreCase( linktype ) ) {
            // Children toggle, for pages only. It appears when the page has children or
            // force=true. The current state is read from the session, then from the user's stored
            // preference, and defaults to showing. The link flips that state.
            if( entity instanceof Page ) {
               nofollow = true;
               Page page = (Page) entity;
               List children = page.getChildren();
               boolean force = "true".equalsIgnoreCase( (String) parameters.get( "force" ) );
               if( force || children.size() > 0 ) {
                  Boolean childrenShowing = (Boolean) getFromSession( "confluence.show.children" ); 
                  if( childrenShowing == null ) {
                     if( user != null ) {
                        childrenShowing = ((UserAccessor)this.userAccessor).getPropertySet( user ).getBoolean( "confluence.user.runtime.show-children" );
                     }
                     if( childrenShowing == null ) {
                        // if no information we use true
                        childrenShowing = Boolean.TRUE;
                     }
                  }
                  // %count% becomes the number of child pages, for example "3".
                  String childrenCount = "";
                  if( children != null) {
                     childrenCount = String.valueOf( children.size() );
                  }
                  replacements.put("%count%", childrenCount);
                  // While children are shown, the ticked checkbox appears and the link adds
                  // showChildren=false to the current URL. Otherwise the unticked box appears and
                  // the link adds showChildren=true.
                  if( childrenShowing == Boolean.TRUE ) {
                     img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-1.gif");
                     href = currentUrl( renderContext, "showChildren=false");    
                  } else {
                     img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-0.gif");
                     href = currentUrl( renderContext, "showChildren=true");                  
                  }
               }
            }
         } else if( "comments".equalsIgnoreCase( linktype ) ) {
            // Same toggle as children, for comments. It applies to pages and blog posts, with the
            // comments state kept in the session or the user's properties.
            if( entity instanceof AbstractPage ) {
               nofollow = true;
               List comments = ( (AbstractPage) entity ).getComments();
               boolean force = "true".equalsIgnoreCase( (String) parameters.get( "force" ) );
               if( force || comments.size() > 0 ) {
                  Boolean commentsShowing = (Boolean) getFromSession( "confluence.show.comments" );
                  if( commentsShowing == null ) {
                     if( user != null ) {
                        commentsShowing = ((UserAccessor)this.userAccessor).getPropertySet( user ).getBoolean( "confluence.user.runtime.show-comments" );
                     }
                     if( commentsShowing == null ) {
                        // if no information we use true
                        commentsShowing = Boolean.TRUE; 
                     }
                  }
                  String commentsCount = "";
                  if( comments != null) {
                     commentsCount = String.valueOf( comments.size() );
                  }
                  replacements.put("%count%", commentsCount);
                  if( commentsShowing == Boolean.TRUE ) {
                     img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-1.gif");
                        href = currentUrl( renderContext, "showComments=false");
                  } else {
                     img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-0.gif");
                        href = currentUrl( renderContext, "showComments=true");
                  }
               }
            }
         } else if( "newpage".equalsIgnoreCase( linktype ) ) {
            if( canCreatePage( renderContext ) ) {
               if( spaceKey( renderContext ) != null ) {
                  nofollow = true;
                  // fromPageId is only added for a page or blog post with an id, so a new page
                  // created from here can refer back to it.
                  String fromPageId = "";
                  if( entity instanceof AbstractPage) {
                     if( pageId( renderContext ) != null ) {
                        fromPageId = "&fromPageId=" + pageId( renderContext );
                     }
                  }
                  href = contextPath() + "/pages/createpage.action?spaceKey=" + spaceKey( renderContext ) 
                  + fromPageId;
                  
               }
            }
         } else if( "newnews".equalsIgnoreCase( linktype ) ) {
            // Blog post creation needs its own permission and a space key, and takes no source
            // page.
            if( canCreateBlogPost( renderContext ) ) {
               if( spaceKey( renderContext ) != null ) {
                  nofollow = true;
                  href = contextPath() + "/pages/createblogpost.action?spaceKey=" + spaceKey( renderContext );
                  
               }
            }

         } else if( "newspace".equalsIgnoreCase( linktype ) ) {
            if( canCreateSpace( renderContext ) ) {
               nofollow = true;
               href = contextPath() + "/spaces/createspace-start.action";
            }
         } else if( "newcomment".equalsIgnoreCase( linktype ) ) {
            // Needs comment permission and a page or blog post. The #addcomment anchor travels
            // inside the last added parameter, so it stays at the end of the merged query.
            if( canCreateComment( renderContext ) ) {
               nofollow = true;
               if( entity instanceof Page
                     || entity instanceof BlogPost ) {
                  href = currentUrl( renderContext, "showComments=true&showCommentArea=true#addcomment");
               }
            }
         } else if( "edit".equalsIgnoreCase( linktype ) ) {
            // The edit action depends on the entity type, and %page% becomes "page" or "news" to
            // match. Other entity types get no link even when permission is granted.
            nofollow = true;
            if( canEditPage( renderContext ) ) {
               if( entity instanceof Page ) {
                  replacements.put( "%page%", "page" );
                  replacements.put( "%Page%", "Page" );
                  href = contextPath() + "/pages/editpage.action?pageId=" + entity.getId();
               }
               if( entity instanceof BlogPost ) {
                  replacements.put( "%page%", "news" );
                  replacements.put( "%Page%", "News" );               
                  href = contextPath() + "/pages/editblogpost.action?pageId=" + entity.getId();
               }
            }
         } else if( "remove".equalsIgnoreCase( linktype ) ) {
            // Mirrors edit, with the remove permission check and the remove actions.
            nofollow = true;
            if( canRemovePage(renderContext)) {
               if( entity instanceof Page ) {
                  replacements.put( "%page%", "page" );
                  replacements.put( "%Page%", "Page" );
                  href = contextPath() + "/pages/removepage.action?pageId=" + entity.getId();
               }
               if( entity instanceof BlogPost ) {
                  replacements.put( "%page%", "news" );
                  replacements.put( "%Page%", "News" );                  
                  href = contextPath() + "/pages/removeblogpost.action?pageId=" + entity.getId();
               }               
            }
         } else if( "copy".equalsIgnoreCase( linktype ) ) {
            // Copying is gated by edit permission, applies to pages only and carries the target
            // space key.
            nofollow = true;
            if( canEditPage( renderContext ) ) {
               if( entity instanceof Page ) {
                  href = contextPath() + "/pages/copypage.action?idOfPageToCopy=" + entity.getId() + "&spaceKey=" + spaceKey;
               }
            }
         } else if( "pageattachments".equalsIgnoreCase( linktype ) ) {
            // The attachment count is only computed when the body shows %count%. The link exists
            // only for pages and blog posts.
            if( canAttachFile(renderContext) ) {
               if( body.indexOf("%count%") >= 0) {
                  List attachments = attachmentManager.getAttachments(entity);
                  String attachmentCount = "";
                  if( attachments != null) {
                     attachmentCount = String.valueOf( attachments.size() );
                  }
                  replacements.put("%count%", attachmentCount);
               }
               if( entity instanceof Page ) {
                  nofollow = true;
                  href = contextPath() + "/pages/viewpageattachments.action?pageId=" + entity.getId();
               }
               
               if( entity instanceof BlogPost ) {
                  nofollow = true;
                  // Blog posts use the shared attachments action from build 1100, and older builds
                  // have a separate blog post action.
                  if( atLeastBuild( 1100 ) ) {
                     href = contextPath() + "/pages/viewpageattachments.action?pageId=" + entity.getId();
                  }
                  else {
                     href = contextPath() + "/pages/viewblogpostattachments.action?pageId=" + entity.getId();
                  }
               }
            }
         } else if( "spacetemplates".equalsIgnoreCase( linktype ) ) {
            // Needs site or space admin rights and a space key. Without a space there is no
            // template link.
            if( isAdmin( renderContext ) || isSpaceAdmin( renderContext ) ) {
               nofollow = true;
               if( spaceKey != null) {
                  href = contextPath() + "/pages/templates/listpagetemplates.action?key=" + spaceKey;
               }
            }
         } else if( "globaltemplates".equalsIgnoreCase( linktype ) ) {
            // Global templates are for site admins only.
            nofollow = true;
            if( isAdmin( renderContext ) ) {
               href = contextPath() + "/pages/templates/listpagetemplates.action";
            }
         } else if( "colourscheme".equalsIgnoreCase( linktype ) ) {
            // Space admins only get the look-and-feel link when the space's layout is not locked,
            // and site admins always do. Without a space key, only site admins get the global
            // look-and-feel page.
            if( isAdmin( renderContext ) || (isSpaceAdmin( renderContext ) && !LayoutManager.getLayoutManager().getSpaceLayoutLock(spaceKey) )) {
               if( spaceKey( renderContext ) != null ) {
                  href = contextPath() + "/spaces/lookandfeel.action?key=" + spaceKey( renderContext );
               } else {
                  if( isAdmin( renderContext ) ) {
                     href = contextPath() + "/admin/lookandfeel.action";
                  }
               }
            }
         } else if( "confguretheme".equalsIgnoreCase( linktype )
               || "configuretheme".equalsIgnoreCase( linktype ) 
               || "chooselayout".equalsIgnoreCase( linktype ) ) {
            // Covers the theme configuration types, including the "confguretheme" spelling, with
            // the same permission rule as colourscheme.
            if( isAdmin( renderContext ) || (isSpaceAdmin( renderContext ) && !LayoutManager.getLayoutManager().getSpaceLayoutLock(spaceKey)) ) {
               nofollow = true;
               // The loopback URL is made context-relative before encoding. With context /wiki,
               // /wiki/display/DOC/Home becomes loopbackURL=%2Fdisplay%2FDOC%2FHome.
               String currentURL = currentUrl( renderContext, null );
               if (contextPath() != null && currentURL != null) {
                  currentURL = currentURL.replaceAll( "^" + contextPath(), "");
               }
               if( spaceKey != null ) {
                  href = contextPath() 
                     + "/builder/configuretheme.action?key=" 
                     + spaceKey + "&loopbackURL=" + GeneralUtil.urlEncode( currentURL );
               } else {
                  if( isAdmin( renderContext ) ) {
                     href = contextPath() 
                        + "/admin/builder/configuretheme.action?loopbackURL=" 
                        + GeneralUtil.urlEncode( currentURL );
                  }
               }
            }
            
         } else if( "managelayouts".equalsIgnoreCase( linktype ) ) {
            // Space admins manage layouts for their space, and site admins for the whole site when
            // no space key is present.
            if( isAdmin( renderContext ) || isSpaceAdmin( renderContext ) ) {
	            if( spaceKey != null ) {
                    nofollow = true;
	               href = contextPath() + "/builder/manage-layouts.action?key=" + spaceKey ;
	            } else {
	               if( isAdmin( renderContext ) ) {
                      nofollow = true;
	                  href = contextPath() + "/builder/manage-layouts.action";
	               }
	            }            				
            }
         } else if ("themeadmin".equalsIgnoreCase( linktype ) ) {
            if (isAdmin( renderContext ) ) {
               nofollow = true;
               href = contextPath() + "/admin/builder/themeadmin.action";
         }  } else if( "advanced".equalsIgnoreCase( linktype ) ) {
            // Only a space key is required here, with no permission check in this branch.
            if( spaceKey != null ) {
               nofollow = true;
               href = contextPath() + "/spaces/viewspacesummary.action?key=" + spaceKey;
            }              
         } else if( "spaceadmin".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            if( isAdmin( renderContext ) || isSpaceAdmin( renderContext ) ) {
               if( spaceKey != null ) {
                  href = contextPath() + "/spaces/spaceadmin.action?key=" + spaceKey;                  
               }
            }            
         } else if( "siteadmin".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            if( isAdmin( renderContext ) ) {
               href = contextPath() + "/admin/console.action";
            }
         } else if( "favourite".equalsIgnoreCase( linktype ) 
               || "favouritespace".equalsIgnoreCase( linktype ) ) {
            // favouritespace swaps the entity for its space's description object, so the favourite
            // label is checked on the space instead of the page.
            if( "favouritespace".equalsIgnoreCase( linktype ) && entity instanceof SpaceContentEntityObject) {
               Space sp = ((SpaceContentEntityObject)entity).getSpace();
               if(sp != null) {
                  entity = sp.getDescription();
               }
            }
            nofollow = true;
            // The entity counts as a favourite when its labels contain the user's personal
            // "favourite" label. A label that does not exist yet means "not a favourite".
            if( user != null && entity != null && labelManager != null ) {
               List labels = entity.getLabels();
               Label label = labelManager.getLabel( new Label( "favourite", Namespace.PERSONAL, user.getName() ) );
               // Favourites get the yellow star and a remove action, and others get the grey star
               // and an add action. In both cases the action path is first checked with the
               // permission dispatcher, and no link is made if it is refused.
               if ( labels != null && label != null && labels.indexOf(label) > -1) {
                  replacements.put( "%add%", "remove" );
                  replacements.put( "%Add%", "Remove" );
                  img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/star_yellow.png");
                  if( entity instanceof SpaceDescription ) {
                     if( permissionCheckDispatcher.isPermitted( "/plugins/builder/removespacefromfavourites.action?key=" + spaceKey( renderContext ))) {
                        replacements.put( "%page%", "space" );
                        replacements.put( "%Page%", "Space" );
                        href = contextPath() + "/plugins/builder/removespacefromfavourites.action?key=" + spaceKey( renderContext ) 
                           + "&loopbackURL=" + GeneralUtil.urlEncode( currentUrl( renderContext, null ) );
                     }
                  } else {
                     if( entity instanceof AbstractPage ) {
                        if( permissionCheckDispatcher.isPermitted( "/labels/removefavourite.action?entityId="+ pageId( renderContext ))) {
                          replacements.put( "%page%", "page" );
                           replacements.put( "%Page%", "Page" );
                           href = contextPath() + "/labels/removefavourite.action?entityId=" 
                              + pageId( renderContext );
                        }
                     }
                  }
               } else {
                  replacements.put( "%add%", "add" );
                  replacements.put( "%Add%", "Add" );
                  img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/star_grey.png");
                  if( entity instanceof SpaceDescription ) {
                     if( permissionCheckDispatcher.isPermitted( "/plugins/builder/addspacetofavourites.action?key=" + spaceKey( renderContext ))) {
                        replacements.put( "%page%", "space" );
                        replacements.put( "%Page%", "Space" );
                        href = contextPath() + "/plugins/builder/addspacetofavourites.action?key=" + spaceKey( renderContext ) 
                           + "&loopbackURL=" + GeneralUtil.urlEncode( currentUrl( renderContext, null ) );
                     }
                  } else {
                     if( entity instanceof AbstractPage ) {
                        if( permissionCheckDispatcher.isPermitted( "/labels/addfavourite.action?entityId=" + pageId( renderContext ))) {
                           replacements.put( "%page%", "page" );
                           replacements.put( "%Page%", "Page" );
                           href = contextPath() + "/labels/addfavourite.action?entityId=" 
                              + pageId( renderContext );
                           
                        }
                     }
                  }
               }  
            }
         } else if( "watch".equalsIgnoreCase( linktype )
               || "watchspace".equalsIgnoreCase( linktype )
               || "watchpage".equalsIgnoreCase( linktype ) ) {
            // Watching needs a signed-in user, a space and configured mail servers.
            Space space = space( renderContext );
            
            if( user != null && space != null 
                  && hasMailServers( renderContext )) {
               // The space-level watch applies when the entity is the space itself or the type is
               // watchspace. watchpage always skips it.
               if( ( entity instanceof SpaceDescription 
                     || "watchspace".equalsIgnoreCase( linktype ) )
                     && !"watchpage".equalsIgnoreCase( linktype ) ) {
                  replacements.put( "%page%", "space" );
                  replacements.put( "%Page%", "Space" );
                  // This URL is built from the request without the context path, unlike
                  // currentUrl(), so the loopback URL given to the space notification actions is
                  // context-relative.
                  String currentUrl = null;
                  HttpServletRequest req = 
                     ServletActionContext.getRequest();
                  if ( req == null ) {
                     req = (HttpServletRequest)renderContext.getParam(VelocityHelper.REQUEST);
                  }
                  if( req != null ) {
                     currentUrl = (String)req.getAttribute( "atlassian.core.seraph.original.url" );
                   if (currentUrl == null) {
                       String query = "";
                       if (req.getQueryString() != null) {
                         query = "?" + req.getQueryString();
                        }
                     currentUrl = req.getServletPath() + query;
                   }
                   currentUrl = encodeUrlQuotes( currentUrl );
                  }
                  // An existing space notification for the user means the link offers to stop
                  // watching. Otherwise it offers to start. Each action path is checked with the
                  // permission dispatcher first.
                  if( notificationManager.getNotificationByUserAndSpace( user, space.getKey() ) != null) {
                     if( permissionCheckDispatcher.isPermitted( "/plugins/builder/removespacenotification.action?key=" + space.getKey())) {
                        replacements.put( "%add%", "remove" );
                        replacements.put( "%Add%", "Remove" );
                        replacements.put( "%watch%", "unwatch" );
                        replacements.put( "%Watch%", "Unwatch" );
                           replacements.put( "%watching%", "watching" );
                           replacements.put( "%Watching%", "Watching" );
                        img = contextPath() + "/images/icons/watch_cancel_16.gif";
                        nofollow = true;
                        href = contextPath() + "/plugins/builder/removespacenotification.action?key=" + space.getKey()
                           + "&loopbackURL=" + GeneralUtil.urlEncode( currentUrl );                                            
                     }
                  } else {
                     if( permissionCheckDispatcher.isPermitted( "/plugins/builder/addspacenotification.action?key=" + space.getKey())) {
                        replacements.put( "%add%", "add" );
                        replacements.put( "%Add%", "Add" );
                        replacements.put( "%watch%", "watch" );
                        replacements.put( "%Watch%", "Watch" );
                           replacements.put( "%watching%", "watch" );
                           replacements.put( "%Watching%", "Watch" );                     
                        img = contextPath() + "/images/icons/watch_16.gif";
                        nofollow = true;
                        href = contextPath() + "/plugins/builder/addspacenotification.action?key=" + space.getKey()
                           + "&loopbackURL=" + GeneralUtil.urlEncode( currentUrl );
                     }
                  }
               } else if( entity instanceof AbstractPage ) {
                  // the whole space is already watched: offer to stop watching the space
                  if( notificationManager.getNotificationByUserAndSpace( user, space.getKey() ) != null
                           && !( "watchpage".equalsIgnoreCase( linktype ) ) ) {
                     // Only plain watch on a page reaches this space-level removal; watchpage
                     // always falls through to the page's own notification.
                     replacements.put( "%add%", "remove" );
                     replacements.put( "%Add%", "Remove" );
                     replacements.put( "%watch%", "unwatch" );
                     replacements.put( "%Watch%", "Unwatch" );
                        replacements.put( "%watching%", "watching" );
                        replacements.put( "%Watching%", "Watching" );                  
                     replacements.put( "%page%", "space" );
                     replacements.put( "%Page%", "Space" );
                     img = contextPath() + "/images/icons/watch_cancel_16.gif";
                     nofollow = true;
                     href = contextPath() + "/plugins/builder/removespacenotification.action?key=" + space.getKey() 
                        + "&loopbackURL=" + GeneralUtil.urlEncode( currentUrl( renderContext, null ) );                                             
                  } else {
                     // Any non-Page content here is treated as news for the wording.
                     if( entity instanceof Page ) {
                        replacements.put( "%page%", "page" );
                        replacements.put( "%Page%", "Page" );                  
                     } else {
                        replacements.put( "%page%", "news" );
                        replacements.put( "%Page%", "News" );
                     }
                     // Same add and remove logic as for spaces, keyed on the user's notification
                     // for this page, and with no loopback URL.
                     if( notificationManager.getNotificationByUserAndPage(user, (AbstractPage) entity) != null  ) {
                        if( permissionCheckDispatcher.isPermitted( "/pages/removepagenotification.action?pageId="+entity.getId() )) {
                           replacements.put( "%add%", "remove" );
                           replacements.put( "%Add%", "Remove" );
                           replacements.put( "%watch%", "unwatch" );
                           replacements.put( "%Watch%", "Unwatch" );
                              replacements.put( "%watching%", "watching" );
                              replacements.put( "%Watching%", "Watching" );                                                                 
                           img = contextPath() + "/images/icons/watch_cancel_16.gif";
                           nofollow = true;
                           href = contextPath() + "/pages/removepagenotification.action?pageId=" + entity.getId();                                                                      
                        }
                     } else {
                        if( permissionCheckDispatcher.isPermitted( "/pages/addpagenotification.action?pageId="+entity.getId() )) {
                           replacements.put( "%add%", "add" );
                           replacements.put( "%Add%", "Add" );
                           replacements.put( "%watch%", "watch" );
                           replacements.put( "%Watch%", "Watch" );
                              replacements.put( "%watching%", "watch" );
                              replacements.put( "%Watching%", "Watch" );                     
                           img = contextPath() + "/images/icons/watch_16.gif";
                           nofollow = true;
                           href = contextPath() + "/pages/addpagenotification.action?pageId=" + entity.getId();
                        }                                          
                     }
                  }
               }         
            }
         } else if( "search".equalsIgnoreCase( linktype ) ) {
            // Search only needs the context path, with no permission check.
            nofollow = true;
               href = contextPath() + "/dosearchsite.action";
         } else if( "userspace".equalsIgnoreCase( linktype ) ) {
            if( user != null ) {
               boolean generateLink = true;
               // checkexists=true suppresses the link when the user has no personal space.
               // Otherwise the link is produced without checking.
               if( "true".equalsIgnoreCase( (String) parameters.get( "checkexists" ) ) ) {
                  Space userspace = spaceManager.getPersonalSpace( user.getName() );
                  generateLink = ( userspace != null );
               }
               if( generateLink ) {
                  String fullname = user.getFullName();
                  if( fullname == null ) {
                     fullname = user.getName();
                  }
                  replacements.put( "%user%", fullname );
                  href = contextPath() + "/display/~" + user.getName();
               }
            }         
         } else if( "custom".equalsIgnoreCase( linktype ) ) {
            // The given link is used as the href after HTML encoding, so & becomes &amp; inside
            // the attribute.
            href = (String) parameters.get( "link" );
            if( href != null ) {
               href = GeneralUtil.htmlEncode( href );
            }
         } else if( "toggleVisibility".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // The target id is escaped for a single-quoted JavaScript string inside an HTML
            // attribute. Without a toggle parameter no link is produced.
            String targetID = (String) parameters.get( "toggle" );
            if (targetID != null)
            {
               targetID = escapeJsAttribute( targetID );
               href = "javascript:Visibility.toggleVisibility('" + targetID + "',true)\" onclick=\"Visibility.toggleVisibility('" + targetID + "',true);";
            }
         } else if( "notationguide".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            // Opens the notation help in a fixed-size popup via a javascript: URL.
            href = "javascript:window.open('" + contextPath() + "/renderer/notationhelp.action','notation_help','width=780, height=580, resizable, scrollbars');";
         } else if( "toggleSidebar".equalsIgnoreCase( linktype ) ) {
            nofollow = true;
            String sidebar = (String) parameters.get( "sidebar" );
            if( sidebar != null ) {
               // sidebar=left targets "leftSidebar", and any other value targets "rightSidebar".
               String targetID = "left".equalsIgnoreCase( sidebar ) ? "leftSidebar" : "rightSidebar";

               href = "javascript:Visibility.toggleSidebar('" + targetID + "')\" onclick=\"Visibility.toggleSidebar('" + targetID + "');";
            }
         } else if( "people".equalsIgnoreCase( linktype ) ) {
            if( canUseConfluence( renderContext ) ) {
               href = contextPath() + "/browsepeople.action";
            }
         } else if( "activity".equalsIgnoreCase( linktype ) ) {
            // Inside a space, the usage report needs space view permission. Outside one, only site
            // admins get the global usage page, and %space% reads "site".
            Space space = space( renderContext );
            if( space != null ) {
               if( canViewSpace( renderContext ) ) {
                  href = contextPath() + "/spaces/usage/report.action?key=" + space.getKey();
                  replacements.put( "%space%", "space" );
                  replacements.put( "%Space%", "Space" );
               }         
            } else {
               if( isAdmin( renderContext ) ) {
                  href = contextPath() + "/admin/globalusage.action";
                  replacements.put( "%space%", "site" );
                  replacements.put( "%Space%", "Site" );
               }
            }
         } else if( "webui".equalsIgnoreCase( linktype ) ) {
            // location and key come from the parameters or from an alias above. The first item
            // whose key matches, ignoring case, gives a context-relative rendered URL, and an
            // empty body takes the item's description. No match leaves href null.
            String location = (String) parameters.get( "location" );
            String key = (String) parameters.get( "key" );
            
          Map context = buildWebContext( renderContext ); 
            List items = getWebItemsForLocation( location, context );
               for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                  WebItemModuleDescriptor webitem = (WebItemModuleDescriptor)iterator.next();
                  if( webitem.getKey().equalsIgnoreCase( key ) ) {
                     href = contextPath() + webitem.getLink().getRenderedUrl( context );
                     if( body == null || body.length() < 1 ) {
                        body = webitem.getLink().getDescriptor().getDescription();
                     }
                     break;
                  }
            }            
         } else if ("next".equalsIgnoreCase( linktype ) ) {
            // Siblings come from the sorted child list of the parent. Top-level pages use the
            // space description as parent, so they are siblings of one another. The last page in
            // the list gets no next link.
            if (entity instanceof Page) {
               Page page = (Page) entity;
               ContentEntityObject parent = page.getParent();
               if (parent == null) {
                  parent = page.getSpace().getDescription();
               }
               List children = SortedPageManager.getSortedPageManager().getSortedChildren(parent);
               int index = children.indexOf(page);
               
               if (index + 1 < children.size()) {
                  ContentEntityObject ceo = 
                     (ContentEntityObject) children.get(index + 1);
                  // The equality check stops the link from pointing back at the current page.
                  if (ceo != null && !ceo.equals(entity)) {
                     href = contextPath() + ceo.getUrlPath();
                     rel += " next";
                  }
               }
            }
         } else if ("prev".equalsIgnoreCase( linktype ) ) {
            if (entity instanceof Page) {
               Page page = (Page) entity;
               ContentEntityObject parent = page.getParent();
               if (parent == null) {
                  parent = page.getSpace().getDescription();
               }
               List children = SortedPageManager.getSortedPageManager().getSortedChildren(parent);
               int index = children.indexOf(page);
               // The first page in the sorted list has no previous page, so no link is produced.
               if (index - 1 >= 0) {
                  ContentEntityObject ceo = 
                     (ContentEntityObject) children.get(index - 1);
                  if (ceo != null && !ceo.equals(entity)) {
                     href = contextPath() + ceo.getUrlPath();
                     rel += " prev";
                  }
               }
            }
         } else if ("parent".equalsIgnoreCase( linktype ) ) {
            if (entity instanceof Page) {
               Page page = (Page) entity;
               ContentEntityObject parent = page.getParent();
               // Top-level pages have no parent page, and their link is omitted rather than
               // pointing at the space.
               if (parent != null) {
                  href = contextPath() + parent.getUrlPath();
                  rel += " parent";
               }
            }            
         } else if ("first".equalsIgnoreCase( linktype ) ) {
            if (entity instanceof Page) {
               Page page = (Page) entity;
               ContentEntityObject parent = page.getParent();
               if (parent == null) {
                  parent = page.getSpace().getDescription();
               }
               List children = SortedPageManager.getSortedPageManager().getSortedChildren(parent);
               // The sorted list can be empty. The current page being the first entry also
               // suppresses the link.
               if (children.size() > 0) {
                  ContentEntityObject ceo = 
                     (ContentEntityObject) children.get(0);
                  if (ceo != null && !ceo.equals(entity)) {
                     href = contextPath() + ceo.getUrlPath();
                     rel += " first";
                  }
               }
            }            
         } else if ("last".equalsIgnoreCase( linktype ) ) {
            if (entity instanceof Page) {
               Page page = (Page) entity;
               ContentEntityObject parent = page.getParent();
               if (parent == null) {
                  parent = page.getSpace().getDescription();
               }
               List children = SortedPageManager.getSortedPageManager().getSortedChildren(parent);
               // Same rule as first, using the last entry of the sorted sibling list.
               if (children.size() > 0) {
                  ContentEntityObject ceo = 
                     (ContentEntityObject) children.get(children.size()-1);
                  if (ceo != null && !ceo.equals(entity)) {
                     href = contextPath() + ceo.getUrlPath();
                     rel += " last";
                  }
               }
            }            
         } else if ("firstchild".equalsIgnoreCase( linktype ) ) {
            if (entity instanceof Page) {
               // Here the current page is the parent. An empty child list gives no link.
               List children = SortedPageManager.getSortedPageManager().getSortedChildren(entity);
               if (children.size() > 0) {
                  ContentEntityObject ceo = 
                     (ContentEntityObject) children.get(0);
                  if (ceo != null && !ceo.equals(entity)) {
                     href = contextPath() + ceo.getUrlPath();
                     rel += " firstchild";
                  }
               }
            }            
         } else if ("lastchild".equalsIgnoreCase( linktype ) ) {
            if (entity instanceof Page) {
               List children = SortedPageManager.getSortedPageManager().getSortedChildren(entity);
               if (children.size() > 0) {
                  ContentEntityObject ceo = 
                     (ContentEntityObject) children.get(children.size()-1);
                  if (ceo != null && !ceo.equals(entity)) {
                     href = contextPath() + ceo.getUrlPath();
                     rel += " lastchild";
                  }
               }
            }
         } else if( "wikipage".equalsIgnoreCase( linktype ) ) {
            // entity is non-null here because of the early return for wikipage near the top. An
            // empty body shows the page title.
            href = contextPath() + entity.getUrlPath();
            if( body == null || body.length() == 0 ) {
               body = entity.getTitle();
            }
         } else if( "label".equalsIgnoreCase( linktype ) || "globalLabel".equalsIgnoreCase( linktype ) ) {
            // With a label, the link goes to that label's page, scoped to the space for "label"
            // when a space exists. Without one, it goes to the alphabetical label list.
            String label = (String) parameters.get( "label" );
            if(label != null && label.length() > 0 ) {
               label = encodeUrlQuotes( label );
               if( "label".equalsIgnoreCase( linktype ) && space( renderContext ) != null ) {
                  href = contextPath() + "/label/" + spaceKey( renderContext )+ "/" + label;
               } else {
                  href = contextPath() + "/label/" + label;            
               }
            } else {
               if( "label".equalsIgnoreCase( linktype ) && space( renderContext ) != null ) {
                  href = contextPath() + "/labels/listlabels-alphaview.action?key=" + spaceKey( renderContext );
               } else {
                  href = contextPath() + "/labels/listlabels-alphaview.action";            
               }
            }
         } else {
            // Any unknown type, or an alias name misspelled, fails the whole macro rather than
            // rendering text.
            throw new MacroException( "unrecognised link type '" + linktype + "'." );
         }
      
       // Values are HTML-encoded for the body, which is HTML, but inserted raw into the tooltip,
       // because the tooltip is HTML-encoded as a whole just after. quoteReplacement stops a '$'
       // or '\' in, say, a page title from being read as a group reference.
       if (replacements.size() != 0) {
           for (Iterator iterator = replacements.keySet().iterator(); iterator.hasNext();) {
              String key = (String) iterator.next();
              String value = (String)replacements.get( key );
              body = body.replaceAll(key,  Matcher.quoteReplacement( GeneralUtil.htmlEncode( value ) ));
              tooltip = tooltip.replaceAll(key,  Matcher.quoteReplacement( value ));
           }
        }
      tooltip = GeneralUtil.htmlEncode( tooltip );
      StringBuffer output = new StringBuffer();
      //No href, just return text
      if( href == null ) {
         output.append( body );
      } else {
         // Applied to every href once more before output. Values already HTML-encoded contain no
         // raw quotes, so they pass through unchanged.
         href = encodeUrlQuotes( href );
         String menuicon = (String) parameters.get( "icon" );

	         if( menuicon != null ) {
                     // lazy and showIcons are cached per render context. On first use they come
                     // from the flattened layout's horizontal menu settings, defaulting to not
                     // lazy and showing icons when there is no layout.
                     Boolean lazy = (Boolean) getParam(MENU_LAZY, renderContext);
                     Boolean showIcons = (Boolean) getParam(MENU_SHOWICONS, renderContext);
                     if (lazy == null || showIcons == null) {
		             lazy = Boolean.FALSE;
		             showIcons = Boolean.TRUE;
                        Layout layout = LayoutManager.getLayoutManager().getFlattenedLayout(renderContext);
                        if( layout != null) {
                           lazy = layout.getHmenu().getLazy();
                           showIcons = layout.getHmenu().getShowIcons();
                        }
                        addParam(MENU_LAZY, lazy, renderContext);
                        addParam(MENU_SHOWICONS, showIcons, renderContext);
                     }
                     if (showIcons) {
                        isLicensed();
                        // Non-lazy menus use .png icons except for names starting with pdf or
                        // word, and lazy menus always use .gif. Icon "home" gives icons/home.png
                        // when not lazy, and icon "pdf" gives icons/pdf.gif.
                        boolean export = !lazy.booleanValue() && !menuicon.startsWith("pdf") 
                           && !menuicon.startsWith("word");
                        String extn = export ? ".png" : ".gif";
                        img = GeneralUtil.htmlEncode( webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/" + menuicon + extn) );
                     }
         }

         // imginside puts the image inside the anchor instead of before it, and noicon suppresses
         // it in both places. size, 16px by default, sets both width and height.
         boolean imginside = "true".equalsIgnoreCase( (String) parameters.get( "imginside" ) );
         boolean noicon = "true".equalsIgnoreCase( (String) parameters.get( "noicon" ) );
         String size = (String) parameters.get( "size" );
         if (size == null) {
            size = "16px";
         }
         size = GeneralUtil.htmlEncode( size );
         
			if( img != null && !imginside && !noicon) {
				output.append( "<img src=\"" )
					.append( img )
					.append( "\" width=\"" )
					.append( size )
					.append( "\" height=\"" )
					.append( size )
					.append( "\" align=\"absmiddle\" alt=\"\"" );
				if( tooltip.length() > 0 ) {
					output.append( " title=\"" ).append( tooltip ).append( "\"" );
				}
				output.append("/>");

			}

			output.append( "<a href=\"" );
			output.append( href );
			// The layout parameter is appended with '?' or '&' depending on whether the href
			// already has a query. latch is only written for the literal values true or false.
			String layoutId = (String) parameters.get( "layout" );
			if ( layoutId != null ) {
				if(href.indexOf("?")<0) {
					output.append( "?layoutId="+GeneralUtil.htmlEncode( layoutId ) );
				} else {
					output.append( "&layoutId="+GeneralUtil.htmlEncode( layoutId ) );				
				}
				String latch = (String) parameters.get( "latch" );			
				if ( "true".equalsIgnoreCase( latch ) ) {
					output.append("&latch=true");
				} else if ( "false".equalsIgnoreCase( latch ) ) {
					output.append("&latch=false");
				}				
			}
			output.append( "\" " );

         if( tooltip.length() > 0 ) {
				output.append( " title=\"" ).append( tooltip ).append( "\"" );
			}
         // The accesskey attribute is written only when the body has no underscore. Either way,
         // the key is recorded in two sorted request attributes: key to body text without
         // underscores, and key to href. These accumulate over the request, and a repeated key
         // overwrites the earlier entry.
         String accesskey = (String) parameters.get( "accesskey" );
         if( accesskey != null ) {
			if( body.indexOf( "_" ) < 0 ) {
				output.append( " accesskey=\"" ).append( GeneralUtil.htmlEncode( accesskey ) ).append( "\"" );
			}
            HttpServletRequest request = ServletActionContext.getRequest();
            if( request != null) {
               TreeMap accessKeys = (TreeMap)request.getAttribute( VelocityHelper.ACCESS_KEYS );
               TreeMap accessLinks = (TreeMap)request.getAttribute( VelocityHelper.ACCESS_LINKS );
               if( accessKeys == null ) {
                  accessKeys = new TreeMap();
               }
               if( accessLinks == null ) {
                  accessLinks = new TreeMap();
               }
               
               accessKeys.put( accesskey, body.replaceAll( "_", "" ) );
               accessLinks.put( accesskey, href );
               request.setAttribute( VelocityHelper.ACCESS_KEYS, accessKeys );
               request.setAttribute( VelocityHelper.ACCESS_LINKS, accessLinks );
            }
         }
			String target = (String) parameters.get( "target" );
			if( target != null ) {
            	output.append( " target=\"" ).append( GeneralUtil.htmlEncode( target ) ).append( "\"" );
            }

            String classname = (String) parameters.get( "class" );
            if( classname != null ) {
				output.append( " class=\"" ).append( GeneralUtil.htmlEncode( classname ) ).append( "\"" );
			}

            // nofollow is merged into rel: an empty rel becomes "nofollow", and rel "external"
            // becomes "external nofollow".
            if (nofollow) {
              if (rel == null || rel.length()==0) {
                rel = "nofollow";
              } else {
                rel += " nofollow";
              }
            }

			// rel was defaulted to an empty string, so the attribute is always written, possibly
			// empty.
			if( rel != null ) {
				output.append( " rel=\"" ).append( GeneralUtil.htmlEncode( rel ) ).append( "\"" );
			}

			output.append( ">" );

			if( img != null && imginside && !noicon) {
				output.append( "<img src=\"" )
					.append( img )
					.append( "\" width=\"" )
					.append( size )
					.append( "\" height=\"" )
					.append( size )
					.append( "\" align=\"absmiddle\" alt=\"\"" );
				if( tooltip.length() > 0 ) {
					output.append( " title=\"" ).append( tooltip ).append( "\"" );
				}
				output.append("/>");
			}
			
			output.append( body );
         output.append( "</a>" );
      }
      // item=true passes the finished anchor as the body to the parent class's execute, which
      // builds the menu item around it.
      boolean menuitem = "true".equalsIgnoreCase( (String) parameters.get( "item" ) );
      if( menuitem ) {
         return super.execute( parameters, output.toString(), renderContext );
      } else {
         return output.toString();
      }
      
   }
}
