/*
 * Backs the manage-layouts page for a space. doDefault lets the page open only for a logged-in
 * user who holds the global MANAGE_LAYOUTS builder permission. The getters then give the page the
 * web app context path, a preview URL, the space's layout id and whether the space uses the
 * builder theme. getContextPath and getBuilderThemed use the bootstrap and theme managers, so
 * their setters must have run before those getters are called.
 */
package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.zaldaria.confluence.builder.themeadmin.ImportLayoutsAction;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.user.User;

/**
 * This class deals mapping server side actions to the manage layouts page.
 */
public class ManageLayoutsAction extends AbstractSpaceAction {    
    
    /**
     * Result name returned by both refusal branches of doDefault; each branch also records its own
     * action error first.
     */
    private final String ACCESS_DENIED = "accessDenied";
    private BootstrapManager bootstrapManager;
    private ThemeManager themeManager;
    private WebResourceManager webResourceManager;
    
    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }
    
    public void setWebResourceManager(WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }
    
    /**
     * Mapped to doDefault, this method checks that the current user is logged
     * in and may manage layouts. 
     */
    public String doDefault() {
        User user = AuthenticatedUserThreadLocal.getUser();
        if (user==null) {
            addActionError("You must be logged in to use this functionality");
            return ACCESS_DENIED;
        }
        // The null-user check returns first, so hasGlobalPermission is never given a null user
        // from here.
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.MANAGE_LAYOUTS)) {
            addActionError("You do not have permission to use this functionality");
            return ACCESS_DENIED;
        }
        
        return SUCCESS;
    }

    /** Returns the context path of the app */
    public String getContextPath() {
        return bootstrapManager.getWebAppContextPath();
    }
    
    
    /**
     * Builds a context-relative path for the preview. If the key names a space, that space's home
     * page is used. If not, the site home page setting is read as a space key and that space's
     * home page is used. In every other case the result is /dashboard.action. An existing space
     * with no home page goes straight to the dashboard, not to the site home. Example: a space
     * whose home page id is 42 gives "/pages/viewpage.action?pageId=42".
     */
    public String getPreviewURL() {
        String space = null;
        
        Space s = spaceManager.getSpace(key);
        if (s!=null) {
            if (s.getHomePage()!=null)
                space = "/pages/viewpage.action?pageId="+s.getHomePage().getIdAsString();   
        } else {
            // The site home page setting is looked up as a space key, not as a page id.
            String globalHome = this.getGlobalSettings().getSiteHomePage();
            if (globalHome!=null) {
                Space gs = spaceManager.getSpace(globalHome);
                if (gs!=null && gs.getHomePage()!=null)
                    space = "/pages/viewpage.action?pageId="+gs.getHomePage().getIdAsString();                 
            }            
        }
        if (space==null) {
            space = "/dashboard.action";
        }
        
               
        return space;
    }


    /** Returns the id of the current layout */
    public String getDefaultLayout() {
        // Uses the space key held by the action.
        return LayoutManager.getLayoutManager().getSpaceLayoutId(key);
    }
    
    /** 
     * Returns true if the current theme is the builder theme
     */
    public boolean getBuilderThemed() {
        // The comparison ignores case and is called on the constant, so a null theme key gives
        // false rather than an exception.
        return ImportLayoutsAction.THEMEKEY.equalsIgnoreCase(themeManager.getSpaceThemeKey(key));
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }
    
}
