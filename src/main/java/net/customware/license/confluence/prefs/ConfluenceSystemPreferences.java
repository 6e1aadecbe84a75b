/*
 * Keeps java.util.prefs system-node values in Confluence's Bandana store under the global context.
 * Each preference becomes one flat Bandana entry whose key joins a prefix, the node's absolute
 * path and the preference key. Reads, writes and removals go through getSpi, putSpi and removeSpi.
 * Child nodes are new instances linked to their parent.
 */
package net.customware.license.confluence.prefs;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.spring.container.ContainerManager;

import java.util.prefs.AbstractPreferences;

import net.customware.license.support.AbstractLicensePreferences;

/**
 * System preferences kept in Confluence's global Bandana context, so every user reads and writes
 * the same data.
 */
public class ConfluenceSystemPreferences extends AbstractLicensePreferences {

    private static final String PREFIX = "java.util.prefs:";
    /**
     * Cached per node, so each child node looks the manager up again on its own first use.
     */
    private BandanaManager bandanaManager;

    public ConfluenceSystemPreferences() {
        super();
    }

    protected ConfluenceSystemPreferences(ConfluenceSystemPreferences parent, String name) {
        super(parent,name);
    }

    /**
     * Marks these nodes as system nodes rather than user nodes.
     */
    public boolean isUserNode() {
        return false;
    }

    /**
     * The container lookup waits until a value is first read or written, not when the node is
     * built.
     */
    private BandanaManager getBandanaManager() {
        if ( bandanaManager == null ) {
            bandanaManager = (BandanaManager)ContainerManager.getComponent("bandanaManager");
        }
        return bandanaManager;
    }

    /**
     * Gives null when nothing is stored; the cast expects the String values that putSpi writes.
     */
    protected String getSpi(String key) {
        return (String)getBandanaManager().getValue(new ConfluenceBandanaContext(),getFullPath(key));
    }

    /**
     * Key "k" on node "/a/b" becomes "java.util.prefs:/a/b//k", as for user preferences.
     */
    private String getFullPath(String key) {
        return new StringBuffer().append(PREFIX).append(absolutePath()).append("//").append(key).toString();
    }

    protected void putSpi(String key, String value) {
        getBandanaManager().setValue(new ConfluenceBandanaContext(),getFullPath(key),value);
    }

    /**
     * A removal writes null for the key rather than calling a separate delete.
     */
    protected void removeSpi(String key) {
        getBandanaManager().setValue(new ConfluenceBandanaContext(),getFullPath(key),null);
    }

    /**
     * The parent link makes absolutePath() nest, so child "b" of node "/a" reads and writes under
     * "/a/b".
     */
    protected AbstractPreferences childSpi(String name) {
        return new ConfluenceSystemPreferences(this,name);
    }

}
