/*
 * Supplies the java.util.prefs roots for the license code. Each root is created on its first
 * request and the same instance is returned afterwards, with the system and user roots kept
 * separately.
 */
package net.customware.license.confluence.prefs;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class ConfluencePreferencesFactory implements PreferencesFactory {

    private Preferences systemRoot;
    private Preferences userRoot;

    public Preferences systemRoot() {
        if ( systemRoot == null ) {
            systemRoot = new ConfluenceSystemPreferences();
        }
        return systemRoot;
    }

    public Preferences userRoot() {
        if ( userRoot == null ) {
            userRoot = new ConfluenceUserPreferences();
        }
        return userRoot;
    }

}
