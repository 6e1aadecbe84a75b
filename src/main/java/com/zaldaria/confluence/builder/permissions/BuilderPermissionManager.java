/*
 * Decides whether a user may perform builder actions, either globally or for a single layout, and
 * lets site administrators change the global rules. Global rules map a permission type to a list
 * of user and group names. They are loaded lazily from Bandana as XStream XML into an in-memory
 * map, and the whole map is written back inside a Spring transaction whenever one type changes.
 * Layout rules come from the flattened layout's Permissions object instead. Both checks grant
 * everything to Confluence administrators first, then match the user's name, then each of the
 * user's group names, against the permitted list.
 */
package com.zaldaria.confluence.builder.permissions;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.Permissions;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.thoughtworks.xstream.XStream;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class BuilderPermissionManager {

    private static final Logger log = Logger.getLogger(BuilderPermissionManager.class);

    /**
     * Bandana key under which the whole global map is stored as one XML string in the global
     * context.
     */
    private static final String BANDANAKEY = BuilderPermissionManager.class.getName()+".permissions";

    public static final String MANAGE_LAYOUTS = "manageLayouts";
    public static final String EDIT_ADVANCED = "editAdvanced";
    public static final String EDIT_CSS = "editCSS";
    public static final String VIEW_PERMISSION = "viewPermission";
    public static final String EDIT_PERMISSION = "editPermission";
    public static final String EDITPANEL_PERMISSION = "editPanelPermission";
    public static final String CHILD_PERMISSION = "childPermission";

    /**
     * Shared by reads and writes; the constructor points it at this class's class loader.
     */
    private XStream xStream = new XStream();
    private PlatformTransactionManager transactionManager;
    private BandanaManager bandanaManager;
    private UserAccessor userAccessor;
    private PermissionManager permissionManager;
    // internal storage
    private HashMap globalPermissions;
    /**
     * Cached reflective handle to the permission manager's admin check; it stays null until a
     * lookup succeeds, so a failed lookup is tried again on every call.
     */
    private Method isAdministratorMethod;
    /**
     * Single instance, assigned only inside getBuilderPermissionManager.
     */
    private static BuilderPermissionManager builderPermissionManager;

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }


    /**
     * The stored value is read only on first use; later calls work on the in-memory map.
     */
    private void initData() {

        if (globalPermissions == null) {
            globalPermissions = loadHashMap(BANDANAKEY);
        }
    }

    /**
     * A missing value, a non-String value, or XML that does not deserialise to a HashMap all yield
     * a new empty map, so a first run with nothing stored starts with no rules.
     */
    private HashMap loadHashMap(String bandanaKey) {
        Object data = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        HashMap hashmap = null;
        if (data instanceof String) {
            Object deserialisedData = xStream.fromXML((String)data);
            if (deserialisedData instanceof HashMap) {
                hashmap = (HashMap)deserialisedData;
            }
        }

        if (hashmap == null) {
            hashmap = new HashMap();
        }
        return hashmap;

    }

    /**
     * Runs the Bandana write through a TransactionTemplate bound to the injected transaction
     * manager; the XML conversion happens inside the callback.
     */
    private void write (String key, Object data) {
        TransactionTemplate tt = new TransactionTemplate();
        tt.setTransactionManager(transactionManager);
        tt.execute(new BuilderTransaction(key, data, bandanaManager, xStream));
    }


    public boolean hasGlobalPermission(User user, String type) {

        initData();

        if (isConfluenceAdministrator(user)) {
            return true;
        }

        // A type with no entry falls back to manageLayouts: asking for editCSS with no editCSS
        // entry returns whether the user holds manageLayouts. A manageLayouts request with no
        // entry is denied, which stops the recursion after one step. This comparison ignores case,
        // but the map lookup does not.
        if (!globalPermissions.containsKey(type)) {
            if (MANAGE_LAYOUTS.equalsIgnoreCase(type)) {
                return false;
            }

            return hasGlobalPermission(user, MANAGE_LAYOUTS);

        }
        ArrayList permitted = (ArrayList)globalPermissions.get(type);
        if (permitted != null) {
            // Strips blank names from the stored list in place, so the cached map itself loses
            // them too.
            while (permitted.indexOf("")>-1) {
                permitted.remove(permitted.indexOf(""));
            }
        }


        // A list that is empty after stripping is handled the same way as a missing entry.
        if (permitted == null || permitted.size() < 1) {
            if (MANAGE_LAYOUTS.equalsIgnoreCase(type)) {
                return false;
            } else {
                return hasGlobalPermission(user, MANAGE_LAYOUTS);
            }
        }

        if (permitted.indexOf(user.getName())>-1) {
            return true;
        }

        // Group lookup needs the bucket UserAccessor form of the injected accessor; matching any
        // one group name grants access.
        Pager groups = ((bucket.user.UserAccessor)userAccessor).getGroups(user);

        Iterator iterator = groups.iterator();
        while (iterator.hasNext()) {
            Group group = (Group)iterator.next();
            if (permitted.indexOf(group.getName())>-1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller is taken from the thread's authenticated user rather than a parameter. Names are
     * trimmed and blanks dropped, so [" bob ", "", "  "] is stored as [bob]. A null list stores an
     * empty one, which hasGlobalPermission then treats as a fallback to manageLayouts. Every
     * element must be a String.
     */
    public void setGlobalPermission(String type, ArrayList permitted) throws BuilderException {

        initData();

        User user = AuthenticatedUserThreadLocal.getUser();

        //only let administrators update permissions
        if (!isConfluenceAdministrator(user)) {
            throw new BuilderException("You must be a site admin to modify global permissions");
        }

        ArrayList trimmed = new ArrayList();
        if (permitted != null) {
            Iterator iterator = permitted.iterator();
            while (iterator.hasNext()) {
                String s = ((String)iterator.next()).trim();
                if (!s.equals("")) {
                    trimmed.add(s);
                }
            }
        }

        // Replaces this type's entry in the cached map, then persists the entire map rather than
        // only this type.
        globalPermissions.put(type,trimmed);

        write(BANDANAKEY, globalPermissions);

    }

    /**
     * Returns the cached map itself, not a copy.
     */
    public HashMap getGlobalPermissions() {
        initData();
        return globalPermissions;
    }

    /**
     * Unlike the global check, an unknown layout, a layout without Permissions, or an empty list
     * for the type all allow access. Only a type name outside the four layout types is denied
     * outright.
     */
    public boolean hasLayoutPermission(User user, String type, String layoutId) {

        if (isConfluenceAdministrator(user)) {
            return true;
        }

        Layout layout = LayoutManager.getLayoutManager().getFlattenedLayout(layoutId);
        if (layout == null) {
            return true;
        }

        Permissions permissions = layout.getPermissions();
        if (permissions == null) {
            return true;
        }

        ArrayList permitted;
        if (VIEW_PERMISSION.equalsIgnoreCase(type)) {
            permitted = permissions.getView();
        } else if (EDIT_PERMISSION.equalsIgnoreCase(type)) {
            permitted = permissions.getEdit();
        } else if (EDITPANEL_PERMISSION.equalsIgnoreCase(type)) {
            permitted = permissions.getEditpanel();
        } else if (CHILD_PERMISSION.equalsIgnoreCase(type)) {
            permitted = permissions.getChild();
        } else {
            return false;
        }

        if (permitted == null || permitted.size() < 1) {
            return true;
        }

        if (permitted.contains(user.getName())) {
            return true;
        }

        Pager groups = ((bucket.user.UserAccessor)userAccessor).getGroups(user);

        Iterator iterator = groups.iterator();
        while (iterator.hasNext()) {
            Group group = (Group)iterator.next();
            if (permitted.contains(group.getName())) {
                return true;
            }
        }
        return false;

    }

    /**
     * The permission manager may expose either isConfluenceAdministrator(User) or
     * isGlobalAdministrator(User), so the method is looked up by reflection in that order and the
     * first public match is cached. If neither exists, the error is logged and the result is
     * false. Runtime exceptions from lookup or invocation propagate. Other invocation failures are
     * logged and also give false, as does a null return.
     */
    public boolean isConfluenceAdministrator(User user) {

        if (isAdministratorMethod == null) {
            // we need to check against both types of permissionmanager interface
            Class[] params = new Class[] {
                    User.class
            };
            try {
                isAdministratorMethod = permissionManager.getClass().getMethod("isConfluenceAdministrator", params);
            } catch (NoSuchMethodException e) {

                try {
                    isAdministratorMethod = permissionManager.getClass().getMethod("isGlobalAdministrator", params);
                } catch (NoSuchMethodException e1) {
                    log.error("unable to locate isConfluenceAdministrator or isGlobalAdministrator method: "+e1.getMessage(),e1);
                } catch (RuntimeException e1) {
                    throw e1;
                } catch (Exception e1) {

                    log.error(e.getMessage(), e1);
                }

            } catch (RuntimeException e) {
                 throw e;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        if (isAdministratorMethod != null) {
            try {
                Boolean retVal = (Boolean)isAdministratorMethod.invoke(permissionManager , user);
                return ((retVal != null) && retVal.booleanValue());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        return false;

    }

    /**
     * Private so that instances come only from the factory; the class loader setting lets XStream
     * resolve classes visible to this class when reading stored XML.
     */
    private BuilderPermissionManager() {
        xStream.setClassLoader(getClass().getClassLoader());
    }

    /**
     * Synchronized lazy singleton; the new instance is autowired through the container before it
     * is stored, so callers receive it only after autowiring.
     */
    public static synchronized BuilderPermissionManager getBuilderPermissionManager() {
        if (builderPermissionManager == null) {
            BuilderPermissionManager manager = new BuilderPermissionManager();
            ContainerManager.autowireComponent(manager);
            builderPermissionManager = manager;
        }
        return builderPermissionManager;
    }

    /**
     * Transaction callback that stores one value as XStream XML under the given key in the global
     * Bandana context, using the manager and XStream handed in by write.
     */
    private class BuilderTransaction implements TransactionCallback {

        private String key;
        private Object obj;
        private BandanaManager bandanaManager;
        private XStream xStream;

        public BuilderTransaction(String key, Object obj, BandanaManager bandanaManager, XStream xStream) {
            this.key = key;
            this.obj = obj;
            this.bandanaManager = bandanaManager;
            this.xStream = xStream;
        }

        /**
         * Returns null because write discards the result of execute.
         */
        public Object doInTransaction(TransactionStatus transactionStatus) {
            doInTransactionWithoutResult(transactionStatus);
            return null;
        }

        protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
            bandanaManager.setValue(new ConfluenceBandanaContext(),key,xStream.toXML(obj));
        }
    }

}
