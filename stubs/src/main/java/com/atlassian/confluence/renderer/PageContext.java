/* Stand-in for the Confluence host API: the render context of a page, blog post or space. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.LinkedList;

/**
 * Holds the entity, its space key for space content, and a render-mode stack that reads ALL when
 * empty.
 */
public class PageContext extends RenderContext {
    private ContentEntityObject entity;
    private String spaceKey;
    private final LinkedList renderModes = new LinkedList();

    public PageContext() {
    }

    public PageContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
        if (entity instanceof SpaceContentEntityObject)
            spaceKey = ((SpaceContentEntityObject) entity).getSpaceKey();
    }

    public ContentEntityObject getEntity() { return entity; }

    public String getSpaceKey() { return spaceKey; }

    public void pushRenderMode(RenderMode mode) { renderModes.addFirst(mode); }

    public RenderMode popRenderMode() { return (RenderMode) renderModes.removeFirst(); }

    public RenderMode getRenderMode() { return renderModes.isEmpty() ? RenderMode.ALL : (RenderMode) renderModes.getFirst(); }
}
