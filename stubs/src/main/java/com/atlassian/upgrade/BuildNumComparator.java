/* Stand-in for the Confluence host API: orders build numbers as numbers. */
package com.atlassian.upgrade;

import java.util.Comparator;

public class BuildNumComparator implements Comparator {
    public int compare(Object a, Object b) {
        return Long.valueOf(String.valueOf(a).trim()).compareTo(Long.valueOf(String.valueOf(b).trim()));
    }
}
