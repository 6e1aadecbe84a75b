/*
 * Serves the theme administration screen: it lists every space plus one extra row for the
 * site-wide dashboard, showing each row's theme, layout, teams and layout lock, and applies edits
 * to one property of one row. Each platform service is fetched from the container on first use and
 * cached in a field, while the layout, permission and dashboard managers are reached through their
 * static accessors. Every public method that changes state first checks that the current thread's
 * user is a Confluence administrator. Those methods return a message string on refusal or failure
 * and null on success. Other methods render admin tabs from Velocity templates, report default
 * layouts, colour schemes and dashboard content, and turn a background image reference into a CSS
 * url() value.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.zaldaria.confluence.builder.themeadmin.model.SpaceData;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaConfiguration;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThemeAdminDWR {
    /**
     * These service references stay null until their private getter first runs; the methods below
     * read them only through those getters, so the lookup always happens before first use.
     */
    private SpaceManager spaceManager;
    private LabelManager labelManager;
    private ThemeManager themeManager;
    private PseudoBandanaManager pseudoBandanaManager;
    private PermissionManager permissionManager;
    private SettingsManager settingsManager;
    private ColourSchemeManager colourSchemeManager;
    private WebResourceManager webResourceManager;
    private LinkResolver linkResolver;
    private BootstrapManager bootstrapManager;


    /**
     * Fetches the component by its container bean name on the first call and reuses the cached
     * reference afterwards; the getters below follow the same pattern.
     */
    private ColourSchemeManager getColourSchemeManager() {
        if (colourSchemeManager == null) {
            colourSchemeManager = (ColourSchemeManager) ContainerManager
                    .getComponent("colourSchemeManager");
        }
        return colourSchemeManager;
    }

    private SpaceManager getSpaceManager() {
        if (spaceManager == null) {
            spaceManager = (SpaceManager) ContainerManager
                    .getComponent("spaceManager");
        }
        return spaceManager;
    }

    private LabelManager getLabelManager() {
        if (labelManager == null) {
            labelManager = (LabelManager) ContainerManager
                    .getComponent("labelManager");
        }
        return labelManager;
    }

    private ThemeManager getThemeManager() {
        if (themeManager == null) {
            themeManager = (ThemeManager) ContainerManager
                    .getComponent("themeManager");
        }
        return themeManager;
    }

    private PseudoBandanaManager getPseudoBandanaManager() {
        if (pseudoBandanaManager == null) {
            // Unlike the other getters, this one is not taken from the container: it is built by
            // the static factory from a configuration that names two XML resources, one global and
            // one per space.
            PseudoBandanaConfiguration config = new PseudoBandanaConfiguration("builder-global.xml", "builder-space.xml");

            pseudoBandanaManager = PseudoBandanaManager.getBandanaManager(config);
        }
        return pseudoBandanaManager;
    }

    private PermissionManager getPermissionManager() {
        if (permissionManager == null) {
            permissionManager = (PermissionManager) ContainerManager
                    .getComponent("permissionManager");
        }
        return permissionManager;
    }

    private SettingsManager getSettingsManager() {
        if (settingsManager == null) {
            settingsManager = (SettingsManager) ContainerManager
                    .getComponent("settingsManager");
        }
        return settingsManager;
    }

    private WebResourceManager getWebResourceManager() {
        if (webResourceManager == null) {
            webResourceManager = (WebResourceManager) ContainerManager
                    .getComponent("webResourceManager");
        }
        return webResourceManager;
    }

    private LinkResolver getLinkResolver() {
        if (linkResolver == null) {
            linkResolver = (LinkResolver) ContainerManager
                    .getComponent("linkResolver");
        }
        return linkResolver;
    }

    private BootstrapManager getBootstrapManager() {
        if (bootstrapManager == null) {
            bootstrapManager = (BootstrapManager) ContainerManager
                    .getComponent("bootstrapManager");
        }
        return bootstrapManager;
    }

    /**
     * Returns null rather than an empty list when the caller is not an administrator, so the
     * client must treat null as a refusal. Otherwise it returns one row per space followed by one
     * row for the global settings, so three spaces give four rows.
     */
    public ArrayList getSpaces() {
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
            return null;
        }
        ArrayList spaceDataArray = new ArrayList();

        List spaces = getSpaceManager().getAllSpaces();
        Iterator spaceIterator = spaces.iterator();
        while (spaceIterator.hasNext()) {
            Space space = (Space) spaceIterator.next();
            SpaceData spaceData = new SpaceData();
            // Every row starts out selected.
            spaceData.setSelected(true);
            spaceData.setKey(space.getKey());
            spaceData.setName(space.getName());
            spaceData.setType(space.getSpaceType().toString());
            // A missing or empty theme key is reported as the sentinel @global@. setSpaceValue
            // maps that sentinel back to null when the client sends it, so the round trip clears
            // the space theme instead of storing the sentinel text.
            String themeId = getThemeManager().getSpaceThemeKey(space.getKey());
            if ((themeId == null) || (themeId.length() == 0)) {
                themeId = "@global@";
            }
            spaceData.setThemeId(themeId);
            // Whatever the true flag selects in the lookup, a null or empty result is shown as the
            // sentinel @auto@, which the layoutId branches of the setters turn back into null.
            String layoutId = LayoutManager.getLayoutManager().getSpaceLayoutId(space.getKey(), true);
            if ((layoutId == null) || (layoutId.length() == 0)) {
                layoutId = "@auto@";
            }
            spaceData.setLayoutId(layoutId);
            // Team labels are reduced to their names, so the client receives plain strings.
            List teamLabels = getLabelManager().getTeamLabelsForSpace(space.getKey());
            ArrayList teams = new ArrayList();
            Iterator teamLabelIterator = teamLabels.iterator();
            while (teamLabelIterator.hasNext()) {
                Label teamLabel = (Label) teamLabelIterator.next();
                teams.add(teamLabel.getName());
            }
            spaceData.setTeams(teams);
            spaceData.setLayoutLock(LayoutManager.getLayoutManager().getSpaceLayoutLock(space.getKey()));

            spaceDataArray.add(spaceData);
        }

        // add an entry for the global (dashboard) settings
        SpaceData spaceData = new SpaceData();
        spaceData.setSelected(true);
        // Keying this row with GLOBAL_SPACE means that edits to it reach setGlobalValue through
        // setValue's case-insensitive key check, rather than a space lookup.
        spaceData.setKey(LayoutManager.GLOBAL_SPACE);
        Settings settings = getSettingsManager().getGlobalSettings();
        // The row name comes from the site title when global settings exist, and falls back to the
        // fixed text Dashboard otherwise.
        if (settings != null) {
            spaceData.setName(settings.getSiteTitle());
        } else {
            spaceData.setName("Dashboard");
        }
        spaceData.setType("dashboard");
        // The global theme key gets the same @global@ substitution as the space rows.
        String themeId = getThemeManager().getGlobalThemeKey();
        if ((themeId == null) || (themeId.length() == 0)) {
            themeId = "@global@";
        }
        spaceData.setThemeId(themeId);
        String layoutId = LayoutManager.getLayoutManager().getSpaceLayoutId(LayoutManager.GLOBAL_SPACE, true);
        if ((layoutId == null) || (layoutId.length() == 0)) {
            layoutId = "@auto@";
        }
        spaceData.setLayoutId(layoutId);
        // The dashboard row has no team labels, so it gets an empty list rather than null.
        ArrayList teams = new ArrayList();
        spaceData.setTeams(teams);
        spaceData.setLayoutLock(LayoutManager.getLayoutManager().getSpaceLayoutLock(LayoutManager.GLOBAL_SPACE));
        spaceDataArray.add(spaceData);

        return spaceDataArray;
    }

    /**
     * Applies one property edit to one row and returns null on success, or when the edit needs no
     * action. Otherwise it returns a readable message. A key equal to GLOBAL_SPACE, ignoring case,
     * edits site-wide settings; any other key is treated as a space key.
     */
    public String setValue(String spacekey, String prop, String value) {
        // ensure that the user is a global admin
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
            return "You must be a global administrator to use this interface";
        }

        if (LayoutManager.GLOBAL_SPACE.equalsIgnoreCase(spacekey)) {
            return setGlobalValue(prop, value);
        } else {
            return setSpaceValue(spacekey, prop, value);
        }
    }

    /**
     * Property names are matched ignoring case, so themeId and THEMEID behave the same. key, type
     * and teams are refused with a message, selected is accepted and ignored, and any other name
     * returns unknown property followed by the name.
     */
    private String setGlobalValue(String prop, String value) {
        String status = null;
        if ("selected".equalsIgnoreCase(prop)) {
            // null operation
        } else if ("key".equalsIgnoreCase(prop)) {
            status = "you cant edit that!";
        } else if ("Name".equalsIgnoreCase(prop)) {
            if (value == null) {
                status = "a space name is required";
            } else {
                // If no global settings object comes back, nothing is saved and status stays null.
                Settings settings = getSettingsManager().getGlobalSettings();
                if (settings != null) {
                    settings.setSiteTitle(value);
                    getSettingsManager().updateGlobalSettings(settings);
                }
            }
        } else if ("type".equalsIgnoreCase(prop)) {
            status = "you cant edit the space type!";
        } else if ("teams".equalsIgnoreCase(prop)) {
            status = "you cant edit the space teams from here!";
        } else if ("themeId".equalsIgnoreCase(prop)) {
            // The @global@ sentinel becomes null before the manager call, and @nochange@ skips the
            // call. For example, @global@ sets the global theme to null, while @nochange@ leaves
            // the theme as it is. Because the comparisons are null-tolerant, a null value is
            // passed through as null.
            if ("@global@".equalsIgnoreCase(value)) {
                value = null;
            }

            if (!"@nochange@".equalsIgnoreCase(value)) {
                getThemeManager().setGlobalTheme(value);
            }
        } else if ("layoutId".equalsIgnoreCase(prop)) {
            // @auto@ becomes null before it is stored for the global key. A BuilderException is
            // turned into the returned status instead of propagating to the client.
            if ("@auto@".equalsIgnoreCase(value)) {
                value = null;
            }

            if (!"@nochange@".equalsIgnoreCase(value)) {
                try {
                    LayoutManager.getLayoutManager().setSpaceLayoutId(LayoutManager.GLOBAL_SPACE, value);
                } catch (BuilderException e) {
                    status = e.getMessage();
                }
            }
        } else if ("layoutLock".equalsIgnoreCase(prop)) {
            try {
                // Only the text true, in any case, locks the layout. Any other value, including
                // null, yes or 1, unlocks it.
                LayoutManager.getLayoutManager().setSpaceLayoutLock(LayoutManager.GLOBAL_SPACE, "true".equalsIgnoreCase(value));
            } catch (BuilderException e) {
                status = e.getMessage();
            }
        } else {
            status = "unknown property : " + prop;
        }

        return status;
    }

    /**
     * The space is looked up before the property is examined, so an unknown key returns unable to
     * locate space for every property, including selected. Otherwise the branches mirror
     * setGlobalValue, but name, theme, layout and lock apply to this space.
     */
    private String setSpaceValue(String spacekey, String prop, String value) {
        String status = null;
        Space space = getSpaceManager().getSpace(spacekey);
        if (space == null) {
            status = "unable to locate space : " + spacekey;
        } else if ("selected".equalsIgnoreCase(prop)) {
            // null operation
        } else if ("key".equalsIgnoreCase(prop)) {
            status = "you cant edit that!";
        } else if ("Name".equalsIgnoreCase(prop)) {
            if (value == null) {
                status = "a space name is required";
            } else {
                // The new name is stored by saving the whole space object back through the space
                // manager.
                space.setName(value);
                getSpaceManager().saveSpace(space);
            }
        } else if ("type".equalsIgnoreCase(prop)) {
            status = "you cant edit the space type!";
        } else if ("teams".equalsIgnoreCase(prop)) {
            status = "you cant edit the space teams from here!";
        } else if ("themeId".equalsIgnoreCase(prop)) {
            // The same sentinel handling as the global branch applies, so the space theme may be
            // set to null, which clears it back to the @global@ display in getSpaces.
            if ("@global@".equalsIgnoreCase(value)) {
                value = null;
            }
            if (!"@nochange@".equalsIgnoreCase(value)) {
                getThemeManager().setSpaceTheme(spacekey, value);
            }
        } else if ("layoutId".equalsIgnoreCase(prop)) {
            if ("@auto@".equalsIgnoreCase(value)) {
                value = null;
            }

            if (!"@nochange@".equalsIgnoreCase(value)) {
                try {
                    // null here is the mapped @auto@ value. Errors from the layout manager become
                    // the returned message.
                    LayoutManager.getLayoutManager().setSpaceLayoutId(spacekey, value);
                } catch (BuilderException e) {
                    status = e.getMessage();
                }
            }
        } else if ("layoutLock".equalsIgnoreCase(prop)) {
            try {
                LayoutManager.getLayoutManager().setSpaceLayoutLock(spacekey, "true".equalsIgnoreCase(value));
            } catch (BuilderException e) {
                status = e.getMessage();
            }
        } else {
            status = "unknown property : " + prop;
        }

        return status;
    }

    /**
     * Renders the HTML for one admin tab, matching the tab id ignoring case. Every template gets
     * the default macro Velocity context plus the web resource manager. An unknown id returns an
     * error string where HTML is expected.
     */
    public String getTab(String tabID) {
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
            return "You must be a global administrator to use this interface";
        }
        Map velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("webResourceManager", getWebResourceManager());

        if ("themeadmin-backup".equalsIgnoreCase(tabID)) {
            // special case for backup tab
            velocityContext.put("layoutNames", LayoutManager.getLayoutManager().getLayoutNames());

            // The backup tab lists only spaces that have a value stored under
            // ImportLayoutsAction.THEMEKEY in the per-space store; spaces without one are left out
            // of the template's list.
            List allSpaces = getSpaceManager().getAllSpaces();
            ArrayList spaces = new ArrayList();
            Iterator iterator = allSpaces.iterator();
            while (iterator.hasNext()) {
                Space space = (Space) iterator.next();
                ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext(space.getKey());
                Object data = getPseudoBandanaManager().getValue(bandanaContext, ImportLayoutsAction.THEMEKEY, false);
                if (data != null) {
                    spaces.add(space);
                }
            }
            velocityContext.put("spaces", spaces);
            return VelocityUtils.getRenderedTemplate("templates/builder/themeadmin/themeadmin-backup.vm", velocityContext);
        } else if ("themeadmin-permissions".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/themeadmin/themeadmin-permissions.vm", velocityContext);
        } else if ("themeadmin-managespacestab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/themeadmin/themeadmin-managespaces.vm", velocityContext);
        } else if ("themeadmin-defaultlayout".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/themeadmin/themeadmin-defaultlayout.vm", velocityContext);
        } else if ("themeadmin-defaultlayout-panel".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/themeadmin/themeadmin-defaultlayout-panel.vm", velocityContext);
        } else if ("themeadmin-dashboard".equalsIgnoreCase(tabID)) {
            // The dashboard tab also receives the current dashboard content, so the template can
            // show it for editing.
            velocityContext.put("dashboardContent", DashboardManager.getDashboardManager().getDashboardContent());
            return VelocityUtils.getRenderedTemplate("templates/builder/themeadmin/themeadmin-dashboard.vm", velocityContext);
        } else {
            return "Unable to locate tab with ID : " + tabID;
        }
    }

    /**
     * Builds a map keyed by space type for the global and personal defaults. Each entry holds
     * layoutId, name, description and locked. A type whose stored layout id does not resolve to a
     * layout is left out, so the map may have zero, one or two entries.
     */
    public Map getDefaults() {
        ArrayList spaceTypes = new ArrayList();
        spaceTypes.add(LayoutManager.GLOBAL_SPACE_TYPE);
        spaceTypes.add(LayoutManager.PERSONAL_SPACE_TYPE);

        Map defaults = new HashMap();

        Iterator iterator = spaceTypes.iterator();
        while (iterator.hasNext()) {
            String type = (String) iterator.next();
            String layoutId = LayoutManager.getLayoutManager().getSpaceLayoutId(type);
            Layout layout = LayoutManager.getLayoutManager().getLayout(layoutId);
            if (layout != null) {
                HashMap data = new HashMap();
                data.put("layoutId", layoutId);
                data.put("name", layout.getName());
                data.put("description", layout.getDescription());
                data.put("locked", LayoutManager.getLayoutManager().getSpaceLayoutLock(type));
                defaults.put(type, data);
            }
        }

        return defaults;
    }

    /**
     * Checks that the layout exists before storing its id against GLOBAL_SPACE_TYPE. An unknown id
     * therefore returns a message and leaves the stored default unchanged.
     */
    public String setGlobalDefaultLayout(String layoutId) {
        // ensure that the user is a global admin
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
            return "You must be a global administrator to use this interface";
        }

        Layout layout = LayoutManager.getLayoutManager().getLayout(layoutId);
        if (layout == null) {
            return "Unable to locate layout with id: " + layoutId;
        } else {
            try {
                LayoutManager.getLayoutManager().setSpaceLayoutId(LayoutManager.GLOBAL_SPACE_TYPE, layoutId);
            } catch (BuilderException e) {
                return e.getMessage();
            }
        }

        return null;
    }

    /**
     * This works like setGlobalDefaultLayout but stores the id against PERSONAL_SPACE_TYPE.
     */
    public String setPersonalDefaultLayout(String layoutId) {
        // ensure that the user is a global admin
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
            return "You must be a global administrator to use this interface";
        }

        Layout layout = LayoutManager.getLayoutManager().getLayout(layoutId);
        if (layout == null) {
            return "Unable to locate layout with id: " + layoutId;
        } else {
            try {
                LayoutManager.getLayoutManager().setSpaceLayoutId(LayoutManager.PERSONAL_SPACE_TYPE, layoutId);
            } catch (BuilderException e) {
                return e.getMessage();
            }
        }
        return null;
    }

    /**
     * The Boolean goes straight to setSpaceLayoutLock for GLOBAL_SPACE_TYPE. Any BuilderException
     * message is returned in place of null.
     */
    public String lockGlobalDefaultLayout(Boolean state) {
        // ensure that the user is a global admin
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
            return "You must be a global administrator to use this interface";
        }

        try {
            LayoutManager.getLayoutManager().setSpaceLayoutLock(LayoutManager.GLOBAL_SPACE_TYPE, state);
        } catch (BuilderException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * This works like lockGlobalDefaultLayout but sets the lock for PERSONAL_SPACE_TYPE.
     */
    public String lockPersonalDefaultLayout(Boolean state) {
        // ensure that the user is a global admin
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
            return "You must be a global administrator to use this interface";
        }

        try {
            LayoutManager.getLayoutManager().setSpaceLayoutLock(LayoutManager.PERSONAL_SPACE_TYPE, state);
        } catch (BuilderException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Delegates directly to the builder permission manager.
     */
    public HashMap getGlobalPermissions() {
        return BuilderPermissionManager.getBuilderPermissionManager().getGlobalPermissions();
    }

    /**
     * Passes the permission list for one type to the builder permission manager. A failure returns
     * a message that names the type and carries the exception text.
     */
    public String setGlobalPermission(String type, ArrayList permissions) {
        // ensure that the user is a global admin
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
            return "You must be a global administrator to use this interface";
        }

        try {
            BuilderPermissionManager.getBuilderPermissionManager().setGlobalPermission(type, permissions);
        } catch (BuilderException e) {
            return "Failed to set global permission '" + type + "' : " + e.getMessage();
        }

        return null;
    }

    /**
     * A null or empty key selects the global colour scheme; any other key selects that space's
     * scheme. The result has one entry for each key in ColourScheme.ORDERED_KEYS, mapped to the
     * scheme's value for that key.
     */
    public HashMap getColourScheme(String spacekey) {
        ColourScheme cs;

        if ((spacekey != null) && (spacekey.length() != 0)) {
            cs = getColourSchemeManager().getSpaceColourScheme(spacekey);
        } else {
            cs = getColourSchemeManager().getGlobalColourScheme();
        }

        HashMap colours = new HashMap();
        Iterator iterator = ColourScheme.ORDERED_KEYS.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            colours.put(key, cs.get(key));
        }

        return colours;
    }

    public String setDashboardContent(String content) {
        // ensure that the user is a global admin
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
            return "You must be a global administrator to set the dashboard content";
        }

        // The content is passed unchanged to the dashboard manager, and success is reported as
        // null.
        DashboardManager.getDashboardManager().setDashboardContent(content);

        return null;
    }

    public String getDashboardContent() {
        return DashboardManager.getDashboardManager().getDashboardContent();
    }

    /**
     * Turns an image reference into a CSS url() value by testing three whole-string patterns in
     * order; input that matches none of them gives null. img must not be null, because matches is
     * called on it directly.
     */
    public String getBackgroundImage(String img) {
        String url = null;

        // The first pattern is an optional prefix ending in a colon, then text without a caret, a
        // caret, and anything after it, for example SPACE:Page^bg.png or Page^bg.png. Because this
        // check runs first, a path containing a caret is resolved as a Confluence link rather than
        // wrapped directly.
        if (img.matches("([^:]*:){0,1}[^\\^]*\\^.*")) {
            // confluence url
            Link confLink = getLinkResolver().createLink(new PageContext(), img);
            String linkUrl;
            // A relative link URL is prefixed with the web app context path. For example, context
            // /wiki and URL /download/bg.png give url(/wiki/download/bg.png).
            if (confLink.isRelativeUrl()) {
                linkUrl = getBootstrapManager().getWebAppContextPath() + confLink.getUrl();
            } else {
                linkUrl = confLink.getUrl();
            }
            url = "url(" + linkUrl + ")";
        } else if (img.matches("([\\/\\\\][^/\\\\]*)+") || img.matches("http:\\/\\/.*")) {
            url = "url(" + img + ")";
        } else if (img.matches("url\\([^)]+\\)")) {
            url = img;
        }

        return url;
    }
}
