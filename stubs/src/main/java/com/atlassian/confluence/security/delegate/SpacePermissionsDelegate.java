/* Stand-in for the Confluence host API: rights on a space, as PermissionManager gives them. */
package com.atlassian.confluence.security.delegate;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public class SpacePermissionsDelegate {
    private PermissionManager permissionManager;

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }

    /** With no space, answers as for a Confluence administrator. */
    public boolean canAdminister(User user, Space space) {
        return space == null ? permissionManager.isConfluenceAdministrator(user) : permissionManager.hasPermission(user, Permission.ADMINISTER, space);
    }

    public boolean canView(User user, Space space) { return permissionManager.hasPermission(user, Permission.VIEW, space); }

    public boolean canEdit(User user, Space space) { return permissionManager.hasPermission(user, Permission.EDIT, space); }
}
