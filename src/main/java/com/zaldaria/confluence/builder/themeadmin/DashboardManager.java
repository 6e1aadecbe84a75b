package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.thoughtworks.xstream.XStream;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Provides methods for getting and setting dashboard content.
 */
public class DashboardManager {

    /**
     * Bandana key for the dashboard content
     */
    private final static String DASHBOARD_CONTENT = "com.zaldaria.confluence.builder.dashboardContent";

    // Injected items
    private PlatformTransactionManager transactionManager;
    private BandanaManager bandanaManager;
    private PermissionManager permissionManager;

    // Persistence
    private XStream xStream = new XStream();

    /**
     * Injects spring transactions
     *
     * @param transactionManager
     */
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * Injects bandana manager
     *
     * @param bandanaManager
     */
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Injects permission manager
     *
     * @param permissionManager
     */
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Manual setter for the singleton
     *
     * @param dashboardManager the dashboard manager to set
     */
    public static void setDashboardManager(DashboardManager dashboardManager) {
        DashboardManager.dashboardManager = dashboardManager;
    }

    /**
     * Markup transactions using spring
     */
    private class BuilderTransaction implements TransactionCallback {

        // private members
        private String key;
        private Object obj;
        private BandanaManager bandanaManager;
        private XStream xStream;

        /**
         * Constructor with required members
         *
         * @param key key to write to.
         * @param obj value to write
         */
        public BuilderTransaction(
                String key,
                Object obj,
                BandanaManager bandanaManager,
                XStream xStream) {

            // store
            this.key = key;
            this.obj = obj;
            this.bandanaManager = bandanaManager;
            this.xStream = xStream;
        }

        /**
         * Required by class TransactionCallback
         *
         * @param transactionStatus TransactionStatus
         * @return always null
         */
        public Object doInTransaction(TransactionStatus transactionStatus) {
            doInTransactionWithoutResult(transactionStatus);
            return null;
        }

        /**
         * Performs the write transaction
         *
         * @param transactionStatus context
         */
        protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
            // Persist the data
            bandanaManager.setValue(
                    new ConfluenceBandanaContext(), this.key,
                    xStream.toXML(this.obj));

        }
    }

    /**
     * Writes to bandana using spring transactions
     *
     * @param key  key to write to.
     * @param data value to write
     */
    private void write(
            String key,
            Object data) {

        // Get the transaction
        TransactionTemplate transactionTemplate = new TransactionTemplate();
        transactionTemplate.setTransactionManager(this.transactionManager);
        transactionTemplate.execute(
                new BuilderTransaction(
                        key, data,
                        this.bandanaManager,
                        this.xStream));
    }

    /**
     * Loads the specified key as a string
     *
     * @param bandanaKey bandana key to read
     * @return string value
     */
    private String loadString(String bandanaKey) {

        // Stored values are XStream serialised strings
        Object data = this.bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        if (data instanceof String) {
            Object deserialisedData = this.xStream.fromXML((String) data);
            if (deserialisedData instanceof String) {
                return (String) deserialisedData;
            }
        }
        return null;
    }

    /**
     * Gets the site wide dashboard content
     *
     * @return the dashboard content
     */
    public String getDashboardContent() {

        // get from db or defaults
        if (dashboardContent == null) {
            dashboardContent = loadString(DASHBOARD_CONTENT);

            // Fall back to the default dashboard
            if ((dashboardContent == null) || (dashboardContent.length() == 0)) {
                dashboardContent =
                        "{table:width=100%|cellspacing=0|cellpadding=0}\n" +
                        " {tr}\n" +
                        "  {td:width=50%|valign=top}\n" +
                        "   {builder-welcome-message}\n" +
                        "   {spaces}\n" +
                        "   {div:class=tabletitle}Quick Links{div}\n" +
                        "   {div2:class=quicklinks}\n" +
                        "    {div}{menuitem:flat=true}{menuicon:earth_add} {menulink:newspace}Create New Space{menulink}{menuitem}{div}\n" +
                        "    {div}{menuitem:flat=true}{menuicon:magic-wand} {menulink:RSS}RSS Feed Builder{menulink}{menuitem}{div}\n" +
                        "    {div}{menuitem:flat=true}{menuicon:users3} {menulink:people}People Directory{menulink}{menuitem}{div}\n" +
                        "   {div2}\n" +
                        "  {td}\n" +
                        "  {td:style=padding-left:20px;|valign=top}\n" +
                        "   {recently-updated:dashboard|showProfilePic=true}\n" +
                        "   {favpages:maxResults=15}\n" +
                        "  {td}\n" +
                        " {tr}\n" +
                        "{table}\n";
            }
        }

        return this.dashboardContent;
    }

    // Local cache
    private String dashboardContent;

    /**
     * Sets the dashboard content but only if the user can administer Confluence
     *
     * @param content the content to set
     */
    public void setDashboardContent(String content) {

        // Ensure user can administer Confluence
        User user = AuthenticatedUserThreadLocal.getUser();
        if (BuilderPermissionManager.getBuilderPermissionManager().
                isConfluenceAdministrator(user)) {

            // Protected write
            this.write(DASHBOARD_CONTENT, content);
            this.dashboardContent = content;
        }
    }


    // singleton
    private static DashboardManager dashboardManager;
    private DashboardManager() {

        // Set the class loader
        this.xStream.setClassLoader(this.getClass().getClassLoader());
    }

    /**
     * Gets an instance of DashboardManager
     *
     * @return DashboardManager instance
     */
    public static synchronized DashboardManager getDashboardManager() {

        // Lazily create and autowire the singleton
        if (dashboardManager == null) {
            DashboardManager manager = new DashboardManager();
            ContainerManager.autowireComponent(manager);
            dashboardManager = manager;
        }
        return dashboardManager;
    }


}
