/* Stand-in for the Confluence host API: who watches which page or space, in memory. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.HashMap;
import java.util.Map;

public class NotificationManager {
    private final Map notifications = new HashMap();

    private static String key(User user, Object watched) { return user.getName() + "\n" + watched; }

    public void addPageNotification(User user, AbstractPage page) { notifications.put(key(user, page), new Notification(user.getName(), page)); }

    public void addSpaceNotification(User user, Space space) { notifications.put(key(user, space.getKey()), new Notification(user.getName(), space)); }

    public Notification getNotificationByUserAndPage(User user, AbstractPage page) { return (Notification) notifications.get(key(user, page)); }

    public Notification getNotificationByUserAndSpace(User user, String spaceKey) { return (Notification) notifications.get(key(user, spaceKey)); }

    /** With no page, whether the user watches the space; else whether the user watches the page. */
    public boolean isUserWatchingPageOrSpace(User user, Space space, AbstractPage page) {
        return page == null ? space != null && getNotificationByUserAndSpace(user, space.getKey()) != null : getNotificationByUserAndPage(user, page) != null;
    }
}
