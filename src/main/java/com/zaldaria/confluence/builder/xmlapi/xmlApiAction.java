/*
 * Answers a small command API: execute picks a handler by the command value, the handler either
 * fills output with a result string or records an action error, and getOutput exposes that string
 * to the view. One command serializes the layout manager's layout names to XML with a lazily
 * created XStream. The other locks a space's layout after checking that the space exists and that
 * the current user may administer it. The command and key setters must be called before execute
 * for either handler to run.
 */
package com.zaldaria.confluence.builder.xmlapi;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.thoughtworks.xstream.XStream;

public class xmlApiAction extends ConfluenceActionSupport
{
    
    /**
     * Compared case-insensitively in execute, so "GETLAYOUTNAMES" also matches.
     */
    public static String GET_LAYOUT_NAMES = "getLayoutNames";
    
    public static String LOCK_LAYOUT = "lockLayout";
    
    private static String ACCESS_DENIED = "accessDenied";
    
    private String output;
    
    private String command;
    
    private String key;
    
    private String layoutId;
    
    private SpaceManager spaceManager;
    
    private SpacePermissionsDelegate spacePermissionsDelegate;
    
    private XStream xStream;
    
    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
    }
    
    public void setSpacePermissionsDelegate(SpacePermissionsDelegate spacePermissionsDelegate)
    {
        this.spacePermissionsDelegate = spacePermissionsDelegate;
    }
    
    /**
     * Created on first use and reused afterwards; its class loader is set to this class's loader,
     * so class lookups go through it.
     */
    private XStream getXStream()
    {
        if (xStream == null)
        {
            xStream = new XStream();
            xStream.setClassLoader(getClass().getClassLoader());
        }
        return xStream;
    }
    
    public String execute()
    {
        // A null command matches neither constant, since equalsIgnoreCase(null) is false, and ends
        // at the error "Unrecognised command : null".
        if (GET_LAYOUT_NAMES.equalsIgnoreCase(command))
        {
            return getLayoutNames();
        }
        else if (LOCK_LAYOUT.equalsIgnoreCase(command))
        {
            return lockLayout();
        }
        addActionError("Unrecognised command : " + command);
        return ERROR;
    }
    
    private String getLayoutNames()
    {
        output = getXStream().toXML(LayoutManager.getLayoutManager().getLayoutNames());
        
        return SUCCESS;
    }
    
    private String lockLayout()
    {
        // key is the space key; the checks run in order, so an unknown space is reported before
        // any permission check.
        Space space = spaceManager.getSpace(key);
        
        if (space == null)
        {
            addActionError("Invalid space: " + key);
            return ERROR;
        }
        
        if (!spacePermissionsDelegate.canAdminister(AuthenticatedUserThreadLocal.getUser(), space))
        {
            addActionError("Insufficient Priveleges");
            return ERROR;
        }
        
        try
        {
            // The lock is set only after both checks pass; a BuilderException becomes an action
            // error carrying its message.
            LayoutManager.getLayoutManager().setSpaceLayoutLock(key, true);
        } catch (BuilderException e)
        {
            addActionError("Error locking layout: " + e.getMessage());
            return ERROR;
        }
        
        // output gets a value only on success; on each error path it keeps its earlier value.
        output = "success";
        
        return SUCCESS;
    }
    
    public void setCommand(String command)
    {
        this.command = command;
    }
    
    public void setKey(String key)
    {
        this.key = key;
    }
    
    public void setLayoutId(String layoutId)
    {
        this.layoutId = layoutId;
    }
    
    public String getOutput()
    {
        return output;
    }
    
}
