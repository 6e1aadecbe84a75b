/* Stand-in for the Confluence host API: a file attached to content. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.core.bean.EntityObject;

public class Attachment extends EntityObject {
    private String fileName;
    private String contentType;
    private long fileSize;
    private String comment;
    private ContentEntityObject content;

    public Attachment() {
    }

    public Attachment(String fileName, String contentType, long fileSize, String comment) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.fileSize = fileSize;
        this.comment = comment;
    }

    public String getFileName() { return fileName; }
    public String getContentType() { return contentType; }
    public long getFileSize() { return fileSize; }
    public String getComment() { return comment; }
    public ContentEntityObject getContent() { return content; }
    public void setContent(ContentEntityObject content) { this.content = content; }
}
