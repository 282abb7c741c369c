/*
 * Runs the user service with security on and the LDAP registry type, so lookups go through the
 * non-WIM secure handler and the registry that Start.launch binds in JNDI, reading the copied WIM
 * data. Setup writes bob's preferences file before start and sets the admin group, cn as the group
 * display attribute, and developers as the configure group. The tests cover the current user taken
 * from the subject, lookups by name and ID with caching, user and group searches, membership,
 * typed and plain IDs, attribute lists, and what a missing data file does.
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
import static example.WimHandlerJobsTest.names;

import com.ibm.mashups.user.AdminUser;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.framework.rest.next.user.exception.InvalidUserException;
import com.ibm.mm.server.model.user.persist.UserModelPersistenceHandler;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

/** The lookups through the nonwim handler: security on, the user registry in JNDI. */
public class NonWimHandlerJobsTest extends BundleTestSupport {

    private UserModelPersistenceHandler service;

    @Before
    public void startNonWim() throws Exception {
        // Preferences are keyed by login under space/preferences. MODEL_SPACE_ID 9 is expected
        // back on bob's metadata, through getCurrentUser and through a typed ID lookup.
        write("space/preferences/bob.properties", "com.ibm.mashups.user.MODEL_SPACE_ID=9\n");
        start("platform.securityEnabled=true", "was.userRegistryType=LDAPUserRegistry", wimData(),
              "com.ibm.mashups.adminGroupName=admins", "com.ibm.mashups.group.displayName=cn",
              "com.ibm.mashups.widget.attributes.configure.groups=developers");
        service = host.userService();
    }

    @Test
    public void currentUserIsTheSubjectsSecurityNameInTheRegistry() throws Exception {
        // The j_username here plays no part: the user comes from the subject's security name.
        final HttpServletRequest request = Start.request("ignored");
        // The unique name is expected to be the security name bob, not the unique security name
        // passed beside it.
        User bob = Start.runAs("bob", "user:defaultWIMFileBasedRealm/u-bob", () -> service.getCurrentUser(request));
        assertEquals("bob", bob.getObjectID().getUniqueName());
        assertEquals("Bob Builder", bob.getMetaData().getValue("displayName"));
        assertEquals("9", bob.getMetaData().getValue("com.ibm.mashups.user.MODEL_SPACE_ID"));
        // getCurrentUser leaves the user on the request under mashupsUser.
        assertSame(bob, request.getAttribute("mashupsUser"));
        try {
            // Without runAs there is no subject, so a request naming bob still gets
            // InvalidUserException.
            service.getCurrentUser(Start.request("bob"));
            throw new AssertionError("expected no user without a subject");
        } catch (InvalidUserException expected) {
            // nobody is logged in
        }
    }

    @Test
    public void usersAreFoundByNameAndIDWithAdminsWrappedAndCached() throws Exception {
        User bob = service.findUserByUniqueName("bob", null);
        assertFalse(bob instanceof AdminUser);
        // A lookup by ID returns the same instance that the lookup by name cached.
        assertSame(bob, service.findUserByUniqueID(bob.getObjectID().getIdentifier(), null));
        assertTrue(service.findUserByUniqueName("admin", null) instanceof AdminUser);
        // clearCache drops bob, so the next lookup builds a new object with the same identifier.
        service.clearCache(bob);
        User again = service.findUserByUniqueID(bob.getObjectID().getIdentifier(), null);
        assertNotSame(bob, again);
        assertEquals(bob.getObjectID().getIdentifier(), again.getObjectID().getIdentifier());
    }

    @Test
    public void usersAreSearchedByUidAndOnceByUniqueId() throws Exception {
        // A uid wildcard and an exact uniqueId search both find only bob.
        assertEquals(List.of("bob"), names(service.findUsersByAttribute("uid", "b*", 10, null)));
        assertEquals(List.of("bob"), names(service.findUsersByAttribute("uniqueId", "u-bob", 10, null)));
        // The overload without a result limit still wraps admins as AdminUser.
        assertTrue(service.findUsersByAttribute("uid", "admin", null).iterator().next() instanceof AdminUser);
    }

    @Test
    public void groupsAreSearchedAndFoundByDisplayNameIDAndName() throws Exception {
        assertEquals(List.of("developers"), names(service.findGroupsByAttribute("cn", "dev*", 10, null)));
        // Because the group display attribute is cn, a display name lookup of developers finds the
        // group whose identifier is g-developers.
        assertEquals("g-developers", service.findGroupByDisplayName("developers").getObjectID().getIdentifier());
        assertEquals("staff", service.findGroupByUniqueID("g-staff", null).getObjectID().getUniqueName());
        assertEquals("g-staff", service.findGroupByUniqueName("staff", null).getObjectID().getIdentifier());
        // The developers setting for the configure groups resolves to that same group.
        Set groups = service.getAllowConfigureGroups();
        assertEquals("g-developers", ((Group) groups.iterator().next()).getObjectID().getIdentifier());
    }

    @Test
    public void membershipAndMembersAreTheDirectOnes() throws Exception {
        String bob = service.findUserByUniqueName("bob", null).getObjectID().getIdentifier();
        // Only the direct groups are expected, with the all-authenticated group listed before
        // developers.
        assertEquals(List.of("all authenticated portal users", "developers"), names(service.findMembership(bob, true, null)));
        // Members are compared as sets, because their order is not asserted.
        assertEquals(new TreeSet<String>(List.of("alice", "bob")), new TreeSet<String>(names(service.findMembers("g-developers", null))));
        // A null user collection with a list of group IDs is expected to return the group's
        // members.
        assertEquals(new TreeSet<String>(List.of("alice", "bob")),
                     new TreeSet<String>(names(service.findByID((Collection<String>) null, List.of("g-developers")))));
    }

    @Test
    public void entitiesAreFoundByTypedAndPlainIDs() throws Exception {
        // Typed IDs with user: and group: prefixes are expected to resolve, and so are plain IDs
        // such as u+mary and g-developers.
        User bob = (User) service.findByID(id("user:u-bob", null), null);
        assertEquals("bob", bob.getObjectID().getUniqueName());
        assertEquals("9", bob.getMetaData().getValue("com.ibm.mashups.user.MODEL_SPACE_ID"));
        assertEquals("staff", service.findByID(id("group:g-staff", null), null).getObjectID().getUniqueName());
        assertEquals("mary", service.findByID(id("u+mary", null), null).getObjectID().getUniqueName());
        assertTrue(service.findByID(id("g-developers", null), null) instanceof Group);
        // A group identifier passed to the user lookup gives null rather than the group.
        assertNull(service.findUserByUniqueID("g-developers", null));
    }

    @Test
    public void attributesAreTheFixedLists() throws Exception {
        Set<String> user = new TreeSet<String>();
        // Each attributeHandler() call builds a new handler in the bundle. The user list must
        // contain at least these names, while the group list must match exactly.
        for (Attribute a : host.attributeHandler().getAttributes("bob", null)) {
            user.add(a.getAttributeName());
        }
        assertTrue(user.containsAll(List.of("uid", "cn", "principalName", "displayName", "uniqueId", "uniqueName",
                                            "com.ibm.mashups.user.WHERE_TO_GO_WHEN_LOGIN")));
        Set<String> group = new TreeSet<String>();
        for (Attribute a : host.attributeHandler().getAttributes("Group", null)) {
            group.add(a.getAttributeName());
        }
        assertEquals(new TreeSet<String>(List.of("cn", "displayName", "description", "uniqueId", "uniqueName")), group);
    }

    @Test
    public void theRealmStaysInDisplayNamesAndARegistryFailureGivesEmptySearches() throws Exception {
        // The display name keeps the realm prefix; the Java literal holds a single backslash.
        assertEquals("defaultWIMFileBasedRealm\\mary",
                     service.findUserByUniqueName("mary", null).getMetaData().getValue("displayName"));
        host.close();
        // This restart points wim.dataFile at a file that does not exist, and both searches are
        // expected to return empty results rather than throw.
        start("platform.securityEnabled=true", "was.userRegistryType=LDAPUserRegistry",
              "wim.dataFile=" + folder.getRoot().getPath().replace('\\', '/') + "/missing.xml");
        assertTrue(host.userService().findUsersByAttribute("uid", "bob", 10, null).isEmpty());
        assertTrue(host.userService().findGroupsByAttribute("cn", "developers", 10, null).isEmpty());
    }
}
