/* Stand-in for the Confluence host API: a named page template, global or of a space. */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

public class PageTemplate {
    private final String name;
    private final String content;
    private final Space space;

    public PageTemplate(String name, String content, Space space) {
        this.name = name;
        this.content = content;
        this.space = space;
    }

    public String getName() { return name; }
    public String getContent() { return content; }
    public Space getSpace() { return space; }
}
