/* Stand-in for the Confluence host API: a resolved link. */
package com.atlassian.renderer.links;

public class Link {
    private final String url;
    private final boolean relativeUrl;

    public Link(String url, boolean relativeUrl) {
        this.url = url;
        this.relativeUrl = relativeUrl;
    }

    public String getUrl() { return url; }

    /** A relative URL lacks the web application's context path. */
    public boolean isRelativeUrl() { return relativeUrl; }
}
