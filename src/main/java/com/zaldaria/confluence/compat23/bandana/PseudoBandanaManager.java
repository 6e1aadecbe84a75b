/*
 * Reads and writes settings stored as XML files through a PseudoBandanaPersister, and keeps one
 * manager per configuration in a static map. The constructor builds an XStream with aliases and
 * this class's loader, then hands it and the container's bootstrap manager to the persister. Reads
 * fall back along the context's parent chain when a key has no value in the given context.
 */
package com.zaldaria.confluence.compat23.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.mail.PopMailAccount;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaConfigMap;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.spring.container.ContainerManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.util.HashMap;

public class PseudoBandanaManager 
{
    private PseudoBandanaPersister persister;
    
    /**
     * Keyed by PseudoBandanaConfiguration, so lookups rely on its equals and hashCode; access goes
     * through the synchronized getBandanaManager.
     */
    private static HashMap instances = new HashMap();
    
    public PseudoBandanaManager(PseudoBandanaConfiguration config) 
    {
        // Fetched from the component container by name; the persister uses it to find the
        // Confluence home directory.
        BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        
        // The aliases map short XML element names to these Confluence classes.
        XStream xStream = new XStream(new PureJavaReflectionProvider());
        xStream.alias("confluence-config-map", ConfluenceBandanaConfigMap.class);
        xStream.alias("popMailAccount", PopMailAccount.class);
        xStream.alias("settings", Settings.class);
        xStream.alias("colourScheme", ColourScheme.class);
        xStream.setClassLoader(getClass().getClassLoader());
        
        // The persister's constructor rejects a configuration with a null or empty directory or
        // file name, so that IllegalArgumentException surfaces from this constructor.
        persister = new PseudoBandanaPersister(config);
        
        persister.setxStream(xStream);
        persister.setBootstrapManager(bootstrapManager);
    }
    
    
    public Object getValue(BandanaContext context, String key) 
    {
        return getValue(context, key, true);
    }
    
    
    /**
     * A null context yields null. Example: a context with no stored value and useDefault true is
     * retried on its parent; the recursion always passes true, so it climbs until a value is found
     * or a context has no parent.
     */
    public Object getValue(BandanaContext context, String key, boolean useDefault) 
    {
        if (context == null) 
        {
            return null;
        }
        
        Object value = persister.retrieve(context, key);
        
        if (value != null) 
        {
            return value;
        }
        
        // user hasn't overridden this setting, so use parent
        if (useDefault && context.hasParentContext()) 
        {
            Object valueOnParent = getValue(context.getParentContext(), key, true);
            return valueOnParent;
        }
        
        return null;
    }
    
    
    public void setValue(BandanaContext context, String key, Object value) 
    {
        // Writes straight to the persister, replacing any value for key in that context's file.
        persister.store(context, key, value);
    }
    
    /**
     * Creates the manager on the first request for a configuration and returns the same instance
     * for any equal configuration afterwards.
     */
    public static synchronized PseudoBandanaManager getBandanaManager(PseudoBandanaConfiguration config) 
    {
        PseudoBandanaManager manager = (PseudoBandanaManager) instances.get(config);
        
        if (manager == null) 
        {
            manager = new PseudoBandanaManager(config);
            instances.put(config, manager);
        }

        return manager;
    }}
