/*
 * Singleton that stores a page's sort id as a text content property and lists the children of a
 * page, or a space's top-level pages, filtered by VIEW permission for the thread's current user.
 * The sorted listing applies two sorts in sequence: `NaturalPageComparator` first, then
 * `SortedPageComparator`. The manager is created once, lazily, and its dependencies are filled in
 * by container autowiring.
 */
package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SortedPageManager {

	/**
	 * Content property name, formed as this class's full name plus ".sortId".
	 */
	private static final String SORT_ID = SortedPageManager.class.getName() + ".sortId";

	private ContentPropertyManager contentPropertyManager;

	private PermissionManager permissionManager;

	private PageManager pageManager;

	/**
	 * Only `Page` and `SpaceDescription` have children here. Any other type, including null,
	 * yields null, and the sorting methods pass that null through unchanged.
	 */
	public List getChildren( ContentEntityObject ceo )
	{
		User user = AuthenticatedUserThreadLocal.getUser();

		if ( ceo instanceof Page )
		{
			return permissionManager.getPermittedEntities(user, Permission.VIEW, ((Page)ceo).getChildren());
		}

		if ( ceo instanceof SpaceDescription )
		{
			return permissionManager.getPermittedEntities(user, Permission.VIEW, pageManager.getTopLevelPages(((SpaceDescription)ceo).getSpace()));
		}

		return null;
	}

	public List getNaturalSortedChildren( ContentEntityObject ceo )
	{
		List children = getChildren(ceo);

		if ( children != null )
		{
			// Sorts the returned list in place.
			Collections.sort(children, new NaturalPageComparator());
		}
		
		return children;
	}

	/**
	 * `Collections.sort` is stable, so pages with no sort id, or with equal ones, keep the order
	 * from the first sort. For example, unnumbered pages "B" and "A" come out as A, B, after all
	 * numbered pages.
	 */
	public List getSortedChildren( ContentEntityObject ceo )
	{
		List children = getNaturalSortedChildren(ceo);

		if ( children != null )
		{
			Collections.sort(children, new SortedPageComparator());
		}

		return children;
	}

	/**
	 * Returns true as soon as one child has a sort id, and false when there are none.
	 */
	public boolean hasSortedChildren( Page page )
	{
		List children = getChildren(page);

		Iterator childIterator = children.iterator();

		while ( childIterator.hasNext() ) 
		{
			Page child = (Page) childIterator.next();

			if ( getSortId(child) != null ) { return true; }
		}

		return false;
	}

	public String getSortId( Page page )
	{
		return contentPropertyManager.getTextProperty(page, SORT_ID);
	}

	public void setSortId( Page page, String sortId )
	{
		contentPropertyManager.setTextProperty(page, SORT_ID, sortId);
	}

	public void setContentPropertyManager( ContentPropertyManager contentPropertyManager )
	{
		this.contentPropertyManager = contentPropertyManager;
	}

	public void setPermissionManager( PermissionManager permissionManager )
	{
		this.permissionManager = permissionManager;
	}

	public void setPageManager( PageManager pageManager )
	{
		this.pageManager = pageManager;
	}
	
	//Singleton access
	private SortedPageManager()
	{
	}

	private static SortedPageManager sortedPageManager;

	/**
	 * The instance is assigned only after autowiring completes. If autowiring throws, the field
	 * stays null and the next call tries again.
	 */
	public static synchronized SortedPageManager getSortedPageManager()
	{
		if ( sortedPageManager == null )
		{
			SortedPageManager manager = new SortedPageManager();
			
			ContainerManager.autowireComponent(manager);
			sortedPageManager = manager;
		}

		return sortedPageManager;
	}
}
