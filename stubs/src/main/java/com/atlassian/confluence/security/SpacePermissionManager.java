/* Stand-in for the Confluence host API: space permissions by their names, with the plain rights of PermissionManager. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public class SpacePermissionManager {
    private PermissionManager permissionManager;

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }

    /** VIEWSPACE and USECONFLUENCE are everyone's; SETSPACEPERMISSIONS and ADMINISTRATECONFLUENCE administer; the rest edit. */
    public boolean hasPermission(String type, Space space, User user) {
        if ("VIEWSPACE".equals(type) || "USECONFLUENCE".equals(type))
            return true;
        if ("SETSPACEPERMISSIONS".equals(type) || "ADMINISTRATECONFLUENCE".equals(type))
            return permissionManager.hasPermission(user, Permission.ADMINISTER, space);
        return permissionManager.hasPermission(user, Permission.EDIT, space);
    }
}
