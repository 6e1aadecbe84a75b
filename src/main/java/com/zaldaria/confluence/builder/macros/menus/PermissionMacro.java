/*
 * Base class for block menu macros that take a body and answer permission and environment
 * questions about the current user, space and content. Each check first looks for a cached "true"
 * or "false" string in the render context under a key scoped by space key and content id. Only
 * when nothing is found does it ask an injected Confluence service, and it stores the answer so
 * later calls with the same context and scope reuse it. The space and content entity are resolved
 * lazily and cached in the render context under unscoped keys, and getKey and pageId build on
 * them. Services arrive through the setters at the bottom; every check dereferences its service
 * field directly, so those setters must have run first.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.atlassian.config.bootstrap.AtlassianBootstrapManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.MailAccountManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionCheckDispatcher;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.delegate.BlogPostPermissionsDelegate;
import com.atlassian.confluence.security.delegate.CommentPermissionsDelegate;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.User;
import com.opensymphony.xwork.ActionContext;

import java.util.List;
import java.util.Map;

public abstract class PermissionMacro extends MenuItemMacro
{

   /**
    * One instance shared by every subclass, built once from the flag value passed to
    * RenderMode.suppress and handed out by getBodyRenderMode.
    */
   private final static RenderMode rm = RenderMode.suppress(256L);

   /**
    * Cache key prefixes; getKey appends the space key and the entity id to each, so the same check
    * is cached separately for each space and content pairing within one render context.
    */
   protected final static String HAS_EXPORT_PERMISSION = "zaldaria-builder.menulink.hasExportPermission";
   protected final static String HAS_MAIL_ACCOUNTS = "zaldaria-builder.menulink.hasMailAccounts";
   protected final static String HAS_MAIL_SERVERS = "zaldaria-builder.menulink.hasMailServers";

   protected final static String CAN_CREATE_PAGE = "zaldaria-builder.menulink.canCreatePage";
   protected final static String CAN_ATTACH_FILE = "zaldaria-builder.menulink.canAttachFile";
   protected final static String CAN_CREATE_BLOGPOST = "zaldaria-builder.menulink.canCreateBlogPost";
   protected final static String CAN_CREATE_SPACE = "zaldaria-builder.menulink.canCreateSpace";
   protected final static String CAN_CREATE_COMMENT = "zaldaria-builder.menulink.canCreateComment";
   protected final static String CAN_USE_CONFLUENCE = "zaldaria-builder.menulink.canUseConfluence";

   protected final static String CAN_EDIT_PAGE = "zaldaria-builder.menulink.canEditPage";
   protected final static String CAN_VIEW_SPACE = "zaldaria-builder.menulink.canViewSpace";
   protected final static String CAN_REMOVE_PAGE = "zaldaria-builder.menulink.canRemovePage";

   protected final static String IS_DENY_PUBLIC_SIGNUP = "zaldaria-builder.menulink.isDenyPublicSignup";
   protected final static String IS_SPACE_ADMIN = "zaldaria-builder.menulink.isSpaceAdmin";
   protected final static String IS_ADMIN = "zaldaria-builder.menulink.isAdmin";

   /**
    * PAGE_ID is scoped through getKey like the permission flags, while ENTITY, SPACE and SPACE_KEY
    * are read and written as plain render-context parameter names.
    */
   protected final static String PAGE_ID = "zaldaria-builder.menulink.pageId";
   protected final static String ENTITY = "zaldaria-builder.menulink.entity";
   protected final static String SPACE = "zaldaria-builder.menulink.space";
   protected final static String SPACE_KEY = "zaldaria-builder.menulink.spacekey";
   protected final static String MENU_SHOWICONS = "zaldaria-builder.menulink.menu_showIcons";
   protected final static String MENU_LAZY = "zaldaria-builder.menulink.menu_lazy";

   protected PermissionManager permissionManager;
   protected BootstrapManager bootstrapManager;
   protected SpaceManager spaceManager;
   protected SpacePermissionManager spacePermissionManager;
   protected SettingsManager settingsManager;
   protected UserAccessor userAccessor;
   protected MailAccountManager mailAccountManager;
   protected PermissionCheckDispatcher permissionCheckDispatcher;
   protected PageManager pageManager;
   protected LabelManager labelManager;
   protected NotificationManager notificationManager;
   /**
    * Private, unlike the other services, so subclasses reach mail servers only through
    * hasMailServers.
    */
   private MailServerManager mailServerManager;

   /**
    * Type-specific permission deciders; each check picks the delegate that matches the content
    * type or the question asked.
    */
   protected PagePermissionsDelegate pagePermissionsDelegate;
   protected BlogPostPermissionsDelegate blogPostPermissionsDelegate;
   protected CommentPermissionsDelegate commentPermissionsDelegate;
   protected SpacePermissionsDelegate spacePermissionsDelegate;

   public boolean isInline()
   {
      return false;
   }

   public boolean hasBody()
   {
      return true;
   }

   public RenderMode getBodyRenderMode()
   {
      return rm;
   }

   /**
    * Reads from the XWork session of the current thread's action context and returns null when no
    * session map exists, so a missing session looks the same as a missing key; getContext() is
    * dereferenced directly, so the thread needs an ActionContext.
    */
   public Object getFromSession(String sessionKey)
   {
      Map session = ActionContext.getContext().getSession();
      if(session != null)
      {
         return session.get(sessionKey);
      }
      return null;
   }

   /**
    * When there is no session map the value is dropped without any signal to the caller.
    */
   public void putInSession(String sessionKey, Object value)
   {
      Map session = ActionContext.getContext().getSession();
      if(session != null)
      {
         session.put(sessionKey, value);
      }
   }

   /**
    * For prefix P in space DOC with entity id 123 the key is "P-DOC-123"; with no entity it is
    * "P-DOC"; with no space key, string concatenation turns the null into "null", giving "P-null".
    * Calling entity() here may store the entity in the render context as a side effect.
    */
   private String getKey(String key, RenderContext renderContext)
   {
      String entityId = "";
      if(entity(renderContext) != null)
      {
         entityId = "-" + entity(renderContext).getIdAsString();
      }
      return key + "-" + spaceKey(renderContext) + entityId;
   }

   /**
    * Reads and writes both go through getKey, so a value cached for one space and entity is not
    * seen under another.
    */
   public Object getParam(String key, RenderContext renderContext)
   {
      return renderContext.getParam(getKey(key, renderContext));
   }

   public void addParam(String key, Object value, RenderContext renderContext)
   {
      renderContext.addParam(getKey(key, renderContext), value);
   }

   /**
    * Only a Page or a SpaceDescription can yield true; blog posts, other content, a null entity or
    * a context that is not a PageContext all cache "false".
    */
   public boolean hasExportPermission(RenderContext renderContext)
   {
      String permission = (String)getParam(HAS_EXPORT_PERMISSION, renderContext);
      if(permission == null)
      {
         boolean bPermission = false;
         if(renderContext instanceof PageContext)
         {
            ContentEntityObject entity = this.entity(renderContext);
            // For an anonymous request this user is null, and it is passed to the delegate as it
            // is.
            User user = AuthenticatedUserThreadLocal.getUser();
            if(entity instanceof Page)
            {
               bPermission = pagePermissionsDelegate.canExport(user,
                  entity);
            }
            if(entity instanceof SpaceDescription)
            {
               bPermission = spacePermissionsDelegate.canExport(user,
                  entity);
            }
         }
         // The answer is cached as a string rather than a boolean so that a stored "false" is told
         // apart from a cache miss, which reads back as null.
         permission = bPermission ? "true" : "false";
         addParam(HAS_EXPORT_PERMISSION, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * True when the space has at least one mail account; outside a PageContext "false" is cached
    * without any lookup.
    */
   public boolean hasMailAccounts(RenderContext renderContext)
   {
      String permission = (String)getParam(HAS_MAIL_ACCOUNTS, renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            // The space is null when no space key is set, and it is passed to getMailAccounts as
            // it is.
            Space space = this.space(renderContext);
            List accounts = mailAccountManager.getMailAccounts(space);
            permission = (accounts.size() > 0) ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(HAS_MAIL_ACCOUNTS, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Does not depend on the context type: any configured server name gives true. A MailException,
    * a null list or an empty list all cache "false", so a failed lookup is not retried for the
    * same context and key scope.
    */
   public boolean hasMailServers(RenderContext renderContext)
   {
      String permission = (String)getParam(HAS_MAIL_SERVERS, renderContext);
      if(permission == null)
      {
         try
         {
            List servers = mailServerManager.getServerNames();
            permission = (servers != null && servers.size() > 0) ? "true" : "false";
         }
         catch(MailException e)
         {
            permission = "false";
         }
         addParam(HAS_MAIL_SERVERS, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }
   
   /**
    * Asks the page delegate whether the user may create pages in the current space; contexts that
    * are not a PageContext cache "false".
    */
   public boolean canCreatePage(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_CREATE_PAGE, renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            User user = AuthenticatedUserThreadLocal.getUser();
            permission = pagePermissionsDelegate.canCreate(user,
               this.space(renderContext)) ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(CAN_CREATE_PAGE, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Same pattern as canCreatePage, but through the blog-post delegate for the current space.
    */
   public boolean canCreateBlogPost(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_CREATE_BLOGPOST, renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            User user = AuthenticatedUserThreadLocal.getUser();
            permission = blogPostPermissionsDelegate.canCreate(user,
               this.space(renderContext)) ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(CAN_CREATE_BLOGPOST, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Asks about the application-wide target rather than the current space, so the answer is the
    * same in every space, although it is still cached under the space- and entity-scoped key.
    */
   public boolean canCreateSpace(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_CREATE_SPACE, renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            User user = AuthenticatedUserThreadLocal.getUser();
            permission = spacePermissionsDelegate.canCreate(user,
            PermissionManager.TARGET_APPLICATION) ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(CAN_CREATE_SPACE, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Unlike the other space-based checks, a null space gives "false" before any delegate is
    * consulted.
    */
   public boolean canCreateComment(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_CREATE_COMMENT, renderContext);
      if(permission == null)
      {
         Space space = this.space(renderContext);
         if(space != null && renderContext instanceof PageContext)
         {
            User user = AuthenticatedUserThreadLocal.getUser();
            permission = commentPermissionsDelegate.canCreate(
               user, space) ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(CAN_CREATE_COMMENT, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Checks the global USECONFLUENCE permission by passing a null space to the space permission
    * manager.
    */
   public boolean canUseConfluence(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_USE_CONFLUENCE, renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            User user = AuthenticatedUserThreadLocal.getUser();
            permission = spacePermissionManager.hasPermission(
               "USECONFLUENCE", null, user)
               ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(CAN_USE_CONFLUENCE, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }
   
   /**
    * View rights on the space named by the space key, checked through the space delegate.
    */
   public boolean canViewSpace(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_VIEW_SPACE, renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            User user = AuthenticatedUserThreadLocal.getUser();
            permission = spacePermissionsDelegate.canView(user,
               this.space(renderContext)) ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(CAN_VIEW_SPACE, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Covers blog posts as well as pages; the two instanceof tests are independent, and any other
    * entity type keeps the default false.
    */
   public boolean canEditPage(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_EDIT_PAGE, renderContext);
      if(permission == null)
      {
         boolean bPermission = false;
         if(renderContext instanceof PageContext)
         {
            ContentEntityObject entity = this.entity(renderContext);
            User user = AuthenticatedUserThreadLocal.getUser();
            if(entity instanceof Page)
            {
               bPermission = pagePermissionsDelegate.canEdit(user,
                  entity);
            }
            if(entity instanceof BlogPost)
            {
               bPermission = blogPostPermissionsDelegate.canEdit(user,
                  entity);
            }
         }
         permission = bPermission ? "true" : "false";
         addParam(CAN_EDIT_PAGE, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Any content that belongs to a space qualifies; CREATEATTACHMENT is checked on the entity's
    * own space, not on the space named by the space key.
    */
   public boolean canAttachFile(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_ATTACH_FILE, renderContext);
      if(permission == null)
      {
         boolean bPermission = false;
         if(renderContext instanceof PageContext)
         {
            ContentEntityObject entity = this.entity(renderContext);
            User user = AuthenticatedUserThreadLocal.getUser();
            if(entity instanceof SpaceContentEntityObject)
            {
               bPermission = spacePermissionManager.hasPermission(
                  "CREATEATTACHMENT",
                  ((SpaceContentEntityObject)entity).getSpace(), user);
            }
         }
         permission = bPermission ? "true" : "false";
         addParam(CAN_ATTACH_FILE, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Mirrors canEditPage, asking the page or blog-post delegate about removal, with false for
    * every other entity type.
    */
   public boolean canRemovePage(RenderContext renderContext)
   {
      String permission = (String)getParam(CAN_REMOVE_PAGE, renderContext);
      if(permission == null)
      {
         boolean bPermission = false;
         if(renderContext instanceof PageContext)
         {
            ContentEntityObject entity = this.entity(renderContext);
            User user = AuthenticatedUserThreadLocal.getUser();
            if(entity instanceof Page)
            {
               bPermission = pagePermissionsDelegate.canRemove(user,
                  entity);
            }
            if(entity instanceof BlogPost)
            {
               bPermission = blogPostPermissionsDelegate.canRemove(user,
                  entity);
            }
         }
         permission = bPermission ? "true" : "false";
         addParam(CAN_REMOVE_PAGE, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Reads a global settings flag that does not depend on the user, yet still needs a PageContext;
    * otherwise "false" is cached.
    */
   public boolean isDenyPublicSignup(RenderContext renderContext)
   {
      String permission = (String)getParam(IS_DENY_PUBLIC_SIGNUP,
         renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            Settings settings = settingsManager.getGlobalSettings();
            permission = settings.isDenyPublicSignup() ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(IS_DENY_PUBLIC_SIGNUP, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Space administration rights on the current space, decided by the space delegate.
    */
   public boolean isSpaceAdmin(RenderContext renderContext)
   {
      String permission = (String)getParam(IS_SPACE_ADMIN, renderContext);
      if(permission == null)
      {
         if(renderContext instanceof PageContext)
         {
            User user = AuthenticatedUserThreadLocal.getUser();
            permission = spacePermissionsDelegate.canAdminister(
               user, this.space(renderContext)) ? "true" : "false";
         }
         else
         {
            permission = "false";
         }
         addParam(IS_SPACE_ADMIN, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Runs for every RenderContext type, not only PageContext, and asks the plugin's
    * BuilderPermissionManager singleton whether the user administers Confluence.
    */
   public boolean isAdmin(RenderContext renderContext)
   {
      String permission = (String)getParam(IS_ADMIN, renderContext);
      if(permission == null)
      {
         User user = AuthenticatedUserThreadLocal.getUser();
         permission = BuilderPermissionManager.getBuilderPermissionManager()
            .isConfluenceAdministrator(user) ? "true" : "false" ;
         addParam(IS_ADMIN, permission, renderContext);
      }
      return "true".equalsIgnoreCase(permission);
   }

   /**
    * Check if current confluence instance is of the target or later build.
    */
   public boolean atLeastBuild(int targetBuild)
   {
      try
      {
         // For build "3200" and target 3000 this returns true. A non-numeric or null build string
         // throws NumberFormatException and gives false. The cast expects the injected manager to
         // also implement AtlassianBootstrapManager; a ClassCastException is not caught here.
         int buildNo = Integer.parseInt(((AtlassianBootstrapManager)bootstrapManager).getBuildNumber());
         return buildNo >= targetBuild;
      }
      catch(NumberFormatException e)
      {
         return false;
      }
   }

   /**
    * Get the context path of the current confluence instance.
    */
   public String contextPath()
   {
      return bootstrapManager.getWebAppContextPath();
   }

   /**
    * Reads the raw SPACE_KEY parameter without scoping; it is only read here and is null when the
    * context carries no such parameter.
    */
   public String spaceKey(RenderContext renderContext)
   {
      return (String)renderContext.getParam(SPACE_KEY);
   }

   /**
    * Cache the space in the render context.
    */
   public Space space(RenderContext renderContext)
   {
      // The SPACE cache is not scoped, so the first space resolved in a render context is reused
      // by later calls. With no space key nothing is looked up or stored. If getSpace yields null,
      // that null is stored, and because it reads back as a miss the lookup repeats on the next
      // call.
      Space space = (Space)renderContext.getParam(SPACE);
      if(space == null)
      {
         String spaceKey = spaceKey(renderContext);
         if(spaceKey != null)
         {
            space = spaceManager.getSpace(spaceKey);
            renderContext.addParam(SPACE, space);
         }
      }
      return space;
   }

   /**
    * Cache the entity in the render context.
    */
   public ContentEntityObject entity(RenderContext renderContext)
   {
      // Only a PageContext supplies an entity. For other context types an ENTITY stored earlier is
      // still returned, otherwise null. A null entity from the page context is not cached, so the
      // next call asks again.
      ContentEntityObject entity = (ContentEntityObject)renderContext.getParam(ENTITY);
      if(entity == null)
      {
         if(renderContext instanceof PageContext)
         {
            entity = ((PageContext)renderContext).getEntity();
            if(entity != null)
            {
               renderContext.addParam(ENTITY, entity);
            }
         }
         else
         {
            return entity;
         }
      }
      return entity;
   }

   public String pageId(RenderContext renderContext)
   {
      // The scoped key already contains the entity id, so for entity 123 in space DOC the stored
      // key is the PAGE_ID prefix followed by "-DOC-123".
      String pageId = (String)getParam(PAGE_ID, renderContext);
      if(pageId == null)
      {
         ContentEntityObject entity = entity(renderContext);
         // With no entity, null is returned and nothing is cached, so each call repeats the
         // lookup.
         if(entity != null)
         {
            pageId = entity.getIdAsString();
            addParam(PAGE_ID, pageId, renderContext);
         }
      }
      return pageId;
   }

   /**
    * injected services
    */
   public void setPermissionManager(PermissionManager permissionManager)
   {
      this.permissionManager = permissionManager;
   }

   public void setBootstrapManager(BootstrapManager bootstrapManager)
   {
      this.bootstrapManager = bootstrapManager;
   }
   
   public void setSpaceManager(SpaceManager spaceManager)
   {
      this.spaceManager = spaceManager;
   }
   
   public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager)
   {
      this.spacePermissionManager = spacePermissionManager;
   }
   
   public void setSettingsManager(SettingsManager settingsManager)
   {
      this.settingsManager = settingsManager;
   }
   
   public void setUserAccessor(UserAccessor userAccessor)
   {
      this.userAccessor = userAccessor;
   }

   public void setMailAccountManager(MailAccountManager
      mailAccountManager)
   {
      this.mailAccountManager = mailAccountManager;
   }
   
   public void setPageManager(PageManager pageManager)
   {
      this.pageManager = pageManager;
   }
   
   public void setLabelManager(LabelManager labelManager)
   {
      this.labelManager = labelManager;
   }

   public void setNotificationManager(
      NotificationManager notificationManager)
   {
      this.notificationManager = notificationManager;
   }

   public void setPermissionCheckDispatcher(
      PermissionCheckDispatcher permissionCheckDispatcher)
   {
      this.permissionCheckDispatcher = permissionCheckDispatcher;
   }

   /**
    * The delegate fields set below are used by the export, create, view, edit, remove and
    * space-admin checks.
    */
   public void setPagePermissionsDelegate(PagePermissionsDelegate pagePermissionsDelegate)
   {
      this.pagePermissionsDelegate = pagePermissionsDelegate;
   }

   public void setBlogPostPermissionsDelegate(
      BlogPostPermissionsDelegate blogPostPermissionsDelegate)
   {
      this.blogPostPermissionsDelegate = blogPostPermissionsDelegate;
   }

   public void setCommentPermissionsDelegate(
      CommentPermissionsDelegate commentPermissionsDelegate)
   {
      this.commentPermissionsDelegate = commentPermissionsDelegate;
   }

   public void setSpacePermissionsDelegate(SpacePermissionsDelegate spacePermissionsDelegate)
   {
      this.spacePermissionsDelegate = spacePermissionsDelegate;
   }
   
   /**
    * The only setter for a private field; hasMailServers depends on it.
    */
   public void setMailServerManager(MailServerManager mailServerManager)
   {
      this.mailServerManager = mailServerManager;
   }
}
