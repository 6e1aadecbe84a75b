/* Stand-in for the Confluence host API. */
package com.atlassian.bandana;

public interface BandanaContext {
    boolean hasParentContext();

    BandanaContext getParentContext();
}
