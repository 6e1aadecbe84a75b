/* Stand-in for the Confluence host API: a file attached to content. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.spring.container.ContainerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file's name, type, size and comment; its bytes come from the container's attachmentManager
 * component, and a null result becomes an IOException.
 */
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

    /** The bytes kept by the attachment manager. */
    public InputStream getContentsAsStream() throws IOException {
        byte[] data = ((AttachmentManager) ContainerManager.getComponent("attachmentManager")).getAttachmentData(this);
        if (data == null)
            throw new IOException("No data for attachment " + fileName);
        return new ByteArrayInputStream(data);
    }
    public void setContent(ContentEntityObject content) { this.content = content; }
}
