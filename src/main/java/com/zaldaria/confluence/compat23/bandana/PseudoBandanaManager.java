package com.zaldaria.confluence.compat23.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.util.HashMap;

/**
 * Reads and writes settings per context through a PseudoBandanaPersister. Reads fall back to
 * parent contexts when nothing is stored.
 */
public class PseudoBandanaManager 
{
    private PseudoBandanaPersister persister;
    
    /**
     * One manager per distinct configuration. getBandanaManager returns the cached instance for
     * any equal configuration.
     */
    private static HashMap instances = new HashMap();
    
    /**
     * Resolved on the first construction and reused by later instances.
     */
    static Class confluenceBandanaConfigMapClass;
    static Class popMailAccountClass;
    static Class settingsClass;
    static Class colourSchemeClass;
    
    public PseudoBandanaManager(PseudoBandanaConfiguration config) 
    {
        BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        
        // The aliases map short XML element names to these Confluence classes. A class that cannot
        // be found surfaces as NoClassDefFoundError from classForName.
        XStream xStream = new XStream(new PureJavaReflectionProvider());
        xStream.alias("confluence-config-map", confluenceBandanaConfigMapClass == null ? (confluenceBandanaConfigMapClass = classForName("com.atlassian.confluence.setup.bandana.ConfluenceBandanaConfigMap")) : confluenceBandanaConfigMapClass);
        xStream.alias("popMailAccount", popMailAccountClass == null ? (popMailAccountClass = classForName("com.atlassian.confluence.mail.PopMailAccount")) : popMailAccountClass);
        xStream.alias("settings", settingsClass == null ? (settingsClass = classForName("com.atlassian.confluence.setup.settings.Settings")) : settingsClass);
        xStream.alias("colourScheme", colourSchemeClass == null ? (colourSchemeClass = classForName("com.atlassian.confluence.themes.ColourScheme")) : colourSchemeClass);
        xStream.setClassLoader(getClass().getClassLoader());
        
        persister = new PseudoBandanaPersister(config);
        
        persister.setxStream(xStream);
        persister.setBootstrapManager(bootstrapManager);
    }
    
    
    public Object getValue(BandanaContext context, String key) 
    {
        return getValue(context, key, true);
    }
    
    
    /**
     * A null context yields null. A value stored on this context wins. Otherwise, with useDefault,
     * the lookup recurses through every ancestor until it finds a non-null value or the root.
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
        persister.store(context, key, value);
    }
    
    /**
     * Creates the manager on first request for a configuration and caches it.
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
    }
    
    /**
     * Turns the checked exception into an Error, so it can be called inline in the alias
     * expressions without a try block.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
