/* Stand-in for the Confluence host API: attachments and their bytes, in memory. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AttachmentManager {
    private final List attachments = new ArrayList();
    private final Map data = new HashMap();

    public List getAttachments(ContentEntityObject content) {
        List list = new ArrayList();
        for (Iterator i = attachments.iterator(); i.hasNext();) {
            Attachment a = (Attachment) i.next();
            if (a.getContent() == content)
                list.add(a);
        }
        return list;
    }

    /**
     * This stub ignores the previous version, while Confluence keeps it as an older version of the
     * attachment.
     */
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        attachments.add(attachment);
        data.put(attachment, bytes.toByteArray());
    }

    public byte[] getAttachmentData(Attachment attachment) { return (byte[]) data.get(attachment); }
}
