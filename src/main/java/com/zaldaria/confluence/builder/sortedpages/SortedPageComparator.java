/*
 * Orders pages by stored sort id using natural string comparison, placing pages without an id
 * after those that have one.
 */
package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.pages.Page;
import com.eekboom.utils.Strings;

import java.util.Comparator;

public class SortedPageComparator implements Comparator {

	/**
	 * Returns 1 when only the first item has no sort id. For example, (null, "2") yields 1, so
	 * pages without an id sort last. Objects that are not pages get "" and are compared as having
	 * an id.
	 */
	public int compare(Object o1, Object o2)
	{
		String sort1 = getSortId(o1);
		String sort2 = getSortId(o2);
		
		if ( sort1 == null && sort2 == null )
		{
			return 0;
		}
		
		if ( sort1 == null )
		{
			return 1;
		}
		
		if ( sort2 == null )
		{
			return -1;
		}
		
		return Strings.compareNatural(sort1, sort2);
	}
    
	private String getSortId( Object object )
	{
		if ( object instanceof Page )
		{
			return SortedPageManager.getSortedPageManager().getSortId((Page)object);
		}

		return "";
	}
}
