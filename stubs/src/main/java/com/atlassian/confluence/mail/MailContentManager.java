/* Stand-in for the Confluence host API: the mail archives, kept with the other content. */
package com.atlassian.confluence.mail;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

public class MailContentManager {
    private ContentEntityManager contentEntityManager;

    public void setContentEntityManager(ContentEntityManager contentEntityManager) { this.contentEntityManager = contentEntityManager; }

    public void saveMail(Mail mail) { contentEntityManager.saveContentEntity(mail, null); }

    public Mail getMailById(long id) {
        ContentEntityObject content = contentEntityManager.getById(id);
        return content instanceof Mail ? (Mail) content : null;
    }
}
