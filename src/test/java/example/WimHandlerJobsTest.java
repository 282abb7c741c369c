/*
 * Runs user and group lookups against the WIM test directory with security on. Before each test,
 * bob's preferences file is written and the host is started with the WIM registry, its data, the
 * admin group, the group display-name attribute and Developers as the configure group. The current
 * user comes from a subject set up by Start.runAs, except in the one test that restarts with
 * security off. Results are compared by unique name through names or by login through logins.
 * Lists are used where order is part of the expectation, and TreeSets where it is not.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static example.OpenHandlerJobsTest.id;
import static example.OpenHandlerJobsTest.logins;

import com.ibm.mashups.user.AdminUser;
import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;
import com.ibm.mm.server.model.user.persist.UserModelPersistenceHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

/** The lookups through the standardwim handler (security on, WIM registry), the current user through unsecurewim. */
public class WimHandlerJobsTest extends BundleTestSupport {
    /**
     * Bob's unique name in the file realm, used as the runAs principal and as a lookup key.
     */
    static final String BOB = "uid=bob,o=defaultWIMFileBasedRealm";

    /**
     * Set before each test. A test that restarts the host must call host.userService() instead,
     * because this field keeps the first host's service.
     */
    private UserModelPersistenceHandler service;

    @Before
    public void startWim() throws Exception {
        // Written before start so that bob's DEFAULT_SPACE space-7 shows in his metadata, whether
        // he is the current user or is found by ID.
        write("space/preferences/bob.properties", "com.ibm.mashups.user.DEFAULT_SPACE=space-7\n");
        start("platform.securityEnabled=true", "was.userRegistryType=WIMUserRegistry", wimData(),
              "com.ibm.mashups.adminGroupName=admins", "com.ibm.mashups.group.displayName=displayName",
              "com.ibm.mashups.widget.attributes.configure.groups=Developers");
        service = host.userService();
    }

    /**
     * Keeps the collection's iteration order, so comparing the result with a List also checks the
     * order the service returns.
     */
    static List<String> names(Collection<? extends Entity> entities) {
        List<String> names = new ArrayList<String>();
        for (Entity e : entities) {
            names.add(e.getObjectID().getUniqueName());
        }
        return names;
    }

    @Test
    public void currentUserIsTheSubjectsUserFromTheDirectory() throws Exception {
        final HttpServletRequest request = Start.request("ignored");
        // The request's own name 'ignored' plays no part: the login and the unique name come from
        // the subject that runAs sets up.
        User bob = Start.runAs("bob", BOB, () -> service.getCurrentUser(request));
        assertEquals("bob", bob.getLoginName());
        assertEquals(BOB, bob.getObjectID().getUniqueName());
        assertEquals("Bob Builder", bob.getMetaData().getValue("displayName"));
        assertEquals("space-7", bob.getMetaData().getValue("com.ibm.mashups.user.DEFAULT_SPACE"));
        // The service stores the user on the request under mashupsUser, as this very object.
        assertSame(bob, request.getAttribute("mashupsUser"));
        try {
            // Outside runAs there is no subject, so even a request naming bob gets
            // CannotLoadUserException.
            service.getCurrentUser(Start.request("bob"));
            throw new AssertionError("expected no user without a subject");
        } catch (CannotLoadUserException expected) {
            // nobody is logged in
        }
    }

    @Test
    public void theUnsecureWIMHandlerLooksTheRequestsNameUpByUid() throws Exception {
        // Closes the host started before the test so that one with security off and the
        // unsecurewim handler can take its place.
        host.close();
        start("platform.securityEnabled=false", "com.ibm.mashups.user.unsecure.wasuserhandler=unsecurewim", wimData());
        // The request's name is looked up as a uid and yields the full unique name in the realm. A
        // name with no matching uid throws CannotLoadUserException instead.
        User alice = host.userService().getCurrentUser(Start.request("alice"));
        assertEquals("uid=alice,o=defaultWIMFileBasedRealm", alice.getObjectID().getUniqueName());
        try {
            host.userService().getCurrentUser(Start.request("nobody"));
            throw new AssertionError("expected an invalid user");
        } catch (CannotLoadUserException expected) {
            // no such uid
        }
    }

    @Test
    public void usersAreFoundByUniqueNameAndIDWithAdminsWrappedAndCached() throws Exception {
        User bob = service.findUserByUniqueName(BOB, null);
        assertEquals("Bob Builder", bob.getMetaData().getValue("displayName"));
        assertFalse(bob instanceof AdminUser);
        // User identifiers end in _user_uniqueID, and findUserByUniqueID returns the cached object
        // itself. Bob is a plain user, while admin comes back wrapped as an AdminUser.
        assertTrue(bob.getObjectID().getIdentifier().endsWith("_user_uniqueID"));
        assertSame(bob, service.findUserByUniqueID(bob.getObjectID().getIdentifier(), null));
        assertTrue(service.findUserByUniqueName("uid=admin,o=defaultWIMFileBasedRealm", null) instanceof AdminUser);

        // After clearCache, the same identifier builds a fresh object that still carries bob's
        // unique name.
        service.clearCache(bob);
        User again = service.findUserByUniqueID(bob.getObjectID().getIdentifier(), null);
        assertNotSame(bob, again);
        assertEquals(BOB, again.getObjectID().getUniqueName());
    }

    @Test
    public void usersAreSearchedAndSortedWithTheDefaultAttributesForAWildcardUid() throws Exception {
        assertEquals(List.of("bob"), logins(service.findUsersByAttribute("uid", "bob", 10, null)));
        // This overload takes one more null argument. 'a*' matches admin and alice, listed in that
        // order, with the AdminUser first.
        Set<User> found = service.findUsersByAttribute("uid", "a*", 10, null, null);
        assertEquals(List.of("admin", "alice"), logins(found));
        assertTrue(found.iterator().next() instanceof AdminUser);
        // The overload without a count, searching cn, finds bob by 'b*'.
        assertEquals(List.of("bob"), logins(service.findUsersByAttribute("cn", "b*", null)));
    }

    @Test
    public void groupsAreSearchedAndFoundByDisplayNameIDAndName() throws Exception {
        assertEquals(List.of("cn=developers,o=defaultWIMFileBasedRealm"), names(service.findGroupsByAttribute("cn", "dev*", 10, null)));
        // The lowercase 'developers' finds the group whose displayName metadata reads
        // 'Developers'.
        Group developers = service.findGroupByDisplayName("developers");
        assertEquals("g-developers", developers.getObjectID().getIdentifier());
        assertEquals("Developers", developers.getMetaData().getValue("displayName"));
        // This display name resolves to a group whose identifier is 'all authenticated portal
        // users'.
        assertEquals("all authenticated portal users",
                     service.findGroupByDisplayName("All Authenticated Users").getObjectID().getIdentifier());
        assertEquals("cn=staff,o=defaultWIMFileBasedRealm", service.findGroupByUniqueID("g-staff", null).getObjectID().getUniqueName());
        assertEquals("g-staff", service.findGroupByUniqueName("cn=staff,o=defaultWIMFileBasedRealm", null).getObjectID().getIdentifier());
    }

    @Test
    public void membershipIsNestedWhenAskedAndMembersIncludeNestedOnes() throws Exception {
        String bob = service.findUserByUniqueName(BOB, null).getObjectID().getIdentifier();
        // Nested membership adds staff, which bob reaches only through developers: the direct list
        // below lacks staff, and developers is one of staff's members.
        assertEquals(List.of("all authenticated portal users", "cn=developers,o=defaultWIMFileBasedRealm",
                             "cn=staff,o=defaultWIMFileBasedRealm"), names(service.findMembership(bob, true, null)));
        // Clears the cache between the two membership queries for bob, so the direct query starts
        // from a fresh lookup.
        service.clearCache(service.findUserByUniqueName(BOB, null));
        assertEquals(List.of("all authenticated portal users", "cn=developers,o=defaultWIMFileBasedRealm"),
                     names(service.findMembership(bob, false, null)));
        // Staff's members include the group developers itself besides users. Comparing as TreeSets
        // ignores order and repeats.
        assertEquals(new TreeSet<String>(List.of("cn=developers,o=defaultWIMFileBasedRealm", BOB,
                                                 "uid=alice,o=defaultWIMFileBasedRealm")),
                     new TreeSet<String>(names(service.findMembers("g-staff", null))));
    }

    @Test
    public void entitiesAreFoundByObjectIDAndAGroupsIDGivesItsMembers() throws Exception {
        String bobID = service.findUserByUniqueName(BOB, null).getObjectID().getIdentifier();
        // findByID with only an identifier still applies bob's preferences.
        User bob = (User) service.findByID(id(bobID, null), null);
        assertEquals("space-7", bob.getMetaData().getValue("com.ibm.mashups.user.DEFAULT_SPACE"));
        assertEquals("g-staff", service.findByID(id(null, "cn=staff,o=defaultWIMFileBasedRealm"), null).getObjectID().getIdentifier());
        // The cast selects the Collection overload. A null first argument with group identifiers
        // gives the members of those groups: bob, alice and admin across developers and admins.
        assertEquals(new TreeSet<String>(List.of(BOB, "uid=alice,o=defaultWIMFileBasedRealm", "uid=admin,o=defaultWIMFileBasedRealm")),
                     new TreeSet<String>(names(service.findByID((Collection<String>) null, List.of("g-developers", "g-admins")))));
    }

    @Test
    public void configureGroupsAreFoundByTheirDisplayName() throws Exception {
        // Exactly one configure group, resolved from the display name Developers to g-developers.
        Set groups = service.getAllowConfigureGroups();
        assertEquals(1, groups.size());
        assertEquals("g-developers", ((Group) groups.iterator().next()).getObjectID().getIdentifier());
    }

    @Test
    public void attributesComeFromTheDirectorySchema() throws Exception {
        Set<String> user = new TreeSet<String>();
        // Bob's attributes combine the directory schema with the two preference keys. The group
        // list holds group names but neither uid nor a user preference key.
        for (Attribute a : host.attributeHandler().getAttributes("bob", null)) {
            user.add(a.getAttributeName());
        }
        assertTrue(user.containsAll(List.of("uid", "cn", "sn", "mail", "principalName", "displayName", "description",
                                            "com.ibm.mashups.user.DEFAULT_SPACE", "com.ibm.mashups.user.MODEL_SPACE_ID")));
        Set<String> group = new TreeSet<String>();
        for (Attribute a : host.attributeHandler().getAttributes("Group", null)) {
            group.add(a.getAttributeName());
        }
        assertTrue(group.containsAll(List.of("cn", "displayName", "description")));
        assertFalse(group.contains("uid") || group.contains("com.ibm.mashups.user.DEFAULT_SPACE"));
    }
}
