/* Stand-in for the Confluence host API. */
package com.atlassian.renderer;

public interface WikiStyleRenderer {
    String convertWikiToXHtml(RenderContext context, String wiki);
}
