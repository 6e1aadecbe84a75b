/*
 * Renders a watch indicator in front of a menu item's body for the signed-in user. It asks the
 * NotificationManager whether the current space is watched and, failing that, the current page. It
 * picks the eye or eye-off icon, prepends an img tag, and hands the body to
 * PermissionMacro.execute. The lazy and show-icons menu settings are read from the render context
 * with getParam. When either is absent, both are taken from the flattened layout's horizontal menu
 * and stored with addParam.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;

/**
 * A menu macro which adds a visual indicator for when the current
 * page or space is being 'watched' by the current user.
 */
public class WatchMenuMacro extends PermissionMacro {

    private NotificationManager notificationManager;
    private WebResourceManager webResourceManager;
    private SpaceManager spaceManager;

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setWebResourceManager(WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    /**
     * Look up whether the current page or space is watched and
     * prepend the appropriate icon to the body.
     *
     * @param parameters  The macro parameters
     * @param body        The macro body.
     * @param renderContext The RenderContext.
     * @return the rendered HTML output.
     * @throws com.atlassian.renderer.v2.macro.MacroException if anything goes wrong.
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        User user = AuthenticatedUserThreadLocal.getUser();
        // Anonymous viewers get an empty string: no icon and no call to the superclass, so the
        // body is dropped as well.
        if ( user == null ) return "";

        boolean watching = false;
        if (renderContext instanceof PageContext) {
            String spacekey = ((PageContext) renderContext).getSpaceKey();
            Space space = spaceManager.getSpace(spacekey);
            // A null page asks about the space alone; the page is checked only when the space is
            // not watched, so a space-level watch is enough to show the watched icon.
            watching = notificationManager.isUserWatchingPageOrSpace(user, space, null);
            if ( ! watching ) {
                ContentEntityObject entity = ((PageContext) renderContext).getEntity();
                if ( entity instanceof AbstractPage ) {
                    watching = notificationManager.isUserWatchingPageOrSpace(user, space, (AbstractPage)entity);
                }
            }

        }

        String menuicon =  watching ? "eye" : "eye-off";
 
        String img = null;

        Boolean lazy = (Boolean)getParam(MENU_LAZY, renderContext);
        Boolean showIcons = (Boolean)getParam(MENU_SHOWICONS, renderContext);
        // If either value is missing, both are looked up again; the defaults (not lazy, icons
        // shown) stay in force when no flattened layout exists.
        if ( lazy == null || showIcons == null ) {
            lazy = Boolean.FALSE;
            showIcons = Boolean.TRUE;
            Layout layout =  LayoutManager.getLayoutManager().getFlattenedLayout(renderContext);
        if ( layout != null ) {
                lazy = layout.getHmenu().getLazy();
                showIcons = layout.getHmenu().getShowIcons();
            }

            // Stored under the same keys read above, so a later getParam under these keys in this
            // render context skips the layout lookup.
            addParam(MENU_LAZY, lazy, renderContext);
            addParam(MENU_SHOWICONS, showIcons, renderContext);

        }


        if (showIcons) {
            // Lazy menus get a .gif icon and others get .png; e.g. a watched page with lazy false
            // resolves to icons/eye.png in the sitebuilder plugin's resources.
            String extn = (lazy || menuicon.startsWith("pdf") || menuicon.startsWith("word")) ? ".gif" : ".png";
            img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/" + menuicon + extn);
        }

        // Size defaults to 16px and is HTML-encoded because it goes straight into the width and
        // height attributes; one value serves both, so the icon stays square.
        String size = (String)parameters.get("size");
        if  ( size == null ) size = "16px";
        size = GeneralUtil.htmlEncode(size);
        // With icons turned off, img stays null and the body passes through unchanged.
        if (img != null) {
            body = "<img src=\"" + img + "\" width=\"" + size + "\" height=\"" + size + "\" align=\"absmiddle\" alt=\"checkbox\"/>" + body;
        }

        return super.execute(parameters, body, renderContext);

    }



}
