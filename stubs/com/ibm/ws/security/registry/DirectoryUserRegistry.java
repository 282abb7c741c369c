/*
 * Stand-in for the application server's user registry, over the same directory data as the WIM
 * stand-in (Directory). A user's security name is its uid, a group's its cn; unique IDs are the
 * uniqueId of the data. Patterns may hold '*'; a limit of 0 means no limit. The host binds it in
 * JNDI under "UserRegistry" before the bundle starts.
 */
package com.ibm.ws.security.registry;

import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.wim.client.Directory;
import com.ibm.websphere.wim.exception.WIMException;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DirectoryUserRegistry implements UserRegistry {

    public String getRealm() {
        return "defaultWIMFileBasedRealm";
    }

    public Result getUsers(String pattern, int limit) throws EntryNotFoundException {
        return new Result(names("PersonAccount", pattern, limit));
    }

    public Result getGroups(String pattern, int limit) throws EntryNotFoundException {
        return new Result(names("Group", pattern, limit));
    }

    public String getUniqueUserId(String userSecurityName) throws EntryNotFoundException {
        return Directory.uniqueId(byName("PersonAccount", userSecurityName));
    }

    public String getUniqueGroupId(String groupSecurityName) throws EntryNotFoundException {
        return Directory.uniqueId(byName("Group", groupSecurityName));
    }

    /** The security name of the user, or of the group, of that unique ID. */
    public String getUserSecurityName(String uniqueUserId) throws EntryNotFoundException {
        return securityName(byID(uniqueUserId));
    }

    public String getGroupSecurityName(String uniqueGroupId) throws EntryNotFoundException {
        DataObject group = byID(uniqueGroupId);
        if (!isGroup(group)) {
            throw new EntryNotFoundException("Not a group: " + uniqueGroupId);
        }
        return securityName(group);
    }

    /** The display name of the user, or of the group, of that security name ("" when it has none). */
    public String getUserDisplayName(String userSecurityName) throws EntryNotFoundException {
        DataObject entity = byName(null, userSecurityName);
        return entity.isSet("displayName") ? entity.getString("displayName") : "";
    }

    public String getGroupDisplayName(String groupSecurityName) throws EntryNotFoundException {
        DataObject group = byName("Group", groupSecurityName);
        return group.isSet("displayName") ? group.getString("displayName") : "";
    }

    /** The security names of the groups that hold the user directly. */
    public List getGroupsForUser(String userSecurityName) throws EntryNotFoundException {
        List<String> groups = new ArrayList<String>();
        for (DataObject group : directory().groupsOf(byName("PersonAccount", userSecurityName), 1)) {
            groups.add(securityName(group));
        }
        return groups;
    }

    /** The security names of the users directly in the group; a name that is no group is refused. */
    public Result getUsersForGroup(String groupSecurityName, int limit) throws EntryNotFoundException {
        List<String> users = new ArrayList<String>();
        for (DataObject member : directory().membersOf(byName("Group", groupSecurityName), 1)) {
            if (!isGroup(member) && (limit <= 0 || users.size() < limit)) {
                users.add(securityName(member));
            }
        }
        return new Result(users);
    }

    private static Directory directory() throws EntryNotFoundException {
        try {
            return Directory.current();
        } catch (WIMException e) {
            throw new EntryNotFoundException("The registry has no directory: " + e.getMessage());
        }
    }

    private static boolean isGroup(DataObject entity) {
        return "Group".equals(entity.getType().getName());
    }

    private static String securityName(DataObject entity) {
        return entity.getString(isGroup(entity) ? "cn" : "uid");
    }

    private static List<String> names(String type, String pattern, int limit) throws EntryNotFoundException {
        Pattern match = Directory.wildcard(pattern == null ? "*" : pattern);
        List<String> names = new ArrayList<String>();
        for (DataObject entity : directory().entities()) {
            String name = type.equals(entity.getType().getName()) ? securityName(entity) : null;
            if (name != null && match.matcher(name).matches() && (limit <= 0 || names.size() < limit)) {
                names.add(name);
            }
        }
        return names;
    }

    /** The entity of that type (any type when null) and security name. */
    private static DataObject byName(String type, String securityName) throws EntryNotFoundException {
        for (DataObject entity : directory().entities()) {
            if ((type == null || type.equals(entity.getType().getName())) && securityName != null
                    && securityName.equals(securityName(entity))) {
                return entity;
            }
        }
        throw new EntryNotFoundException("No such entry: " + securityName);
    }

    private static DataObject byID(String uniqueID) throws EntryNotFoundException {
        for (DataObject entity : directory().entities()) {
            if (uniqueID != null && uniqueID.equals(Directory.uniqueId(entity))) {
                return entity;
            }
        }
        throw new EntryNotFoundException("No such unique ID: " + uniqueID);
    }
}
