/*
 * Public methods called by the manage-layouts page's script to read and change builder layouts.
 * The read methods return the layout hierarchy, a flattened layout with the caller's per-layout
 * permission flags, the caller's global permissions, a colour scheme and rendered tab templates.
 * The write methods delete a layout, reparent it, save it or clear one property. Each write method
 * first checks global MANAGE_LAYOUTS, then per-layout permissions. Each returns null on success
 * and a message string on any refusal or BuilderException. Container components, the locale and
 * the I18N bean are looked up on first use and kept in fields for the life of the instance.
 */
package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.managelayouts.model.ManagedLayout;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

public class ManageLayoutsDWR {
    
    /**
     * These component fields stay null until the matching private getter fetches the component by
     * name from ContainerManager; after that the same reference is reused.
     */
    private ColourSchemeManager colourSchemeManager;
    private WebResourceManager webResourceManager;
    private LinkResolver linkResolver;
    private BootstrapManager bootstrapManager;  
    private I18NBeanFactory i18NBeanFactory;
    private LocaleManager localeManager;
    /**
     * Filled by getLocale and getI18n on their first call and never reset, so they keep the locale
     * of the user who was current at that first call.
     */
    private Locale userLocale;
    private I18NBean i18NBean;
    
    /**
     * Gets the component for the colour scheme manager
     */
    private ColourSchemeManager getColourSchemeManager() {
        if (colourSchemeManager==null) {
            colourSchemeManager = (ColourSchemeManager)ContainerManager.getComponent("colourSchemeManager");
        }
        
        return colourSchemeManager;
    }
    
    /**
     * Gets the component for the web resource manager
     */
    private WebResourceManager getWebResourceManager() {
        if (webResourceManager==null) {
            webResourceManager = (WebResourceManager)ContainerManager.getComponent("webResourceManager");
        }

        return webResourceManager;
    }
    
    /**
     * Gets the component for the Link Resolver
     */
    private LinkResolver getLinkResolver() {
        if (linkResolver==null) {
            linkResolver = (LinkResolver)ContainerManager.getComponent("linkResolver");
        }
        
        return linkResolver;
    }
    
    /**
     * Gets the component for the bootstrap manager
     */
    private BootstrapManager getBootstrapManager() {
        if (bootstrapManager==null) {
            bootstrapManager = (BootstrapManager)ContainerManager.getComponent("bootstrapManager");            
        }
        
        return bootstrapManager;
    }

    private I18NBeanFactory getI18NBeanFactory() {
        if (i18NBeanFactory==null) {
            i18NBeanFactory = (I18NBeanFactory)ContainerManager.getComponent("i18NBeanFactory");
        }
        
        return i18NBeanFactory;
    }
    
    private LocaleManager getLocaleManager() {
        if (localeManager==null) {
            localeManager = (LocaleManager)ContainerManager.getComponent("localeManager");
        }
        
        return localeManager;
    }
    
    private I18NBean getI18n() {
        if (i18NBean == null) {
            // Chains through getLocale and getRemoteUser, so the bean is built for the user
            // attached to the calling thread when it is first requested.
            i18NBean = getI18NBeanFactory().getI18NBean(getLocale());
        }
        return i18NBean;
    }

    private User getRemoteUser() {
        // Reads the user bound to the current request thread; the result is null when nobody is
        // logged in.
        return AuthenticatedUserThreadLocal.getUser();
    }

    private Locale getLocale() {
        if (userLocale == null) {
            userLocale = getLocaleManager().getLocale(getRemoteUser());
        }
        return userLocale;
    }
    
    
    /**
     * Returns the hierarchy of all available layouts
     */
    public Map getHierarchy() {
        // Passes the LayoutManager hierarchy straight through without any permission check.
        return LayoutManager.getLayoutManager().getHierarchy();
    }
    
    /**
     * Deletes the specified layout
     */
    public String deleteLayout(String layoutId) {
        // Both permission checks run before the layout is looked up, so a caller without
        // permission gets the permission message even for an unknown id.
        User user = getRemoteUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.MANAGE_LAYOUTS)) {
            return "You do not have permission to use this interface";
        }

        if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(user, BuilderPermissionManager.EDIT_PERMISSION, layoutId)) {
            return "You do not have permission to delete this layout";
        }
        
        // An unknown id gets a message and no delete is tried; null from this method means the
        // delete succeeded.
        Layout l = LayoutManager.getLayoutManager().getLayout(layoutId);
        if (l==null) {
            return "Invalid layoutId: " + layoutId;
        } else {
            try {
                LayoutManager.getLayoutManager().deleteLayout(layoutId);
                return null;
            } catch (BuilderException e) {
                return e.getMessage();
            }
        }        
    }
    
    /**
     * Moves the given layout under the given parent.
     */
    public String reparentLayout(String layoutId, String parentId) {
        // Three checks are needed: global MANAGE_LAYOUTS, EDIT on the moved layout and CHILD on
        // the new parent. All of them run before the layout is loaded.
        User user = getRemoteUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.MANAGE_LAYOUTS)) {
            return "You do not have permission to use this interface";
        }

        if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(user, BuilderPermissionManager.EDIT_PERMISSION, layoutId)) {
            return "You do not have permission to reparent this layout";
        }

        if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(user, BuilderPermissionManager.CHILD_PERMISSION, parentId)) {
            return "You do not have permission to create child layouts of the new parent";
        }

        Layout l = LayoutManager.getLayoutManager().getLayout(layoutId);
        if (l==null) {
            return "Invalid layoutId: " + layoutId;
        } else {
            // Only the parent id changes on the loaded layout; the object is then saved through
            // setLayout, and any BuilderException message is returned.
            l.setParentId(parentId);
            try {   
                LayoutManager.getLayoutManager().setLayout(l);
                return null;
            } catch (BuilderException e) {
                return e.getMessage();
            }
        }        
    }
    
    /**
     * Returns a flattened view of the requested layout
     */
    public ManagedLayout getLayout(String layoutId) {
        // Returns null when the flattened lookup finds nothing. It does no global permission
        // check, so any caller can ask.
        Layout l = 
            LayoutManager.getLayoutManager()
                .getFlattenedLayout(layoutId);
        
        if (l!=null) {
            User user = getRemoteUser();
            // The four flags are passed in the order view, edit, editpanel, child, each checked
            // for the current user against the requested layoutId.
            return
                new ManagedLayout(l, 
                    BuilderPermissionManager.getBuilderPermissionManager()
                        .hasLayoutPermission(user, BuilderPermissionManager.VIEW_PERMISSION, layoutId),
                    BuilderPermissionManager.getBuilderPermissionManager()
                        .hasLayoutPermission(user, BuilderPermissionManager.EDIT_PERMISSION, layoutId),
                    BuilderPermissionManager.getBuilderPermissionManager()
                        .hasLayoutPermission(user, BuilderPermissionManager.EDITPANEL_PERMISSION, layoutId),                    
                    BuilderPermissionManager.getBuilderPermissionManager()
                        .hasLayoutPermission(user, BuilderPermissionManager.CHILD_PERMISSION, layoutId)
                );
        } else {
            return null;
        }
    }
    
    /**
     * Saves the given layout. 
     */
    public String setLayout(Layout l) {
        // Checks run against the ids carried by the incoming layout, so l must not be null:
        // getLayoutId is called on it with no guard.
        User user = getRemoteUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.MANAGE_LAYOUTS)) {
            return "You do not have permission to use this interface";
        }
        
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(user, BuilderPermissionManager.EDIT_PERMISSION, l.getLayoutId())) {
            return "You do not have permission to edit this layout";
        }
        
        // CHILD permission on the layout's parent is needed on every save, even when the parent id
        // is unchanged.
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(user, BuilderPermissionManager.CHILD_PERMISSION, l.getParentId())) {
            return "You do not have permission to create child layouts of the new parent";
        }
        
        
        try {                        
            LayoutManager.getLayoutManager().setLayout(l);
        } catch (BuilderException e) {
            return e.getMessage();
        }

        return null;
    }
    
    /**
     * Clears (sets to null) the specified property of the given layout
     */
    public String clearValue(String layoutId, String prop) {
        // Needs global MANAGE_LAYOUTS and EDIT on the layout. It loads the layout, nulls one
        // property and saves the layout back.
        User user = getRemoteUser();
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.MANAGE_LAYOUTS)) {
            return "You do not have permission to use this interface";
        }  
        
        if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(user, BuilderPermissionManager.EDIT_PERMISSION, layoutId)) {
            return "You do not have permission to clear this layout parameter";
        }
        try {
            Layout l = LayoutManager.getLayoutManager().getLayout(layoutId);  
            if (l!=null) {
                // Only plain property paths are accepted, never arbitrary OGNL expressions
                if (prop == null || !prop.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\[\\d+\\])*(\\.[A-Za-z_$][A-Za-z0-9_$]*(\\[\\d+\\])*)*")) {
                    return "Invalid property: " + prop;
                }
                try {
                    // OGNL resolves the path on the layout and writes null at its end. On
                    // OgnlException the message is returned and nothing is saved.
                    Ognl.setValue(prop, l, null);
                } catch (OgnlException e) {
                    return e.getMessage();
                }
                // The save runs only after the property was set; a BuilderException from it is
                // caught by the outer try and its message returned.
                LayoutManager.getLayoutManager().setLayout(l);
            } else {
                return "Unable to locate layout with id: " + layoutId;
            }                     
        } catch (BuilderException e) {
            return e.getMessage();
        }
        
        return null;
    }
    
    /**
     * Returns a rendered copy of one of the tabs
     */
    @SuppressWarnings("unchecked")
    public String getTab(String tabID) {
        // Each tab template gets the default macro Velocity context plus the web resource manager
        // and the i18n bean, under the keys webResourceManager and i18n.
        Map vcontext = MacroUtils.defaultVelocityContext();
        vcontext.put("webResourceManager", getWebResourceManager());
        vcontext.put("i18n", getI18n());
        
        // Tab ids are matched ignoring case against a fixed list, each mapped to one template
        // path. quickpreview and fullpreview render from the configuretheme folder. An unknown or
        // null id returns null, because equalsIgnoreCase(null) is false.
        if ("descriptionTab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/descriptionTab.vm", vcontext);
        } else if ("layoutTab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab.vm", vcontext);
        } else if ("menuTab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/menuTab.vm", vcontext);
        } else if ("cssTab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/cssTab.vm", vcontext);
        } else if ("jsTab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/jsTab.vm", vcontext);
        } else if ("optionsTab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/optionsTab.vm", vcontext);
        } else if ("permissionsTab".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/permissionsTab.vm", vcontext);
        } else if ("contentEdit-content".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-contentEditor-content.vm", vcontext);
        } else if ("contentEdit-options".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-contentEditor-options.vm", vcontext);                
        } else if ("colourdialog-confluence".equalsIgnoreCase(tabID)) {
              return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-panelEditor-colourdialog-confluence.vm", vcontext);                
        } else if ("colourdialog-builder".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-panelEditor-colourdialog-builder.vm", vcontext);
        } else if ("colourdialog-hsv".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-panelEditor-colourdialog-hsv.vm", vcontext);
        } else if ("colourdialog-pallete".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-panelEditor-colourdialog-pallete.vm", vcontext);
        } else if ("colourdialog-contrast".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-panelEditor-colourdialog-contrast.vm", vcontext);
        } else if ("colourdialog-history".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/managelayouts/layoutTab-panelEditor-colourdialog-history.vm", vcontext);
        } else if ("quickpreview".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/configuretheme/quickPreviewTab.vm", vcontext);
        } else if ("fullpreview".equalsIgnoreCase(tabID)) {
            return VelocityUtils.getRenderedTemplate("templates/builder/configuretheme/fullPreviewTab.vm", vcontext);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the global permissions which indicate some capabilities of the
     * current logged in user.
     */
    @SuppressWarnings("unchecked")
    public HashMap getGlobalPermissions() {
        // Keys are the permission constants and values are the boxed results of
        // hasGlobalPermission for the current user, so the script gets three boolean flags.
        HashMap data = new HashMap();
        User user = getRemoteUser();
        data.put(BuilderPermissionManager.MANAGE_LAYOUTS, BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.MANAGE_LAYOUTS));
        data.put(BuilderPermissionManager.EDIT_ADVANCED, BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.EDIT_ADVANCED));
        data.put(BuilderPermissionManager.EDIT_CSS, BuilderPermissionManager.getBuilderPermissionManager().hasGlobalPermission(user, BuilderPermissionManager.EDIT_CSS));
        return data;
    }
    
    /**
     * Returns the current colour scheme for the given space or the global
     * colour scheme if a space is not specified or has none.
     */
    @SuppressWarnings("unchecked")
    public HashMap getColourScheme(String spacekey) {
        // The global scheme is used when spacekey is null or when the space has no scheme of its
        // own.
        ColourScheme cs = null;
        if (spacekey!=null) {
            cs = getColourSchemeManager().getSpaceColourScheme(spacekey);
        }
        if (cs==null) {
            cs = getColourSchemeManager().getGlobalColourScheme();            
        }
        
        HashMap colours = new HashMap();
        // Every key in ColourScheme.ORDERED_KEYS is copied with its value. The result is a
        // HashMap, so the order of those keys is not kept.
        Iterator i = ColourScheme.ORDERED_KEYS.iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            colours.put(key, cs.get(key));
        }

        return colours;
    }
    
    /**
     * Transforms the given string into a background image parameter which
     * is usable by the Javascript. Confluence links are resolved through the
     * link resolver, paths and URLs are wrapped in url(...).
     */
    public String getBackgroundImage(String img) {
        // Chooses one of three forms, tried in order: link text with a caret, a slash path or http
        // URL, or an existing url(...) value. Anything else returns null. A null img throws,
        // because matches is called on it directly.
        String url = null;
        
        // Matches an optional prefix that has no colon and ends in one colon, then text with no
        // caret, a caret and any rest. "Page^bg.png" and "KEY:Page^bg.png" both match; the text is
        // then resolved as a Confluence link.
        if (img.matches("([^:]*:){0,1}[^\\^]*\\^.*")) {
            Link confLink = getLinkResolver().createLink(new PageContext(), img);
            String linkUrl;

            // A relative link is prefixed with the context path. For example, context "/wiki" and
            // link "/download/x.png" give "url(/wiki/download/x.png)".
            if (confLink.isRelativeUrl()) {
                linkUrl = getBootstrapManager().getWebAppContextPath() + confLink.getUrl();
            } else {
                linkUrl = confLink.getUrl();
            }
            
            url = "url(" + linkUrl + ")";
        } else if (img.matches("([\\/\\\\][^/\\\\]*)+") || img.matches("http:\\/\\/.*")) {
            url = "url(" + img + ")";
        } else if (img.matches("url\\([^)]+\\)")){
            url = img;
        }
        
        // Stays null when none of the three patterns matched.
        return url;
    }
}
