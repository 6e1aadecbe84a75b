/* Stand-in for the Confluence host API. */
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

public interface SubRenderer {
    String render(String wiki, RenderContext context, RenderMode mode);

    String render(String wiki, RenderContext context);
}
