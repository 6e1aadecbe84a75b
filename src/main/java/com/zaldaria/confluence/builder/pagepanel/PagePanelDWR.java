/*
 * Serves remote calls that read and change the properties shown in the page panel. Each call takes
 * a target id: a number is looked up as content by id, the literal @DASHBOARD@ (any case) means
 * the site's global settings, and any other text is treated as a space key. getProps lists the
 * PropData name/value pairs the current user may view. setProp applies one named change when the
 * user holds the matching right and returns the new PropData, or null. Confluence components are
 * fetched lazily from the container and cached in instance fields.
 */
package com.zaldaria.confluence.builder.pagepanel;

import com.zaldaria.confluence.builder.pagepanel.model.PropData;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.zaldaria.confluence.builder.sortedpages.SortedPageManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.ArrayList;

public class PagePanelDWR {
	/**
	 * The three title constants share one value. A propId of "Title", matched ignoring case,
	 * therefore names the page, space or site title depending only on what the id resolves to.
	 */
	private static final String PAGE_TITLE="Title";
	private static final String SPACE_TITLE="Title";
	private static final String SITE_TITLE="Title";
	private static final String SORT_ID="Sort Id";
	
	/**
	 * Each manager field stays null until its getter below first fetches it from the Spring
	 * container by bean name; later calls reuse the cached reference.
	 */
	private PageManager pageManager;
	private ContentEntityManager contentEntityManager;
	private PermissionManager permissionManager;
	private SpaceManager spaceManager;
	private SettingsManager settingsManager;
	private BootstrapManager bootstrapManager;
	
	private PageManager getPageManager() {
		if (pageManager==null) {
			pageManager = (PageManager) ContainerManager.getComponent("pageManager");
		}
		return pageManager;
	}
	private ContentEntityManager getContentEntityManager() {
		if (contentEntityManager==null) {
			contentEntityManager = (ContentEntityManager) ContainerManager.getComponent("contentEntityManager");
		}
		return contentEntityManager;
	}
	private PermissionManager getPermissionManager() {
		if (permissionManager==null) {
			permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
		}
		return permissionManager;
	}
	private SpaceManager getSpaceManager() {
		if (spaceManager==null) {
			spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
		}
		return spaceManager;
	}
	private SettingsManager getSettingsManager() {
		if (settingsManager==null) {
			settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
		}
		return settingsManager;
	}
	private BootstrapManager getBootstrapManager() {
		if (bootstrapManager==null) {
			bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
		}
		return bootstrapManager;
	}

	
	/**
	 * For a space, returns its name if the user may view it. For the dashboard, returns the site
	 * title whenever global settings exist. For content, returns its title, plus the sort id for
	 * pages. An unknown id, a missing entity or denied view gives an empty list, not null.
	 */
	public ArrayList getProps(String id) {
		ArrayList props= new ArrayList();
		User user = AuthenticatedUserThreadLocal.getUser();
		long pageid=0;
		try {
			// Any id that is not a valid number goes to the dashboard or space-key branch below.
			pageid= Long.parseLong(id);
		} catch(NumberFormatException nfe) {
			// the target is a dashboard or a space
			if ("@DASHBOARD@".equalsIgnoreCase(id)) {
				Settings settings = getSettingsManager().getGlobalSettings();
				if (settings!=null) {
					props.add(new PropData(SITE_TITLE,settings.getSiteTitle(),"string"));
				}
			} else {
				Space space = getSpaceManager().getSpace(id);
				if (space!=null && getPermissionManager().hasPermission(user, Permission.VIEW, space)) {
					props.add(new PropData(SPACE_TITLE,space.getName(),"string"));
				}
			}
			return props;
		}
		
		// getById may return any entity type. The instanceof test guards the cast and is also
		// false for null, so a missing id adds nothing.
		Object entity = getContentEntityManager().getById(pageid);
		if (entity instanceof ContentEntityObject && getPermissionManager().hasPermission(user, Permission.VIEW, entity)) {
			ContentEntityObject ceo = (ContentEntityObject)entity;
			props.add(new PropData(PAGE_TITLE,ceo.getTitle(),"string"));
			if (entity instanceof Page ) {
				props.add(new PropData(SORT_ID, SortedPageManager.getSortedPageManager().getSortId((Page)ceo), "string"));
			}
		}
		return props;
	}
	
	/**
	 * Returns the PropData echoing the new value, or null when the target, the right or the propId
	 * does not match. The site title needs a Confluence administrator, a space name needs
	 * ADMINISTER on the space, and page properties need EDIT on the entity.
	 */
	public PropData setProp(String id, String propId, String value) {
		PropData prop=null;
		User user = AuthenticatedUserThreadLocal.getUser();
		long pageid=0;
		try {
			pageid= Long.parseLong(id);
		} catch(NumberFormatException nfe) {
			// the target is a dashboard or a space
			if ("@DASHBOARD@".equalsIgnoreCase(id)) {
				Settings settings = getSettingsManager().getGlobalSettings();
				if (settings!=null && BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
					boolean save=false;
					if (SITE_TITLE.equalsIgnoreCase(propId)) {
						settings.setSiteTitle(value);
						save=true;
						prop = new PropData(SITE_TITLE,value,"string");
					}
					if (save) {
						getSettingsManager().updateGlobalSettings(settings);
					}
				}
			} else {
				Space space = getSpaceManager().getSpace(id);
				if (space!=null && getPermissionManager().hasPermission(user, Permission.ADMINISTER, space)) {
					boolean save=false;
					if (SPACE_TITLE.equalsIgnoreCase(propId)) {
						space.setName(value);
						save=true;
						prop = new PropData(SPACE_TITLE,value,"string");
					}
					if (save) {
						getSpaceManager().saveSpace(space);
					}
				}
			}
			return prop;
		}
		Object entity = getContentEntityManager().getById(pageid);
		// The edit check comes before the type test, so a user without EDIT gets null whatever the
		// entity is.
		if (!getPermissionManager().hasPermission(user, Permission.EDIT, entity)) {
			return null;
		}
		
		if (entity instanceof Page) {
			Page page = (Page)entity;
			boolean save=false;
			Page original;
			try {
				// The copy is taken before any change so it holds the page as stored; it is passed
				// with the edited page to saveContentEntity. If cloning fails, the method returns
				// null with nothing changed.
				original = (Page)page.clone();
			} catch(CloneNotSupportedException e) {
				return null;
			}
			if (PAGE_TITLE.equalsIgnoreCase(propId)) {
				page.setTitle(value);
				save=true;
				prop = new PropData(PAGE_TITLE,value,"string");
			}
			// A sort id change goes only through SortedPageManager and leaves save false, so
			// saveContentEntity runs only when the title changed.
			if (SORT_ID.equalsIgnoreCase(propId)) {
				SortedPageManager.getSortedPageManager().setSortId(page,value);
				prop = new PropData(SORT_ID,value,"string");
			}
			if (save) {
				getPageManager().saveContentEntity(page,original,new DefaultSaveContext());
			}
			
		}
		// Content that is not a Page passes the edit check but matches no branch, so null is
		// returned.
		return prop;
	}
}
