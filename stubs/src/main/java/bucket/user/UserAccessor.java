/* Stand-in for the Confluence host API: users, groups and per-user property sets, in memory. */
package bucket.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.impl.DefaultGroup;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.search.page.Pager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAccessor {
    public static final String CONFLUENCE_ADMINS = "confluence-administrators";

    /**
     * Users, groups, memberships and property sets live only in these maps and vanish with this
     * object, unlike the host's UserAccessor, which keeps them in its user store.
     */
    private final Map users = new HashMap();
    private final Map groups = new HashMap();
    private final Map memberships = new HashMap();
    private final Map propertySets = new HashMap();

    public User addUser(String name) {
        User user = new DefaultUser(name);
        users.put(name, user);
        memberships.put(name, new ArrayList());
        return user;
    }

    public User getUser(String name) { return name == null ? null : (User) users.get(name); }

    public Group getGroup(String name) {
        Group group = (Group) groups.get(name);
        if (group == null) {
            group = new DefaultGroup(name);
            groups.put(name, group);
        }
        return group;
    }

    public void addMembership(String groupName, String userName) {
        ((List) memberships.get(userName)).add(getGroup(groupName));
    }

    /** The groups the user belongs to. */
    public Pager getGroups(User user) {
        return new Pager(groupsOf(user));
    }

    private List groupsOf(User user) {
        List list = user == null ? null : (List) memberships.get(user.getName());
        return list == null ? new ArrayList() : list;
    }

    public boolean hasMembership(String groupName, User user) {
        return groupsOf(user).contains(groups.get(groupName));
    }

    public boolean isSuperUser(User user) { return hasMembership(CONFLUENCE_ADMINS, user); }

    public PropertySet getPropertySet(User user) {
        PropertySet set = (PropertySet) propertySets.get(user.getName());
        if (set == null) {
            set = PropertySetManager.getInstance("memory", null);
            propertySets.put(user.getName(), set);
        }
        return set;
    }
}
