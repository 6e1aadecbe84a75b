/*
 * Stores key-value maps as XML files under the Confluence home directory, with one file for the
 * global context and one per space inside a directory named by the space key. Each read loads and
 * deserializes the whole file, and each store rewrites it in full, with no caching between calls.
 * The XStream and bootstrap manager are set through setters after construction and must be set
 * before any read or write. Paths are built from getBasePath plus the context's space key.
 */
package com.zaldaria.confluence.compat23.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaConfigMap;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.util.io.IOUtils;
import com.atlassian.core.util.FileUtils;
import com.opensymphony.util.TextUtils;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Category;

public class PseudoBandanaPersister 
{
    /**
     * These three names, checked non-empty in the constructor, form every file path built by
     * getConfigFile.
     */
    private final String configDirectoryName;

    private final String globalConfigFilename;
    
    private final String spaceConfigFilename;
    
    private static final Category log = Category.getInstance(PseudoBandanaPersister.class);

    private XStream xStream;
    
    private BootstrapManager bootstrapManager;
    
    /**
     * Every name must be non-null and non-empty; otherwise an IllegalArgumentException is thrown
     * before any field is set.
     */
    protected PseudoBandanaPersister(PseudoBandanaConfiguration config) 
    {
        String configDirectoryName = config.getDirectoryName();
        String globalConfigFilename = config.getGlobalFilename();
        String spaceConfigFilename = config.getSpaceFilename();
        
        if ((configDirectoryName == null) || (configDirectoryName.length() == 0) || (globalConfigFilename == null) ||
            (globalConfigFilename.length() == 0) || (spaceConfigFilename == null) || (spaceConfigFilename.length() == 0)) 
        {
            throw new IllegalArgumentException("You must pass a global and space configuration filename");
        }
 
        this.configDirectoryName = configDirectoryName;
        this.globalConfigFilename = globalConfigFilename;
        this.spaceConfigFilename = spaceConfigFilename;
    }

    public Object retrieve(BandanaContext context, String key) 
    {
        // Accepts only ConfluenceBandanaContext; any other BandanaContext type fails with a
        // ClassCastException.
        ConfluenceBandanaContext cContext = (ConfluenceBandanaContext) context;

        // A missing file answers null without logging. A file that exists but cannot be read also
        // answers null, after loadBandanaMap logs the error.
        if (hasExistingConfigMap(cContext)) 
        {
            ConfluenceBandanaConfigMap bandanaMap = loadBandanaMap(cContext);
            return bandanaMap == null ? null : bandanaMap.get(key);
        }

        return null;
    }

    /**
     * Read-modify-write of the whole map: the existing file is loaded, or a new map bound to the
     * context is started, and then the entire file is rewritten. A file that cannot be read is
     * left as it is and the store fails.
     */
    public synchronized void store(BandanaContext context, String key, Object configuration) 
    {
        ConfluenceBandanaContext cContext = (ConfluenceBandanaContext) context;
        
        ConfluenceBandanaConfigMap map;

        // The method is synchronized per persister, so two stores through the same persister
        // cannot interleave their read and rewrite of a file.
        if (hasExistingConfigMap(cContext)) 
        {
            map = loadBandanaMap(cContext);
            if (map == null)
            {
                throw new IllegalStateException("Unable to read the configuration for context: " + cContext);
            }
        } 
        else 
        {
            map = new ConfluenceBandanaConfigMap();
            map.setContext(cContext);
        }

        // Replaces any earlier value for key; a new map is bound to the context first so
        // saveBandanaMap can derive the file path from it.
        map.put(key, configuration);
        saveBandanaMap(map);
    }

    /**
     * Any failure, including the missing-file check below and unreadable XML, is caught, logged
     * and answered with null.
     */
    private ConfluenceBandanaConfigMap loadBandanaMap(ConfluenceBandanaContext cContext) 
    {
        FileInputStream fis = null;
        
        try 
        {
            File configFile = getConfigFile(cContext);

            if (!configFile.exists()) 
            {
                throw new IllegalArgumentException("Configuration for context: " + cContext + " does not exist?");
            }

            fis = new FileInputStream(configFile);
            Reader reader = new BufferedReader(new InputStreamReader(fis));
            // The cast expects the root element to deserialize to ConfluenceBandanaConfigMap; any
            // other type throws ClassCastException, which the catch turns into null.
            ConfluenceBandanaConfigMap bandanaMap = (ConfluenceBandanaConfigMap) xStream.fromXML(reader);

            // Closed here on success and again in finally; the finally call is what releases the
            // stream when parsing throws.
            fis.close();
            return bandanaMap;
        } 
        catch (Throwable t) 
        {
            log.error("Error loading stream for context : " + cContext, t);
        } 
        finally 
        {
            IOUtils.close(fis);
        }
 
        return null; // loading failed
    }

    /**
     * Parent directories are created before writing. An IOException is logged and rethrown as an
     * IllegalStateException, so callers can tell a save failed.
     */
    private synchronized void saveBandanaMap(ConfluenceBandanaConfigMap map) 
    {
        try 
        {
            File configFile = getConfigFile(map.getContext());
            // Only IOException is caught; other exceptions from XStream propagate unchanged to the
            // caller.
            FileUtils.ensureFileAndPathExist(configFile);
            
            Writer writer = new FileWriter(configFile);
            try
            {
                xStream.toXML(map, writer);
            }
            finally
            {
                writer.close();
            }
        } 
        catch (IOException e) 
        {

            log.error("Error writing bandana map for context: " + map.getContext(), e);
            throw new IllegalStateException("Error writing bandana map for context: " + map.getContext());
        }
    }

    /**
     * Example: with home /data, directory config, space key DOC and space file space.xml, the path
     * is /data/config/DOC/space.xml on a system using / as separator; a context with no space key
     * gets /data/config/ plus the global file name.
     */
    private File getConfigFile(ConfluenceBandanaContext cContext) 
    {
        String path = getBasePath();
 
        if (cContext.getSpaceKey() != null) 
        {
            path += cContext.getSpaceKey() + File.separator + spaceConfigFilename;
        } 
        else 
        {
            path += globalConfigFilename;
        }
 
        return new File(path);
    }

    /**
     * Ends with a separator, so getConfigFile can append names directly.
     */
    protected String getBasePath() 
    {
        return bootstrapManager.getConfluenceHome() + File.separator + configDirectoryName + File.separator;
    }

    private boolean hasExistingConfigMap(ConfluenceBandanaContext cContext) 
    {
        File configFile = getConfigFile(cContext);

        return configFile.exists();
    }

    public void setxStream(XStream xStream) 
    {
        this.xStream = xStream;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) 
    {
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * This class keeps no cache; the call always throws.
     */
    public void flushCaches() 
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * For a space context, the whole directory holding the space file is deleted, together with
     * anything else in it; for a context without a space key, only the global file is removed.
     */
    public void remove(BandanaContext bandanaContext) 
    {
        ConfluenceBandanaContext confluenceBandanaContext = (ConfluenceBandanaContext) bandanaContext;
        String spaceKey = confluenceBandanaContext.getSpaceKey();
        File configFile = getConfigFile(confluenceBandanaContext);
        
        if (TextUtils.stringSet(spaceKey)) 
        {
            FileUtils.deleteDir(configFile.getParentFile());
        } 
        else 
        {
            configFile.delete();
        }
    }
    
}
