/*
 * Stores preference values in the property set of the user bound to the calling thread, so each
 * logged-in user sees their own values. Every key is flattened into one property name made from a
 * fixed prefix, the node's absolute path and the key. Child nodes are new instances of this class
 * chained to their parent. The user accessor is looked up from the Spring container on first use
 * and cached per node.
 */
package net.customware.license.confluence.prefs;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.prefs.AbstractPreferences;

import net.customware.license.support.AbstractLicensePreferences;

public class ConfluenceUserPreferences extends AbstractLicensePreferences {

    private static final String PREFIX = "java.util.prefs:";
    private UserAccessor userAccessor;

    public ConfluenceUserPreferences() {
        super();
    }

    protected ConfluenceUserPreferences(ConfluenceUserPreferences parent, String name) {
        super(parent,name);
    }

    /**
     * Answers true directly instead of comparing against Preferences.userRoot(), which is what
     * AbstractPreferences does by default.
     */
    public boolean isUserNode() {
        return true;
    }

    /**
     * Resolves the user at call time, not at construction, so one node instance serves whichever
     * user is authenticated on the calling thread. With no such user it returns null.
     */
    private PropertySet getPropertySet() {
        User user = AuthenticatedUserThreadLocal.getUser();
        if ( user != null ) {
            return ((bucket.user.UserAccessor)getUserAccessor()).getPropertySet(user);
        }
        return null;
    }

    private UserAccessor getUserAccessor() {
        if ( userAccessor == null ) {
            userAccessor = (UserAccessor)ContainerManager.getComponent("userAccessor");
        }
        return userAccessor;
    }

    protected String getSpi(String key) {
        return getPropertySet().getText(getFullPath(key));
    }

    /**
     * Example: key "license" on node /net/customware gives
     * "java.util.prefs:/net/customware//license". The double slash separates the path from the
     * key.
     */
    private String getFullPath(String key) {
        return new StringBuffer().append(PREFIX).append(absolutePath()).append("//").append(key).toString();
    }

    protected void putSpi(String key, String value) {
        getPropertySet().setText(getFullPath(key),value);
    }

    protected void removeSpi(String key) {
        getPropertySet().remove(getFullPath(key));
    }

    protected AbstractPreferences childSpi(String name) {
        return new ConfluenceUserPreferences(this,name);
    }

}
