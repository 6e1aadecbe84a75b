/*
 * Backs a page-tree browser with two calls: one lists the child nodes of a tree node as PageData,
 * and one moves a page under a new parent. A node id can be a numeric content id, the literal
 * "@DASHBOARD@" for all viewable spaces, a space key for its top-level pages plus a News node, or
 * a dash-separated "@news", "@newsY", "@newsM" or "@newsD" id that drills into a space's blog
 * posts by year, month and day. Platform components are fetched from ContainerManager by name the
 * first time their getter runs and are kept in the fields after that. setPageParent checks
 * permissions, renames clashing titles when the space changes, moves the hierarchy, flushes the
 * Hibernate session and then reindexes the moved pages.
 */
package com.zaldaria.confluence.builder.pagetree;

import com.zaldaria.confluence.builder.pagetree.model.PageData;
import com.zaldaria.confluence.builder.sortedpages.SortedPageManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.hibernate.FlushMode;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

import org.springframework.orm.hibernate.SessionFactoryUtils;

public class PageTreeDWR {

	private PageManager pageManager;
	private ContentEntityManager contentEntityManager;
	private PermissionManager permissionManager;
	private SpaceManager spaceManager;
	private BootstrapManager bootstrapManager;
	private UserAccessor userAccessor;
	private SessionFactory sessionFactory;
	private ConfluenceIndexer confluenceIndexer;
	private PagePermissionsDelegate pagePermissionsDelegate;
	private SpacePermissionsDelegate spacePermissionsDelegate;

	/**
	 * Looks up the component on the first call and returns the cached field after that; the
	 * getters below follow the same pattern, each with its own component name.
	 */
	private PagePermissionsDelegate getPagePermissionsDelegate() {
		if (pagePermissionsDelegate == null) {
			pagePermissionsDelegate = (PagePermissionsDelegate) ContainerManager
					.getComponent("pagePermissionsDelegate");
		}
		return pagePermissionsDelegate;
	}
	
	private SpacePermissionsDelegate getSpacePermissionsDelegate() {
		if (spacePermissionsDelegate == null) {
			spacePermissionsDelegate = (SpacePermissionsDelegate) ContainerManager
					.getComponent("spacePermissionsDelegate");
		}
		return spacePermissionsDelegate;
	}	
	private PageManager getPageManager() {
		if (pageManager == null) {
			pageManager = (PageManager) ContainerManager
					.getComponent("pageManager");
		}
		return pageManager;
	}
	
	private ContentEntityManager getContentEntityManager() {
		if (contentEntityManager == null) {
			contentEntityManager = (ContentEntityManager) ContainerManager
					.getComponent("contentEntityManager");
		}
		return contentEntityManager;
	}

	private PermissionManager getPermissionManager() {
		if (permissionManager == null) {
			permissionManager = (PermissionManager) ContainerManager
					.getComponent("permissionManager");
		}
		return permissionManager;
	}

	private SpaceManager getSpaceManager() {
		if (spaceManager == null) {
			spaceManager = (SpaceManager) ContainerManager
					.getComponent("spaceManager");
		}
		return spaceManager;
	}

	private BootstrapManager getBootstrapManager() {
		if (bootstrapManager == null) {
			bootstrapManager = (BootstrapManager) ContainerManager
					.getComponent("bootstrapManager");
		}
		return bootstrapManager;
	}

	private UserAccessor getUserAccessor() {
		if (userAccessor == null) {
			userAccessor = (UserAccessor) ContainerManager
					.getComponent("userAccessor");
		}
		return userAccessor;
	}

	private SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = (SessionFactory) ContainerManager
					.getComponent("sessionFactory");
		}
		return sessionFactory;
	}

	/**
	 * The indexer is registered under the name "indexer", not under its type name.
	 */
	private ConfluenceIndexer getConfluenceIndexer() {
		if (confluenceIndexer == null) {
			confluenceIndexer = (ConfluenceIndexer) ContainerManager
					.getComponent("indexer");
		}
		return confluenceIndexer;
	}

	/**
	 * With a servlet request present, the user is resolved from the request's remote user name,
	 * and a request with no name yields null. The accessor is cast to bucket.user.UserAccessor for
	 * the getUser call. Outside a request, the thread-local authenticated user is used instead.
	 */
	private User getRemoteUser() {
		User remoteUser = null;
		HttpServletRequest request = ServletActionContext.getRequest();
		if (request != null) {
			String remoteUserName = request.getRemoteUser();
			if (remoteUserName != null) {
				remoteUser = ((bucket.user.UserAccessor) getUserAccessor())
						.getUser(remoteUserName);
			}
		} else {
			remoteUser = AuthenticatedUserThreadLocal.getUser();
		}
		return remoteUser;
	}

	/**
	 * Permission checks are off here, so every edit, create and administer flag in the result is
	 * true.
	 */
	public ArrayList getChildren(String pageID) {
		return getChildrenAndPermissions(pageID, false);
	}

	/**
	 * Returns null for a null or "null" id, for an id that resolves to nothing, and for an empty
	 * result; otherwise returns PageData nodes built from pages, blog posts, spaces or prebuilt
	 * news nodes. Permission flags are computed only when checkPermissions is true.
	 */
	public ArrayList getChildrenAndPermissions(String pageID, boolean checkPermissions) {
		if (pageID == null || "null".equalsIgnoreCase(pageID)) {
			return null;
		}
		// Uses the thread-local user, unlike setPageParent, which resolves the user through
		// getRemoteUser.
		User user = AuthenticatedUserThreadLocal.getUser();
		List permittedEntities = null;
		// -1 matches no page id, so no child is marked "homepage" unless a home page is found
		// below.
		long homeId = -1;
		try {
			// A non-numeric id throws here and is handled in the catch block, where the special
			// ids and space keys are parsed.
			long pageid = Long.parseLong(pageID);

			EntityObject root = getContentEntityManager().getById(pageid);
			// A numeric id that is not a Page leaves the list null, so the method returns null.
			if (root instanceof Page) {
				permittedEntities = SortedPageManager.getSortedPageManager().getSortedChildren(
						(Page) root);
				// The home page of the root's space is remembered so that, if it appears among the
				// children, it is typed "homepage".
				Page homepage = ((Page) root).getSpace().getHomePage();
				if (homepage != null) {
					homeId = homepage.getId();
				}
			}
		} 
		catch (NumberFormatException e) {
			// Dashboard level: the spaces the user may view, ordered by SpaceNameComparator.
			if ("@DASHBOARD@".equalsIgnoreCase(pageID)) {
				// return spaces
				permittedEntities = getPermissionManager().getPermittedEntities(
						user, Permission.VIEW, getSpaceManager().getAllSpaces());
				Collections.sort(permittedEntities, new SpaceNameComparator());
			}
			else if (pageID.indexOf("@news") > -1) {
				permittedEntities = new ArrayList();
				String[] params = pageID.split("-");
				Space space = getSpaceManager().getSpace(params[1]);
				// The space's blog posts, filtered to those the user may view, feed all four news
				// levels.
				List blogposts = getPermissionManager().getPermittedEntities(user, Permission.VIEW, getPageManager().getBlogPosts(space, true));
				Calendar calendar = Calendar.getInstance();
				// Year level: TreeMap keys collapse duplicate years and iterate in ascending
				// string order, which is numeric order for four-digit years. Each year becomes an
				// "@newsY-key-year" node.
				if ("@news".equalsIgnoreCase(params[0])) {
					TreeMap years = new TreeMap ();
					Iterator blogPostIterator = blogposts.iterator ();
					while (blogPostIterator.hasNext ()) {
						BlogPost blogPost = (BlogPost)blogPostIterator.next ();
						Date date = blogPost.getCreationDate ();
						calendar.setTime (date);
						years.put (String.valueOf (calendar.get (Calendar.YEAR)), "");
					}
					Iterator yearsIterator = years.keySet ().iterator ();
					while (yearsIterator.hasNext ()) {
						String year = (String)yearsIterator.next ();
						permittedEntities.add (new PageData (
								"@newsY-" + space.getKey () + "-" + year,
								pageID, 
								year, 
								true, 
								"blogpost", 
								"News for " + year, 
								getBootstrapManager().getWebAppContextPath() + "/display/" + space.getKey () + "/" + year, 
								false,
								false,
								false));							
					}		
				}
				else if ("@newsY".equalsIgnoreCase(params[0])) {
					// Month level: the pattern "MMMMM" formats the full month name in the default
					// locale.
					SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance();
					sdf.applyPattern("MMMMM");
					TreeMap months = new TreeMap ();
					String year = params [2];
					int yearNum = Integer.parseInt (year);
					Iterator blogPostIterator = blogposts.iterator ();
					while (blogPostIterator.hasNext ()) {
						BlogPost blogPost = (BlogPost)blogPostIterator.next ();
						Date date = blogPost.getCreationDate ();
						calendar.setTime (date);
						if (calendar.get (Calendar.YEAR) == yearNum) {
							// Calendar.MONTH is zero-based, so 1 is added. Padding to two digits
							// keeps the TreeMap string order the same as calendar order: unpadded,
							// "10" would sort before "9", but "09" sorts before "10".
							String monthNum = String.valueOf (calendar.get (Calendar.MONTH) + 1);
							if (monthNum.length() < 2) {
								monthNum = "0" + monthNum;
							}
							String monthName = monthNum;
							try {
								// If formatting throws ClassCastException, the label stays the
								// two-digit month number.
								monthName = sdf.format (date);
							}
							catch (ClassCastException cce) {
								// fall back to the month number
							}
							// Several posts in the same month overwrite the same key with the same
							// label, so each month appears once.
							months.put (monthNum, monthName);
						}
					}						
					Iterator monthsIterator = months.keySet ().iterator ();
					while (monthsIterator.hasNext ()) {
						String month = (String)monthsIterator.next ();
						// The child id carries the padded month, for example
						// "@newsM-DOC-<year>-03", which the month level below parses back.
						permittedEntities.add (new PageData (
								"@newsM-" + space.getKey () + "-" + year + "-" + month,
								pageID, 
								(String)months.get (month), 
								true, 
								"blogpost", 
								"News for " + months.get (month) + " " + year, 
								getBootstrapManager().getWebAppContextPath() + "/display/" + space.getKey () + "/" + year + "/" + month, 
								false,
								false,
								false));							
					}					
				}
				else if ("@newsM".equalsIgnoreCase(params[0])) {
					// Day level: the padded month string from the id is reused in child ids and
					// labels, while 1 is subtracted from it to compare with the zero-based
					// Calendar.MONTH.
					SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance();
					sdf.applyPattern("dd");
					TreeMap days = new TreeMap ();
					String year = params [2];
					int yearNum = Integer.parseInt (year);
					String month = params [3];
					int monthNum = Integer.parseInt (month) - 1;
					Iterator blogPostIterator = blogposts.iterator ();
					while (blogPostIterator.hasNext ()) {
						BlogPost blogPost = (BlogPost)blogPostIterator.next ();
						Date date = blogPost.getCreationDate ();
						calendar.setTime (date);
						if (calendar.get (Calendar.YEAR) == yearNum && calendar.get (Calendar.MONTH) == monthNum) {
							String day = String.valueOf (calendar.get (Calendar.DATE));
							// Days are padded like months so that "05" sorts before "12".
							if (day.length() < 2) {
								day = "0" + day;
							}
							days.put (day, "");
						}
					}						
					Iterator daysIterator = days.keySet ().iterator ();
					while (daysIterator.hasNext ()) {
						String day = (String)daysIterator.next ();
						// The label reads day/month/year, for example "News for 05/03/<year>", and
						// the URL ends with a slash.
						permittedEntities.add (new PageData (
								"@newsD-" + space.getKey () + "-" + year + "-" + month + "-" + day,
								pageID, 
								day, 
								true, 
								"blogpost", 
								"News for " + day + "/" + month + "/" + year, 
								getBootstrapManager().getWebAppContextPath() + "/display/" + space.getKey () + "/" + year + "/" + month + "/" + day + "/", 
								false,
								false,
								false));							
					}					
				}
				else if ("@newsD".equalsIgnoreCase(params[0])) {
					// The leaf level returns the matching BlogPost objects themselves; the loop
					// after the try/catch turns them into PageData.
					String year = params [2];
					int yearNum = Integer.parseInt (year);
					String month = params [3];
					int monthNum = Integer.parseInt (month) - 1;
					String day = params [4];
					int dayNum = Integer.parseInt (day);
					Iterator blogPostIterator = blogposts.iterator ();
					while (blogPostIterator.hasNext ()) {
						BlogPost blogPost = (BlogPost)blogPostIterator.next ();
						Date date = blogPost.getCreationDate ();
						calendar.setTime (date);
						if (calendar.get (Calendar.YEAR) == yearNum && 
								calendar.get (Calendar.MONTH) == monthNum &&
								calendar.get (Calendar.DATE) == dayNum) {
							permittedEntities.add (blogPost);
						}
					}								
				}
			}
			else {
				// return the pages for space with pageID=spaceKey
				Space space = getSpaceManager().getSpace(pageID);
				if (space != null) {
					permittedEntities = getPermissionManager().getPermittedEntities(
							user, Permission.VIEW, getPageManager().getTopLevelPages(space));
					// The News node is appended after the top-level pages only when the space has
					// blog posts.
					if (getPageManager().spaceHasBlogPosts(space.getKey())) {
						permittedEntities.add (new PageData (
								"@news-" + space.getKey (),
								pageID, 
								"News", 
								true, 
								"blogpost", 
								"News", 
								getBootstrapManager().getWebAppContextPath() + "/pages/viewrecentblogposts.action?key=" + space.getKey (), 
								false,
								false,
								false));							
					}

					if (space.getHomePage() != null) {
						homeId = space.getHomePage().getId();
					}
				}
			}
		}
		// Callers get null, not an empty list, when there is nothing to show.
		if (permittedEntities == null || permittedEntities.size() == 0) {
			return null;
		}
		ArrayList children = new ArrayList();
		Iterator iterator = permittedEntities.iterator();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			if (o instanceof Page) {
				Page page = (Page) o;
				String pageType = "page";
				// homeId was set either from the root page's space or from the space-key branch.
				if (page.getId() == homeId) {
					pageType = "homepage";
				}
				// Edit is checked against the page itself and create against the page's space.
				children.add(new PageData(page.getIdAsString(), pageID,
						page.getTitle(), page.hasChildren(), pageType,
						"Modified by '" + page.getLastModifierName()
								+ "' on " + page.getLastModificationDate(),
						getBootstrapManager().getWebAppContextPath()	+ page.getUrlPath(),
						!checkPermissions || getPagePermissionsDelegate().canEdit(user, page),
						!checkPermissions || getPagePermissionsDelegate().canCreate(user, page.getSpace()),
						false));
			}
			else if (o instanceof BlogPost) {

				BlogPost blogpost = (BlogPost) o;
				// Blog posts are leaves: the has-children flag and the create flag are false even
				// when checks are off.
				children.add(new PageData(blogpost.getIdAsString(), pageID,
						blogpost.getTitle(), false, "blogpost",
						"Modified by '" + blogpost.getLastModifierName()
								+ "' on " + blogpost.getLastModificationDate(),
						getBootstrapManager().getWebAppContextPath()	+ blogpost.getUrlPath(),
						!checkPermissions || getPagePermissionsDelegate().canEdit(user, blogpost),
						false,
						false));
			}

			else if (o instanceof Space) {

				// A space has children when its page total is above zero. Its description supplies
				// the modifier and date, and only spaces get the administer flag.
				Space space = (Space) o;
				SpaceDescription spaceDescription = space.getDescription();
				children
						.add(new PageData(
								space.getKey(),
								pageID,
								space.getName(),
								getSpaceManager().findPageTotal(space) > 0,
								"space",
								"Modified by '"
										+ spaceDescription
												.getLastModifierName() + "' on "
										+ spaceDescription.getLastModificationDate(),
								getBootstrapManager().getWebAppContextPath() + "/display/"
										+ space.getKey(),
										!checkPermissions || getSpacePermissionsDelegate().canEdit (user, space),
										!checkPermissions || getPagePermissionsDelegate().canCreate(user, space),
										!checkPermissions || getSpacePermissionsDelegate().canAdminister(user, space)
												));
			}
			else if (o instanceof PageData) {
				// Prebuilt news nodes pass through unchanged; objects of any other type are
				// dropped.
				children.add(o);
			}
		}
		return children;
	}

	public boolean setPageParent(String id, String parentId) {
		Page newParentPage = null;
		Page page = null;
		Space newSpace = null;
		try {
			long pageid = Long.parseLong(id);
			page = (Page) getPageManager().getById(pageid);
		}
		catch (NumberFormatException e) {
			
		}
		try {
			long pageid = Long.parseLong(parentId);
			newParentPage = (Page) getPageManager().getById(pageid);
			if (newParentPage != null) {
				newSpace = getSpaceManager().getSpace(newParentPage.getSpaceKey());
			}
		}
		catch (NumberFormatException e) {
			if (!"@DASHBOARD@".equalsIgnoreCase(parentId)) {
				newSpace = getSpaceManager().getSpace(parentId);
			}
		}
		// The user needs edit rights on the page and create rights in the target space; remove
		// rights are needed only when the page leaves its current space.
		User user = getRemoteUser();
		if (page != null && newSpace != null && getPagePermissionsDelegate().canEdit(user, page)
				&& getPagePermissionsDelegate().canCreate(user, newSpace)
				&& (newSpace.equals(page.getSpace()) || getPagePermissionsDelegate().canRemove(user, page))) {
			if (!newSpace.equals(page.getSpace())) {
				// Space has changed, so rename this page and its descendents where titles clash in the new space
				List descendants = page.getDescendents ();
				descendants.add (page);
				Iterator iterator = descendants.iterator ();
				while (iterator.hasNext ()) {
					Page movedPage = (Page)iterator.next ();
					if (getPageManager().getPage(newSpace.getKey (), movedPage.getTitle()) != null) {
						// Pick a unique name in the new space
						Page original;
						try {
							// The unmodified clone is passed to saveContentEntity as the prior
							// version of the renamed page. If cloning fails, the loop stops and
							// the remaining pages keep their titles.
							original = (Page)movedPage.clone ();
						} catch (CloneNotSupportedException e) {
							break;
						}
						int count = 0;
						// Picks the lowest free suffix. If "Plan" and "Plan (1)" exist in the new
						// space, count tries 1, which is taken, then 2, so the title becomes "Plan
						// (2)".
						do {
							count++;
						} while (getPageManager().getPage(newSpace.getKey (), movedPage.getTitle() + " (" + String.valueOf (count) + ")") != null);
						movedPage.setTitle (movedPage.getTitle() + " (" + String.valueOf (count) + ")");
						getPageManager().saveContentEntity (movedPage, original, new DefaultSaveContext ());
					}
				}
			}
			List pagesToIndex = new ArrayList ();
			// moveHierarchy fills pagesToIndex with the pages to reindex after the flush.
			getSpaceManager().moveHierarchy(page, newParentPage, newSpace, getRemoteUser(),
					true, pagesToIndex);
			try {
				// The current session is fetched with allowCreate false and flushed with AUTO mode
				// so that the move is written before indexing. A Hibernate failure returns false
				// and skips indexing.
				Session session = SessionFactoryUtils
						.getSession(getSessionFactory(), false);
				session.setFlushMode(FlushMode.AUTO);
				session.flush();
			} catch (HibernateException e) {
				return false;
			}
			// Reindexes each page that moveHierarchy reported.
			Iterator iterator = pagesToIndex.iterator ();
			while (iterator.hasNext ()) {
				Page pageToIndex = (Page)iterator.next ();
				getConfluenceIndexer().index(pageToIndex);
			}			
			return true;
		}
		return false;
	}
}
