package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;
import com.atlassian.xwork.FileUploadUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.alias.CannotResolveClassException;
import com.thoughtworks.xstream.core.JVM;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Backup action. Uses XStream to load/save backup files in xml format
 */
public class BackupAction extends ConfluenceActionSupport {


    private BootstrapManager bootstrapManager;

    private XStream xStream;

    private String backupOutput;

    private String uploadedData;

    private Boolean clear;

    private String layoutId;

    /**
     * Injects bootstrap manager
     *
     * @param bootstrapManager
     */
    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    private XStream getXStream() {
        if (xStream == null) {
            xStream = new XStream();
            xStream.setClassLoader(this.getClass().getClassLoader());

            // Tighter Xstream integration
            xStream.registerConverter(
                    new BestGuessReflectionConverter(
                            xStream.getClassMapper(),
                            new JVM().bestReflectionProvider()
                    ), -19);

        }
        return xStream;
    }

    /**
     * Action default
     *
     * @return struts command
     */
    public String doDefault() {
        return SUCCESS;
    }

    /**
     * Produces downloadable xml document based on the supplied layoutId. You can backup any layout
     * including the custom dashboard.
     *
     * @return struts command
     */
    public String doDownloadBackup() {

        // Users must be logged in
        User user = AuthenticatedUserThreadLocal.getUser();
        if (user == null) {
            addActionError("You must be logged in to access this functionality");
            return ERROR;
        }

        // create list of objects to save
        HashMap output = new HashMap();
        String filename = "BuilderBackup";

        // Add the dashboard to the file output if we are saving all, or we are saving the dashboard
        if ("@dashboard@".equalsIgnoreCase(layoutId) ||
                "@all@".equalsIgnoreCase(layoutId)) {
            output.put("@dashboard@", DashboardManager.getDashboardManager().getDashboardContent());
            filename += ".CustomDashboard";
        }

        // add all of the layouts to the output if we are backing up everything
        if ("@all@".equalsIgnoreCase(layoutId)) {

            // get the defined layouts
            Set layoutIds = LayoutManager.getLayoutManager().getLayoutNames().keySet();
            Iterator iterator = layoutIds.iterator();

            // Iterate through IDs
            while (iterator.hasNext()) {
                String layoutId = (String) iterator.next();

                // Don't backup the default layout
                if (!LayoutManager.DEFAULT_LAYOUT_ID.equalsIgnoreCase(layoutId)) {

                    // Get the layout
                    Layout layout = LayoutManager.getLayoutManager().getLayout(layoutId);
                    if (layout != null) {

                        // Add it to the map for saving
                        output.put(layout.getLayoutId(), layout);
                        filename += "." + layoutId;
                    } else {

                        // This shouldn't happen
                        addActionError("Error retrieving layout with Id '" + layoutId);
                    }

                }
            }

        } else {
            // Verify incoming data, if dashboard has already been added above we can skip here
            if ((layoutId != null) && (layoutId.length() > 0) && !"@dashboard@".equalsIgnoreCase(layoutId)) {

                // Check that the user has viewPermission permission
                if (BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(user,
                        BuilderPermissionManager.VIEW_PERMISSION, layoutId)) {

                    // Load the layout
                    Layout layout = LayoutManager.getLayoutManager().getFlattenedLayout(layoutId);

                    // We'll need empty layout for flattening/unflattening
                    if (layout != null) {

                        // Add the layout to the map
                        Layout defaultLayout = LayoutManager.getLayoutManager().getDefaultLayout();
                        layout.underlay(defaultLayout);
                        output.put(layout.getLayoutId(), layout);
                        filename += "." + layoutId;
                    } else {

                        // This shouldn't happen
                        addActionError("Error retrieving layout with Id '" + layoutId);
                    }
                } else {

                    // Can't export the layout
                    addActionError("You do not have permission to view the source of layout : " + layoutId);
                    return ERROR;
                }

            }
        }

        // Don't export if we have errors
        if (hasActionErrors()) {
            return ERROR;
        }

        // Send the backup data to the output
        backupOutput = getXStream().toXML(output);

        // Get the response
        HttpServletResponse response = ServletActionContext.getResponse();

        // Ensure that the file is cached
        response.setHeader("Cache-Control", "max-age=3600, public");

        // Set the last-modified & expires headers
        Date now = new Date();
        response.setDateHeader("Last-Modified", now.getTime());
        long millisecondsTillExpired = 4492800L;
        response.setDateHeader("Expires", now.getTime() + millisecondsTillExpired);

        // Set the content type
        response.setContentType("application/x-download");

        // We want to sort the file by name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm");

        // Add suffix to filename and remove spaces
        filename = filename + "_" + sdf.format(now) + ".xml";
        filename = filename.replaceAll(" ", "");

        // Provide the header
        response.setHeader("Content-Disposition", "attachment; filename=" + filename);

        // Do the export
        return SUCCESS;
    }

    /**
     * Allows uploading of backups via the admin panel.
     *
     * @return struts command
     */
    public String doUploadBackup() {

        // Get the servlet request
        HttpServletRequest req = ServletActionContext.getRequest();

        // Only multipart requests can carry the backup file
        if (req instanceof MultiPartRequestWrapper) {

            MultiPartRequestWrapper request = (MultiPartRequestWrapper) req;

            // Save the uploaded file
            ArrayList uploadedFiles;
            try {
                uploadedFiles = new ArrayList(Arrays.asList(FileUploadUtils.handleFileUpload(request, true)));
            }
            catch (FileUploadUtils.FileUploadException e) {
                for (int j = 0; j < e.getErrors().length; j++) {
                    addActionError(GeneralUtil.getUploadFileTooLargeMessage(e.getErrors()[j]));
                }
                return ERROR;
            }

            // Get uploaded files
            if (uploadedFiles.size() == 0) {
                addActionError("Unable to find file in request");
                return ERROR;
            }

            // Get the uploaded file
            FileUploadUtils.UploadedFile uploadedFile = (FileUploadUtils.UploadedFile) uploadedFiles.get(0);

            // read the data
            FileInputStream fis;
            try {
                fis = new FileInputStream(uploadedFile.getFile());
            }
            catch (IOException e) {
                addActionError("Error reading file");
                return ERROR;
            }

            // Use reader for XStream
            Reader reader = new BufferedReader(
                    new InputStreamReader(fis));

            // Convert data
            Object data = null;
            try {
                data = getXStream().fromXML(reader);
            }
            catch (CannotResolveClassException hce) {
                addActionError("Invalid file format : " + hce.getMessage());
            }

            // Close the file
            try {
                fis.close();
            }
            catch (IOException e) {
                addActionError("Error closing file");
                return ERROR;
            }

            // Should we clear the old layouts?
            boolean clearExisting = false;
            if (clear != null) {
                clearExisting = clear.booleanValue();
            }

            // Ensure that the data is valid
            if ((data != null) && (data instanceof HashMap)) {

                // Declare the map
                HashMap backup = (HashMap) data;

                // loop through data, using layoutId as key
                Iterator iterator = backup.keySet().iterator();
                while (iterator.hasNext()) {
                    String layoutId =
                            (String) iterator.next();

                    // Get the value
                    Object layoutData = backup.get(layoutId);

                    // Is this the dashboard?
                    if ((layoutData instanceof String) && "@dashboard@".equalsIgnoreCase(layoutId)) {

                        // Store the dashboard content
                        DashboardManager.getDashboardManager().setDashboardContent((String) layoutData);

                    } else {

                        // Ensure that the imported object is a layout
                        if (layoutData instanceof Layout) {

                            // save the layout
                            Layout uploadedLayout = (Layout) layoutData;

                            // Get the existing layout (if there is one)
                            Layout layout = LayoutManager.getLayoutManager().getLayout(layoutId);

                            // Cater for blank or missing parents
                            Layout parentLayout = null;
                            String parentLayoutId = LayoutManager.DEFAULT_LAYOUT_ID;
                            if (layout != null) {

                                // If we have an existing layout, get the real parent layout
                                parentLayoutId = layout.getParentId();
                                parentLayout = LayoutManager.getLayoutManager().getLayout(parentLayoutId);

                            }

                            // If we haven't got a parent layout get the configured one from the imported data
                            if (parentLayout == null) {

                                // Use the parent of the uploaded layout
                                parentLayoutId = uploadedLayout.getParentId();
                                parentLayout = LayoutManager.getLayoutManager().getLayout(parentLayoutId);

                                // It's still null, so reset to default
                                if (parentLayout == null) {
                                    parentLayoutId = LayoutManager.DEFAULT_LAYOUT_ID;
                                }

                            }

                            // Set the parent
                            uploadedLayout.setParentId(parentLayoutId);

                            // Overlay
                            if (!clearExisting && (layout != null)) {

                                // Only underlay if we have a valid parent layout
                                if (parentLayout != null) {

                                    // Flattens the layout
                                    uploadedLayout.underlay(parentLayout);

                                }

                                // Add the uploaded layout values to the existing layout
                                layout.overlay(uploadedLayout);

                            } else {

                                // Set layout to upload if we are clearing or there is no existing layout
                                layout = uploadedLayout;
                            }


                            // Now save the layout
                            try {

                                // Attempt to update existing/add new layout
                                LayoutManager.getLayoutManager().setLayout(layout);

                            } catch (BuilderException e) {

                                // Output errors
                                addActionError("Error restoring layout with Id '" + layoutId + "' : " + e.getMessage());
                            }

                        }

                    }

                }
            } else if (data != null) {
                addActionError("Invalid file format : not a layout backup");
            }

        } else {

            // Erroneous call
            addActionError("Invalid request");
        }

        // Have there been any errors?
        if (hasActionErrors()) {
            return ERROR;
        }

        return SUCCESS;
    }

    /**
     * Allow upload of xml data
     *
     * @param uploadedData xml interpreted as string
     */
    public void setUploadedData(String uploadedData) {
        this.uploadedData = uploadedData;
    }

    /**
     * Clear old layouts?
     *
     * @param clear true to replace existing layouts instead of merging into them
     */
    public void setClear(Boolean clear) {
        this.clear = clear;
    }

    /**
     * Set the backup type.
     *
     * @param layoutId Layout ID for the layout to back up. You can also set this to @all@ to back up the
     *                 dashboard and all layouts
     */
    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Gets the backup output.
     *
     * @return the backup xml
     */
    public String getBackupOutput() {
        return backupOutput;
    }

    /**
     * Gets the path to the builder app
     *
     * @return the web app context path
     */
    public String getContextPath() {
        return this.bootstrapManager.getWebAppContextPath();
    }

}
