/*
 * Supplies data for a space's theme administration screen. This covers the installed themes as
 * ThemeData entries of complete key and name, the cached map of layout names from LayoutManager,
 * and the web app context path. It also reports whether the space in key uses the theme identified
 * by ImportLayoutsAction.THEMEKEY. The managers are injected through setters, and getThemes falls
 * back to a container lookup of the ThemeManager.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.themeadmin.model.ThemeData;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Action class for handling Theme Administration
 */
public class ThemeAdminAction extends AbstractSpaceAction
{
    private ThemeManager themeManager;
    /**
     * Space key checked by getBuilderThemed.
     */
    private String key;   
    /**
     * Cache filled by the first getLayoutNames call.
     */
    private HashMap layoutNames;
    private WebResourceManager webResourceManager;

    
    /**
     * @return Returns the webResourceManager.
     */
    public WebResourceManager getWebResourceManager()
    {
        return webResourceManager;
    }

    
    /**
     * @param webResourceManager The webResourceManager to set.
     */
    public void setWebResourceManager(WebResourceManager webResourceManager)
    {
        this.webResourceManager = webResourceManager;
    }

       
    
    /**
     * Returns the injected ThemeManager, or looks it up once from the container and caches it when
     * none was set.
     */
    private ThemeManager getThemeManager()
    {
        if (themeManager == null)
        {
            themeManager = (ThemeManager) ContainerManager.getComponent("themeManager");
        }
        
        return themeManager;
    }

    
    public void setThemeManager(ThemeManager themeManager)
    {
        this.themeManager = themeManager;
    }


    /* (non-Javadoc)
     * @see com.atlassian.confluence.core.ConfluenceActionSupport#doDefault()
     */
    public String doDefault()
    {
        return SUCCESS;
    }
    
    
    /**
     * Get the path of the webapp
     */
    public String getContextPath()
    {
        return getBootstrapManager().getWebAppContextPath();
    }
    
    /**
     * Get a list of available themes available
     */
    public ArrayList getThemes()
    {
        // Builds a fresh list on every call, one ThemeData per available descriptor in the order
        // the manager returns them.
        ArrayList themes = new ArrayList();
        
        List themeDescriptors = getThemeManager().getAvailableThemeDescriptors();
        
        Iterator themeDescriptorIterator = themeDescriptors.iterator();
        while (themeDescriptorIterator.hasNext())
        {
            ThemeModuleDescriptor themeModuleDescriptor = (ThemeModuleDescriptor)themeDescriptorIterator.next();
            
            themes.add(new ThemeData(themeModuleDescriptor.getCompleteKey(), themeModuleDescriptor.getName()));
        }
        
        return themes;
    }
    
    
    /**
     * Get the list of layouts
     */
    public HashMap getLayoutNames()
    {
        // Loaded on the first call and reused afterwards, so layouts saved later are not seen by
        // this action instance.
        if (layoutNames == null)
        {
            layoutNames = LayoutManager.getLayoutManager().getLayoutNames();
        }
        
        return layoutNames;
    }
    
    
    public boolean getBuilderThemed()
    {
        // Case-insensitive match against the key under which the importer reads the old builder
        // settings; a null space theme key gives false.
        return ImportLayoutsAction.THEMEKEY.equalsIgnoreCase(themeManager.getSpaceThemeKey(key));
    }

    /**
     * @return Returns the key.
     */
    public String getKey()
    {
        return key;
    }
    
    
    /**
     * @param key The key to set.
     */
    public void setKey(String key)
    {
        this.key = key;
    }
}
