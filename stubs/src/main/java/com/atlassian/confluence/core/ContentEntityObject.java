/* Stand-in for the Confluence host API: content with a title and wiki text. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.renderer.PageContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentEntityObject extends ConfluenceEntityObject implements Cloneable {
    private String title;
    private String content = "";
    private final List labels = new ArrayList();
    private final List attachments = new ArrayList();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getIdAsString() { return String.valueOf(getId()); }
    public abstract String getType();
    public abstract String getUrlPath();

    /** The labels on this content (com.atlassian.confluence.labels.Label). */
    public List getLabels() { return labels; }
    /**
     * This stub ignores the user and returns every label, including other users' personal labels,
     * while Confluence shows each user only the labels that user may see.
     */
    public List getLabelsForDisplay(com.atlassian.user.User user) { return labels; }

    /** The first paragraph of the content. */
    public String getExcerpt() {
        String text = content == null ? "" : content.trim();
        int end = text.indexOf("\n\n");
        return end < 0 ? text : text.substring(0, end);
    }

    public List getAttachments() { return attachments; }

    public void addAttachment(com.atlassian.confluence.pages.Attachment attachment) {
        attachment.setContent(this);
        attachments.add(attachment);
    }

    public Object clone() throws CloneNotSupportedException { return super.clone(); }

    public PageContext toPageContext() { return new PageContext(this); }

    public String toString() { return getType() + ":" + title; }
}
