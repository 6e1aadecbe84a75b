/* Stand-in for the Confluence host API: a user watching a page or a space. */
package com.atlassian.confluence.mail.notification;

public class Notification {
    private final String userName;
    private final Object watched;

    public Notification(String userName, Object watched) {
        this.userName = userName;
        this.watched = watched;
    }

    public String getUserName() { return userName; }
    public Object getWatched() { return watched; }
}
