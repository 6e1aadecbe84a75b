/* Stand-in for the Confluence host API. */
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private Settings globalSettings = new Settings();

    public Settings getGlobalSettings() { return globalSettings; }

    /**
     * Only swaps the in-memory object, whereas Confluence's manager also stores the new settings.
     */
    public void updateGlobalSettings(Settings settings) { globalSettings = settings; }
}
