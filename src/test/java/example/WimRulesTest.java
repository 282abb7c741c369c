/*
 * Checks details of the WIM handlers with security on. startWim builds the settings and starts a
 * host, and each test reads that host's service or, for the password rule, the handler itself
 * through reflection. alice() restarts the host on each call, so one test can compare several
 * userProfile values.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static example.OpenHandlerJobsTest.logins;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.user.AdminUser;
import com.ibm.mashups.user.User;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.Test;

/** The rules of the WIM handlers: search expressions, profiles, admin role, the password. */
public class WimRulesTest extends BundleTestSupport {

    private Start.Host startWim(String... more) throws Exception {
        // The three fixed settings come first and the test's own are copied after them, so
        // startWim("com.ibm.mashups.user.MAX_COUNT=1") passes four strings.
        String[] settings = new String[more.length + 3];
        settings[0] = "platform.securityEnabled=true";
        settings[1] = "was.userRegistryType=WIMUserRegistry";
        settings[2] = wimData();
        System.arraycopy(more, 0, settings, 3, more.length);
        return start(settings);
    }

    @Test
    public void aQuoteInTheValueIsDoubledForOneAttributeAndForTheDefaultAttributes() throws Exception {
        startWim();
        // A double quote inside the value does not break the search: both the exact cn and the uid
        // wildcard find oneil.
        assertEquals(List.of("oneil"), logins(host.userService().findUsersByAttribute("cn", "O\"Neil", 10, null)));
        assertEquals(List.of("oneil"), logins(host.userService().findUsersByAttribute("uid", "o\"n*", 10, null)));
    }

    @Test
    public void theConfiguredCountLimitCapsASearch() throws Exception {
        startWim("com.ibm.mashups.user.MAX_COUNT=1");
        // The configured limit of 1 overrides the call's 10, so of admin and alice only admin, the
        // first, is returned.
        assertEquals(List.of("admin"), logins(host.userService().findUsersByAttribute("uid", "a*", 10, null)));
    }

    private MetaData alice(String userProfile) throws Exception {
        // host is null on the first call. Later calls close the previous host before starting one
        // with the next profile.
        if (host != null) {
            host.close();
        }
        startWim("com.ibm.mashups.user.userProfile=" + userProfile);
        return host.userService().findUserByUniqueName("uid=alice,o=defaultWIMFileBasedRealm", null).getMetaData();
    }

    @Test
    public void theUserProfileDecidesWhichPropertiesAreFetched() throws Exception {
        // 'ALL' and a semicolon list naming description both fetch it. A list without it leaves it
        // null, and LIMITED drops it while keeping cn.
        assertEquals("team lead", alice("ALL").getValue("description"));
        assertEquals("team lead", alice("description;mail").getValue("description"));
        assertNull(alice("mail").getValue("description"));
        MetaData limited = alice("LIMITED");
        assertNull(limited.getValue("description"));
        assertEquals("Alice", limited.getValue("cn"));
        User bob = host.userService().findUserByUniqueName("uid=bob,o=defaultWIMFileBasedRealm", null);
        // Bob's metadata carries no password under the LIMITED profile that is still in force.
        assertNull(bob.getMetaData().getValue("password"));
    }

    @Test
    public void theJ2EERoleMarkerMakesAdminsOfRequestsInTheAdminRole() throws Exception {
        // The braces name a J2EE role rather than a group, so admin status follows the request's
        // isUserInRole answer for Admin.
        startWim("com.ibm.mashups.adminGroupName={com.ibm.mashups.J2EERole.Admin}");
        final HttpServletRequest inRole = new HttpServletRequestWrapper(Start.request("bob")) {
            @Override
            public boolean isUserInRole(String role) {
                return "Admin".equals(role);
            }
        };
        assertTrue(Start.runAs("bob", "uid=bob,o=defaultWIMFileBasedRealm",
                               () -> host.userService().getCurrentUser(inRole)) instanceof AdminUser);
        // Alice's request has no such override and comes back as a plain user.
        assertFalse(Start.runAs("alice", "uid=alice,o=defaultWIMFileBasedRealm",
                                () -> host.userService().getCurrentUser(Start.request("alice"))) instanceof AdminUser);
    }

    @Test
    public void thePasswordIsNeverSearched() throws Exception {
        startWim();
        // getWASUserHandler and both search methods are reached by reflection with their exact
        // parameter types, including the trailing boolean.
        Object handler = activator().getClass().getMethod("getWASUserHandler").invoke(activator());
        Method users = handler.getClass().getMethod("findUsersByAttribute", String.class, String.class, long.class,
                Collection.class, HttpServletRequest.class, boolean.class);
        Method groups = handler.getClass().getMethod("findGroupsByAttribute", String.class, String.class, long.class,
                Collection.class, boolean.class, HttpServletRequest.class, boolean.class);
        // A search on password gives null, not an empty set, for users and for groups alike.
        assertNull(users.invoke(handler, "password", "bob-secret", 10L, null, null, false));
        assertNull(groups.invoke(handler, "password", "x", 10L, null, false, null, false));
    }
}
