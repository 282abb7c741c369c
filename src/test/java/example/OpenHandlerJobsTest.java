/*
 * Runs the user service with security off, so the open handler serves users whose unique names and
 * IDs are formed from the login. One test switches to the file handler instead. Setup writes bob's
 * preferences before start: keys under com.ibm.mashups.user. show up in the metadata, and theme
 * does not. The class also provides the id and logins helpers that NonWimHandlerJobsTest imports.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.mashups.ObjectID;
import com.ibm.mashups.user.AdminUser;
import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.framework.rest.next.user.exception.InvalidUserException;
import com.ibm.mm.server.model.user.persist.UserModelPersistenceHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

/** The lookups through the open handler (security off), the current user through the file handler. */
public class OpenHandlerJobsTest extends BundleTestSupport {
    /**
     * Identifier of the built-in group. It is the group that the display name All Authenticated
     * Users resolves to.
     */
    static final String ALL_AUTH = "all authenticated portal users";

    private UserModelPersistenceHandler service;

    @Before
    public void startOpen() throws Exception {
        // Only DEFAULT_SPACE is expected to reach bob's metadata. The theme line is there to show
        // that other keys are left out.
        write("space/preferences/bob.properties",
              "com.ibm.mashups.user.DEFAULT_SPACE=space-42\ntheme=dark\n");
        // admin is made the internal admin user. The configure groups list names a group the open
        // handler knows and Editors, which it does not, so the test expects one configure group.
        start("platform.securityEnabled=false", "noSecurityAdminInternalUserOnly=admin",
              "com.ibm.mashups.group.displayName=displayName",
              "com.ibm.mashups.widget.attributes.configure.groups=All Authenticated Users, Editors");
        service = host.userService();
    }

    /**
     * Either field may be null. A null identifier makes findByID work from the unique name, and a
     * null unique name makes it work from the identifier.
     */
    static ObjectID id(final String identifier, final String uniqueName) {
        return new ObjectID() {
            public String getIdentifier() {
                return identifier;
            }

            public String getUniqueName() {
                return uniqueName;
            }
        };
    }

    /**
     * Casts each entity to User, so a collection holding a group throws ClassCastException.
     */
    static List<String> logins(Collection<? extends Entity> entities) {
        List<String> logins = new ArrayList<String>();
        for (Entity e : entities) {
            logins.add(((User) e).getLoginName());
        }
        return logins;
    }

    @Test
    public void currentUserIsTheRequestsUserWithItsPreferencesLookedAside() throws Exception {
        // For the open handler, the login comes from the request's j_username.
        HttpServletRequest request = Start.request("bob");
        User bob = service.getCurrentUser(request);
        assertEquals("bob", bob.getLoginName());
        assertFalse(bob instanceof AdminUser);
        assertEquals("space-42", bob.getMetaData().getValue("com.ibm.mashups.user.DEFAULT_SPACE"));
        // Preferences missing from the file are expected to come back as defaults: auto-wire
        // enabled false, disabled true, MODEL_SPACE_ID 0, and lastpage as the login target.
        assertEquals("false", bob.getMetaData().getValue("com.ibm.mashups.user.AUTO_WIRE_ENABLED_NOTIFICATIONS"));
        assertEquals("true", bob.getMetaData().getValue("com.ibm.mashups.user.AUTO_WIRE_DISABLED_NOTIFICATIONS"));
        assertEquals("0", bob.getMetaData().getValue("com.ibm.mashups.user.MODEL_SPACE_ID"));
        assertEquals("lastpage", bob.getMetaData().getValue("com.ibm.mashups.user.WHERE_TO_GO_WHEN_LOGIN"));
        assertNull(bob.getMetaData().getValue("theme"));
        assertSame(bob, request.getAttribute("mashupsUser"));
        // The second call on the same request returns the instance cached under mashupsUser.
        assertSame(bob, service.getCurrentUser(request));
        assertTrue(service.getCurrentUser(Start.request("admin")) instanceof AdminUser);
    }

    @Test
    public void theFileHandlerKnowsNoUser() throws Exception {
        host.close();
        // The unsecure override selects the file handler, which is expected to throw
        // InvalidUserException for any current user.
        start("platform.securityEnabled=false", "com.ibm.mashups.user.unsecure.wasuserhandler=file");
        try {
            host.userService().getCurrentUser(Start.request("bob"));
            throw new AssertionError("expected an invalid user");
        } catch (InvalidUserException expected) {
            // the file handler has no current user
        }
    }

    @Test
    public void usersAreFoundByUniqueNameAndIDAndCachedUntilCleared() throws Exception {
        // The open handler's unique name is the login plus _user_uniqueName, so
        // bob_user_uniqueName resolves to login bob. Its identifier ends with _user_uniqueID.
        User bob = service.findUserByUniqueName("bob_user_uniqueName", null);
        assertEquals("bob", bob.getLoginName());
        assertTrue(bob.getObjectID().getIdentifier().endsWith("_user_uniqueID"));
        assertSame(bob, service.findUserByUniqueName("bob_user_uniqueName", null));
        assertSame(bob, service.findUserByUniqueID(bob.getObjectID().getIdentifier(), null));
        assertTrue(service.findUserByUniqueName("admin_user_uniqueName", null) instanceof AdminUser);

        // Clearing the cache makes the next lookup build a new bob with the same identifier.
        service.clearCache(bob);
        User again = service.findUserByUniqueID(bob.getObjectID().getIdentifier(), null);
        assertNotSame(bob, again);
        assertEquals("bob", again.getLoginName());
        assertEquals(bob.getObjectID().getIdentifier(), again.getObjectID().getIdentifier());
    }

    @Test
    public void usersAreSearchedByAttribute() throws Exception {
        // Exact uid and cn searches each return one user, with and without a result limit.
        assertEquals(List.of("bob"), logins(service.findUsersByAttribute("uid", "bob", 10, null)));
        assertEquals(List.of("carol"), logins(service.findUsersByAttribute("cn", "carol", null)));
        // The overload that takes a request returns nothing for the wildcard pattern b*.
        assertTrue(service.findUsersByAttribute("uid", "b*", 10, null, Start.request("bob")).isEmpty());
        assertTrue(service.findUsersByAttribute("uid", "admin", 10, null).iterator().next() instanceof AdminUser);
    }

    @Test
    public void groupsAreOnlyTheBuiltInOne() throws Exception {
        // All three lookups of the built-in group must return one shared instance.
        Group allAuth = service.findGroupByDisplayName("All Authenticated Users");
        assertEquals(ALL_AUTH, allAuth.getObjectID().getIdentifier());
        assertSame(allAuth, service.findGroupByUniqueID(ALL_AUTH, null));
        assertSame(allAuth, service.findGroupByUniqueName(ALL_AUTH, null));
        // Editors is unknown to the open handler: the search is empty, the lookup gives null and
        // there are no members.
        assertTrue(service.findGroupsByAttribute("cn", "Editors", 10, null).isEmpty());
        assertNull(service.findGroupByUniqueID("Editors", null));
        assertTrue(service.findMembers("Editors", null).isEmpty());
    }

    @Test
    public void membershipIsTheAllAuthenticatedGroupExceptForBuiltInUsers() throws Exception {
        User bob = service.findUserByUniqueName("bob_user_uniqueName", null);
        // bob belongs to exactly one group, the all-authenticated one. The built-in anonymous and
        // system user identifiers have no groups.
        Set<Group> groups = service.findMembership(bob.getObjectID().getIdentifier(), true, null);
        assertEquals(1, groups.size());
        assertEquals(ALL_AUTH, groups.iterator().next().getObjectID().getIdentifier());
        assertTrue(service.findMembership("anonymous portal user", true, null).isEmpty());
        assertTrue(service.findMembership("mashups.system.user", true, null).isEmpty());
    }

    @Test
    public void entitiesAreFoundByObjectIDAndByIDs() throws Exception {
        String bobID = service.findUserByUniqueName("bob_user_uniqueName", null).getObjectID().getIdentifier();
        // The lookup by ObjectID is expected to carry bob's preferences as well.
        User bob = (User) service.findByID(id(bobID, "bob_user_uniqueName"), null);
        assertEquals("bob", bob.getLoginName());
        assertEquals("space-42", bob.getMetaData().getValue("com.ibm.mashups.user.DEFAULT_SPACE"));
        assertEquals("bob", ((User) service.findByID(id(null, "bob_user_uniqueName"), null)).getLoginName());
        assertEquals(ALL_AUTH, service.findByID(id(null, ALL_AUTH), null).getObjectID().getIdentifier());
        assertEquals("mashups.system.user",
                     service.findByID(id("mashups.system.user", null), null).getObjectID().getIdentifier());
        // The bare anonymous identifier gives null, while its webdav form resolves to an entity
        // whose identifier is the bare anonymous name.
        assertNull(service.findByID(id("anonymous portal user", null), null));
        assertEquals("anonymous portal user",
                     service.findByID(id("anonymous portal user webdav", null), null).getObjectID().getIdentifier());

        User carol = service.findUserByUniqueName("carol_user_uniqueName", null);
        List<String> ids = List.of(bob.getObjectID().getIdentifier(), carol.getObjectID().getIdentifier());
        // A null first argument with a list of user IDs is expected to return both users, compared
        // as a set.
        assertEquals(new TreeSet<String>(List.of("bob", "carol")),
                     new TreeSet<String>(logins(service.findByID((Collection<String>) null, ids))));
    }

    @Test
    public void configureGroupsAreLookedUpOnce() throws Exception {
        Set groups = service.getAllowConfigureGroups();
        assertEquals(1, groups.size());
        assertEquals(ALL_AUTH, ((Group) groups.iterator().next()).getObjectID().getIdentifier());
        // The second call returns the same Set instance, so the groups are looked up once and then
        // kept.
        assertSame(groups, service.getAllowConfigureGroups());
    }

    @Test
    public void attributesAreTheOpenHandlersAndTheLookasideOnes() throws Exception {
        Set<String> names = new TreeSet<String>();
        for (Attribute a : host.attributeHandler().getAttributes("bob", null)) {
            names.add(a.getAttributeName());
        }
        // Exactly the open handler's three names plus the five preference keys are expected, so
        // theme is not among them.
        assertEquals(new TreeSet<String>(List.of("cn", "principalName", "uid",
            "com.ibm.mashups.user.AUTO_WIRE_ENABLED_NOTIFICATIONS", "com.ibm.mashups.user.AUTO_WIRE_DISABLED_NOTIFICATIONS",
            "com.ibm.mashups.user.DEFAULT_SPACE", "com.ibm.mashups.user.MODEL_SPACE_ID",
            "com.ibm.mashups.user.WHERE_TO_GO_WHEN_LOGIN")), names);
        // The open handler is expected to list no group attributes.
        assertTrue(host.attributeHandler().getAttributes("Group", null).isEmpty());
    }
}
