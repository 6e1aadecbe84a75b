/* Stand-in for the Confluence host API: the global context, or a space's, whose parent is global. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

/**
 * A null key is the global context, _GLOBAL; a space context's parent is a new global one.
 */
public class ConfluenceBandanaContext implements BandanaContext {
    private String spaceKey;

    public ConfluenceBandanaContext() {
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public ConfluenceBandanaContext(Space space) {
        this(space == null ? null : space.getKey());
    }

    public String getSpaceKey() { return spaceKey; }

    public boolean hasParentContext() { return spaceKey != null; }

    public BandanaContext getParentContext() { return spaceKey == null ? null : new ConfluenceBandanaContext(); }

    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && String.valueOf(spaceKey).equals(String.valueOf(((ConfluenceBandanaContext) o).spaceKey));
    }

    public int hashCode() { return String.valueOf(spaceKey).hashCode(); }

    public String toString() { return spaceKey == null ? "_GLOBAL" : spaceKey; }
}
