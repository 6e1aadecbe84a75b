/*
 * Immutable value object naming a config directory and the global and per-space file names. Its
 * equals and hashCode compare all three fields, so it can serve as a map key that shares one
 * manager per distinct configuration.
 */
package com.zaldaria.confluence.compat23.bandana;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PseudoBandanaConfiguration 
{
    private final String directoryName;
    
    private final String globalFilename;
    
    private final String spaceFilename;
    
    public PseudoBandanaConfiguration(String directoryName, String globalFilename, String spaceFilename) 
    {
        this.directoryName = directoryName;
        this.globalFilename = globalFilename;
        this.spaceFilename = spaceFilename;
    }
    
    /**
     * Uses "config" as the directory name.
     */
    public PseudoBandanaConfiguration(String globalFilename, String spaceFilename) 
    {
        this("config", globalFilename, spaceFilename);
    }
    
    public String getDirectoryName() 
    {
        return directoryName;
    }
    
    public String getGlobalFilename() 
    {
        return globalFilename;
    }
    
    public String getSpaceFilename() 
    {
        return spaceFilename;
    }
    
    /**
     * Built from the same three fields that equals compares, so equal configurations get equal
     * hash codes.
     */
    public int hashCode() 
    {
        HashCodeBuilder builder = new HashCodeBuilder().append(directoryName).append(globalFilename).append(spaceFilename);
        return builder.toHashCode();
    }
    
    /**
     * Two configurations are equal when all three names match; EqualsBuilder treats two nulls as a
     * match.
     */
    public boolean equals(Object obj) 
    {
        PseudoBandanaConfiguration config = (PseudoBandanaConfiguration) obj;
        
        EqualsBuilder builder = new EqualsBuilder()
                .append(directoryName, config.directoryName)
                .append(globalFilename, config.globalFilename)
                .append(spaceFilename, config.spaceFilename);
        return builder.isEquals();
    }
}
