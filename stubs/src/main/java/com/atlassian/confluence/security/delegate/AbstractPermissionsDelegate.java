/* Stand-in for the Confluence host API: the rights on one kind of content, as PermissionManager gives them. */
package com.atlassian.confluence.security.delegate;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;

public abstract class AbstractPermissionsDelegate {
    protected PermissionManager permissionManager;

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }

    public boolean canView(User user, Object target) { return permissionManager.hasPermission(user, Permission.VIEW, target); }

    public boolean canEdit(User user, Object target) { return permissionManager.hasPermission(user, Permission.EDIT, target); }

    public boolean canRemove(User user, Object target) { return permissionManager.hasPermission(user, Permission.REMOVE, target); }

    public boolean canExport(User user, Object target) { return permissionManager.hasPermission(user, Permission.EXPORT, target); }

    /** Creating content in the container, a space or the whole site. */
    public boolean canCreate(User user, Object container) { return permissionManager.hasCreatePermission(user, container, Object.class); }

    /** With no target, answers as for a Confluence administrator. */
    public boolean canAdminister(User user, Object target) { return permissionManager.hasPermission(user, Permission.ADMINISTER, target); }
}
