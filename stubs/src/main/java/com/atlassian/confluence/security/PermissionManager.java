/*
 * Stand-in for the Confluence host API, with plain rights: a Confluence administrator may do
 * everything, a space's creator administers it, a logged-in user may view, create and edit
 * everywhere, an anonymous user may only view.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionManager {
    /** The whole site, as the target of a site-wide permission. */
    public static final Object TARGET_APPLICATION = "TARGET_APPLICATION";

    public boolean isConfluenceAdministrator(User user) {
        bucket.user.UserAccessor users = (bucket.user.UserAccessor) ContainerManager.getComponent("userAccessor");
        return users.isSuperUser(user);
    }

    /** ADMINISTER with no target is left to Confluence administrators. */
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (permission == Permission.VIEW || permission == Permission.EXPORT || isConfluenceAdministrator(user))
            return true;
        if (user == null)
            return false;
        if (permission == Permission.ADMINISTER)
            return target != null && user.getName().equals(creatorOf(target));
        return true;
    }

    /** The creator of the space the target lies in. */
    private static String creatorOf(Object target) {
        if (target instanceof SpaceContentEntityObject)
            target = ((SpaceContentEntityObject) target).getSpace();
        return target instanceof Space ? ((ConfluenceEntityObject) target).getCreatorName() : null;
    }

    public boolean hasCreatePermission(User user, Object container, Class type) {
        return user != null;
    }

    public List getPermittedEntities(User user, Permission permission, List entities) {
        List permitted = new ArrayList();
        for (Iterator i = entities.iterator(); i.hasNext();) {
            Object entity = i.next();
            if (hasPermission(user, permission, entity))
                permitted.add(entity);
        }
        return permitted;
    }
}
