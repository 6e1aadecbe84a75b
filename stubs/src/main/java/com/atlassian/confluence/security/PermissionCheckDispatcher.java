/* Stand-in for the Confluence host API: whether the current user may call an action URL; actions other than viewing need a login. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class PermissionCheckDispatcher {
    public boolean isPermitted(String url) {
        return AuthenticatedUserThreadLocal.getUser() != null || url.matches("/(display|pages/view[a-z]*\\.action).*");
    }
}
