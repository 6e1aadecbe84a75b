/* Stand-in for the Confluence host API: which parts of wiki markup a render handles, as flags. */
package com.atlassian.renderer.v2;

public class RenderMode {
    public static final RenderMode ALL = new RenderMode(0xFFFFFFFFL);
    public static final RenderMode NO_RENDER = new RenderMode(0);
    public static final RenderMode SIMPLE_TEXT = new RenderMode(0x1FL);

    private final long flags;

    private RenderMode(long flags) { this.flags = flags; }

    public static RenderMode suppress(long flags) { return new RenderMode(ALL.flags & ~flags); }

    public long getFlags() { return flags; }
}
