package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DeleteAction extends ConfluenceActionSupport {

    // Layout to delete/reset
    private String layoutId;

    // base URL of the site - makes sure the admin is aware of what they are doing
    private String baseURL;

    // Whether to delete all layouts
    private Boolean deleteAll;

    /**
     * Injects spring permission manager
     */
    private PermissionManager permissionManager;

    /**
     * Sets the spring permission manager
     *
     * @param permissionManager
     */
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Sets layout ID
     *
     * @param layoutId
     */
    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Sets the site base URL
     *
     * @param baseURL
     */
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    /**
     * Determines whether all layouts should be deleted
     *
     * @param deleteAll
     */
    public void setDeleteAll(Boolean deleteAll) {
        this.deleteAll = deleteAll;
    }

    /**
     * Gets all of the children of the specified layoutId recursively
     *
     * @param layoutId
     * @return recursive list of all of the layouts that are children of the supplied layout ID
     */
    private ArrayList getChildren(String layoutId) {

        // Get the hierarchy
        Map hierarchy = LayoutManager.getLayoutManager().getHierarchy();

        // Setup a return list
        ArrayList children = new ArrayList();
        if (hierarchy.containsKey(layoutId)) {

            // first iterate
            Iterator iterator = ((Collection) hierarchy.get(layoutId)).iterator();

            // Loop through the children of the supplied layoutId
            while (iterator.hasNext()) {
                String childLayoutId = (String) iterator.next();

                // Get the children
                children.addAll(getChildren(childLayoutId));
            }

            // Add the next set of children
            children.addAll((Collection) hierarchy.get(layoutId));

        }

        // Return the result
        return children;

    }

    /**
     * Deletes the layout and all of its descendants, recording any errors
     *
     * @param layoutId
     */
    private void deleteLayouts(String layoutId) {

        // Get all of the children
        ArrayList toDelete = getChildren(layoutId);

        // Add layout id (starting point), but never the default layout
        if (!LayoutManager.DEFAULT_LAYOUT_ID.equalsIgnoreCase(layoutId)) {
            toDelete.add(layoutId);
        }

        // delete all layouts
        Iterator iterator = toDelete.iterator();
        while (iterator.hasNext()) {

            // get the current ID from the iterator
            String deleteLayoutId = (String) iterator.next();

            try {

                // Attempt to delete the layout
                LayoutManager.getLayoutManager().deleteLayout(deleteLayoutId);

            } catch (BuilderException e) {

                // Add the error
                addActionError("Problem deleteing layout: " + deleteLayoutId + " - " + e.getMessage());
            }

        }

    }

    /**
     * Action method for deleting layouts
     *
     * @return struts command
     */
    public String doDeleteLayout() {

        // Users must be Confluence admins
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(this.getRemoteUser())) {
            addActionError("Insufficient Priveledges");
            return ERROR;
        }

        // Check the baseURL
        if ((baseURL == null) || (baseURL.length() == 0)) {
            addActionError("Please enter the site base URL");
            return ERROR;
        }

        // need correct base URL
        Settings globalSettings = settingsManager.getGlobalSettings();
        if (!baseURL.equalsIgnoreCase(globalSettings.getBaseUrl())) {
            addActionError("Incorrect base URL: " + baseURL);
            return ERROR;
        }

        // A layout ID is required
        if ((layoutId == null) || (layoutId.length() == 0)) {
            addActionError("A layoutId is required");
            return ERROR;
        }

        // Can't delete the default layout
        if (LayoutManager.DEFAULT_LAYOUT_ID.equalsIgnoreCase(layoutId)) {
            addActionError("You cannot delete the default layout");
            return ERROR;
        }

        // Get the layout
        Layout layout = LayoutManager.getLayoutManager().getLayout(layoutId);
        if (layout == null) {
            addActionError("Unable to locate layout with Id: " + layoutId);
            return ERROR;
        }

        // Delete all the children and their children
        deleteLayouts(layoutId);

        // See if those ops worked
        return hasErrors() ? ERROR : SUCCESS;
    }

    /**
     * Resets the layout data, optionally deleting all layouts first.
     *
     * @return struts command
     */
    public String doResetLayouts() {

        // Users must be Confluence admins
        if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(this.getRemoteUser())) {
            addActionError("Insufficient Priveledges");
            return ERROR;
        }

        // Check the baseURL
        if ((baseURL == null) || (baseURL.length() == 0)) {
            addActionError("Please enter the site base URL");
            return ERROR;
        }

        // need correct base URL
        Settings globalSettings = settingsManager.getGlobalSettings();
        if (!baseURL.equalsIgnoreCase(globalSettings.getBaseUrl())) {
            addActionError("Incorrect base URL: " + baseURL);
            return ERROR;
        }

        // Optionally delete every layout below the default layout
        if (Boolean.TRUE.equals(deleteAll)) {

            // Delete all the children and their children
            deleteLayouts(LayoutManager.DEFAULT_LAYOUT_ID);
        }

        // Reset the layout data
        LayoutManager.getLayoutManager().resetLayoutData();

        // See if those ops worked
        return hasErrors() ? ERROR : SUCCESS;
    }

}
