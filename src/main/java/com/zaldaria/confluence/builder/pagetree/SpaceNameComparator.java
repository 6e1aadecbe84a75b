/*
 * Orders spaces or plain strings by name using the library's natural string comparison, reading a
 * Space by its name and a String as itself.
 */
package com.zaldaria.confluence.builder.pagetree;

import com.atlassian.confluence.spaces.Space;
import com.eekboom.utils.Strings;

import java.util.Comparator;

public class SpaceNameComparator implements Comparator {

  public int compare(Object o1, Object o2) {
    String string1 = getSpaceTitle(o1);
    String string2 = getSpaceTitle(o2);

    return Strings.compareNatural(string1, string2);
  }

  private String getSpaceTitle(Object object) {
    if (object instanceof Space) {
      return ((Space)object).getName();
    }
    else if (object instanceof String) {
      return (String)object;
    }
    else {
      // Any other object, null included, compares as the empty string.
      return "";
    }
  }
}
