/* Stand-in for the Confluence host API: the user bound to the current thread. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal user = new ThreadLocal();

    public static User getUser() { return (User) user.get(); }

    public static void setUser(User u) { user.set(u); }
}
