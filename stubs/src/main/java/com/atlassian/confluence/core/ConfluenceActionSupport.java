/* Stand-in for the Confluence host API: the base of every action. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.User;
import com.opensymphony.xwork.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {
    protected SettingsManager settingsManager;
    protected PermissionManager permissionManager;
    protected BootstrapManager bootstrapManager;
    protected SpacePermissionManager spacePermissionManager;

    public String getText(String key) { return new I18NBean().getText(key); }

    public String getText(String key, Object[] args) { return new I18NBean().getText(key, args); }

    public Settings getGlobalSettings() { return settingsManager.getGlobalSettings(); }

    public User getRemoteUser() { return AuthenticatedUserThreadLocal.getUser(); }

    public BootstrapManager getBootstrapManager() { return bootstrapManager; }

    public void setSettingsManager(SettingsManager settingsManager) { this.settingsManager = settingsManager; }

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }

    public void setBootstrapManager(BootstrapManager bootstrapManager) { this.bootstrapManager = bootstrapManager; }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) { this.spacePermissionManager = spacePermissionManager; }
}
