package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.eekboom.utils.Strings;

import java.util.Comparator;

/**
 * Orders pages by title in natural order, so "Page 2" comes before "Page 10".
 */
public class NaturalPageComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return Strings.compareNatural(getTitle(o1), getTitle(o2));
	}

	private String getTitle(Object object) {
		if (object instanceof ContentEntityObject)
			return ((ContentEntityObject)object).getTitle();
		return "";
	}
}
