/* Stand-in for the Confluence host API. */
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) { super(message); }
}
