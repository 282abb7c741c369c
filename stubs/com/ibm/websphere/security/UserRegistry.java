/* Stand-in for the application server's user registry interface: the lookups its callers make. */
package com.ibm.websphere.security;

import java.util.List;

/**
 * WebSphere's UserRegistry also declares checkPassword, isValidUser and createCredential; this
 * stub declares only the lookups.
 */
public interface UserRegistry {
    String getRealm() throws EntryNotFoundException;

    Result getUsers(String pattern, int limit) throws EntryNotFoundException;

    String getUniqueUserId(String userSecurityName) throws EntryNotFoundException;

    String getUserSecurityName(String uniqueUserId) throws EntryNotFoundException;

    String getUserDisplayName(String userSecurityName) throws EntryNotFoundException;

    List getGroupsForUser(String userSecurityName) throws EntryNotFoundException;

    Result getGroups(String pattern, int limit) throws EntryNotFoundException;

    String getUniqueGroupId(String groupSecurityName) throws EntryNotFoundException;

    String getGroupSecurityName(String uniqueGroupId) throws EntryNotFoundException;

    String getGroupDisplayName(String groupSecurityName) throws EntryNotFoundException;

    Result getUsersForGroup(String groupSecurityName, int limit) throws EntryNotFoundException;
}
