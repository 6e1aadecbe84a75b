/*
 * Base for license preference nodes whose values are stored elsewhere. Subclasses supply only get,
 * put, remove and child creation, while listing, flushing, syncing and node removal do nothing
 * here. The no-argument constructor makes a root node with a null parent and an empty name, as
 * AbstractPreferences requires for roots.
 */
package net.customware.license.support;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public abstract class AbstractLicensePreferences extends AbstractPreferences {

    protected AbstractLicensePreferences() {
        super(null,"");
    }

    protected AbstractLicensePreferences(AbstractLicensePreferences parent, String name) {
        super(parent,name);
    }

    /**
     * Builds an absolute path from the package name. For class a.b.C the path is /a/b, and a class
     * in the default package maps to /<unnamed>. node() then finds or creates that node in this
     * node's tree.
     */
    public Preferences nodeForPackage(Class clazz) {
        StringBuffer path = new StringBuffer("/");
        String classname = clazz.getName();
        int lastDot = classname.lastIndexOf('.');
        if ( lastDot == -1 ) {
            path.append("<unnamed>");
        }
        else {
            path.append(classname.substring(0,lastDot).replaceAll("\\.","/"));
        }

        return node(path.toString());
    }
    protected String[] childrenNamesSpi() throws BackingStoreException {
        return null;
    }

    protected void flushSpi() throws BackingStoreException {
    }

    protected String[] keysSpi() throws BackingStoreException {
        return null;
    }

    protected void removeNodeSpi() throws BackingStoreException {
    }
    protected void syncSpi() throws BackingStoreException {
    }
}
