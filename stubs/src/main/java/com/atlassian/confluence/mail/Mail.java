/* Stand-in for the Confluence host API: a mail in a space's archive. */
package com.atlassian.confluence.mail;

import com.atlassian.confluence.core.SpaceContentEntityObject;

import java.util.Date;

/**
 * A mail kept as space content: the subject is stored as the title and the body as the content,
 * and the canonical subject drops leading Re:, Fw: or Fwd: prefixes.
 */
public class Mail extends SpaceContentEntityObject {
    private String from;
    private String recipients;
    private String messageId;
    private String inReplyTo;
    private Date sentDate;

    public String getType() { return "mail"; }

    public String getUrlPath() { return "/display/" + getSpaceKey() + "/mail/" + getId(); }

    public String getSubject() { return getTitle(); }
    public void setSubject(String subject) { setTitle(subject); }

    /** The subject without any "Re:" or "Fwd:" in front. */
    public String getCanonicalSubject() { return getSubject() == null ? null : getSubject().replaceFirst("^(?i)((re|fwd?):\\s*)+", ""); }

    public String getDisplayableSubject() { return getSubject() == null || getSubject().length() == 0 ? "(no subject)" : getSubject(); }

    public String getDisplayableCanonicalSubject() {
        String subject = getCanonicalSubject();
        return subject == null || subject.length() == 0 ? "(no subject)" : subject;
    }

    public String getMessageBody() { return getContent(); }

    /** The body without the lines quoted from earlier mails. */
    public String getUnquotedTextForSummary() { return getContent().replaceAll("(?m)^>.*(\n|$)", "").trim(); }

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getRecipients() { return recipients; }
    public void setRecipients(String recipients) { this.recipients = recipients; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getInReplyTo() { return inReplyTo; }
    public void setInReplyTo(String inReplyTo) { this.inReplyTo = inReplyTo; }
    public Date getSentDate() { return sentDate; }
    public void setSentDate(Date sentDate) { this.sentDate = sentDate; }
}
