/*
 * Checks the user service's rules, mostly without a directory. Each test starts the host with a
 * few key=value settings and takes its UserModelPersistenceHandler. It then asserts on searches,
 * admin detection, the current user of a request, built-in users, the preference lookaside and an
 * unmatched handler id. Requests from Start.request are wrapped when a test must change cookies or
 * parameters.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static example.OpenHandlerJobsTest.id;
import static example.OpenHandlerJobsTest.logins;

import com.ibm.mashups.user.AdminUser;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.server.model.user.persist.UserModelPersistenceHandler;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.Test;

/** The rules the jobs rest on, with security off. */
public class UserServiceRulesTest extends BundleTestSupport {

    @Test
    public void stripWildcardsRemovesEveryStarBeforeTheHandlerSearches() throws Exception {
        UserModelPersistenceHandler service = start("com.ibm.mashups.user.stripWildcards=true").userService();
        // Stripped of stars, '*ab*c*' becomes 'abc' and 'a**b' becomes 'ab', and each list must
        // hold exactly that one login.
        assertEquals(List.of("abc"), logins(service.findUsersByAttribute("cn", "*ab*c*", 10, null)));
        assertEquals(List.of("ab"), logins(service.findUsersByAttribute("cn", "a**b", 10, null)));
        // '**' strips to the empty string, which still yields one user, whose login is empty.
        assertEquals(List.of(""), logins(service.findUsersByAttribute("cn", "**", 10, null)));
    }

    @Test
    public void withSecurityOffOnlyTheInternalAdminLoginIsAnAdmin() throws Exception {
        UserModelPersistenceHandler service = start("noSecurityAdminInternalUserOnly=Admin").userService();
        // Only the exact login 'Admin' is an AdminUser, and 'admin' differs only by case.
        // iterator().next() needs at least one hit per search.
        assertTrue(service.findUsersByAttribute("uid", "Admin", 10, null).iterator().next() instanceof AdminUser);
        assertFalse(service.findUsersByAttribute("uid", "admin", 10, null).iterator().next() instanceof AdminUser);
    }

    @Test
    public void theCookieWinsOverTheParameterAndNoNameIsAnonymous() throws Exception {
        UserModelPersistenceHandler service = start().userService();
        HttpServletRequest withCookie = new HttpServletRequestWrapper(Start.request("bob")) {
            @Override
            public Cookie[] getCookies() {
                // The unrelated cookie comes first, so valid_user must be picked by name, and its
                // carol beats the request's bob.
                return new Cookie[] {new Cookie("other", "x"), new Cookie("valid_user", "carol")};
            }
        };
        assertEquals("carol", service.getCurrentUser(withCookie).getLoginName());
        HttpServletRequest noName = new HttpServletRequestWrapper(Start.request("bob")) {
            @Override
            public String getParameter(String name) {
                // Answering null for every parameter hides bob and leaves no name, so the
                // anonymous portal user answers.
                return null;
            }
        };
        User anonymous = service.getCurrentUser(noName);
        assertEquals("anonymous portal user", anonymous.getLoginName());
        assertEquals("All Anonymous Users", anonymous.getMetaData().getValue("displayName"));
    }

    @Test
    public void anonymousAccessAnswersFromTheOpenHandlerEvenWithSecurityOn() throws Exception {
        UserModelPersistenceHandler service = start("platform.securityEnabled=true", "platform.anonymousAccess=true",
                                                    "was.userRegistryType=WIMUserRegistry").userService();
        // Even with security on and a WIM registry, anonymous access takes the request's name as
        // it is, with no runAs subject.
        assertEquals("bob", service.getCurrentUser(Start.request("bob")).getLoginName());
    }

    @Test
    public void theAnonymousUserIsBuiltInOnlyInAnonymousMode() throws Exception {
        UserModelPersistenceHandler service = start("com.ibm.mashups.anonymous.mode=true").userService();
        // The user is looked up by unique name alone, with a null identifier, and
        // findUserByUniqueID under that name must give an equal user.
        User anonymous = (User) service.findByID(id(null, "anonymous portal user"), null);
        assertEquals("All Anonymous Users", anonymous.getMetaData().getValue("displayName"));
        assertEquals(anonymous, service.findUserByUniqueID("anonymous portal user", null));
        assertEquals("Mashups System User",
                     service.findUserByUniqueName("mashups.system.user", null).getMetaData().getValue("displayName"));
    }

    @Test
    public void withoutLookasideNoPreferencesOrDefaultsAreAdded() throws Exception {
        // This file would give bob DEFAULT_SPACE space-42. With the lookaside off, neither that
        // key nor MODEL_SPACE_ID reaches his metadata, and no com.ibm.mashups.user. attribute is
        // listed.
        write("space/preferences/bob.properties", "com.ibm.mashups.user.DEFAULT_SPACE=space-42\n");
        start("com.ibm.mashups.user.useLookAside=false");
        // start leaves the started host in the host field, so its result is not needed here.
        User bob = host.userService().getCurrentUser(Start.request("bob"));
        assertNull(bob.getMetaData().getValue("com.ibm.mashups.user.DEFAULT_SPACE"));
        assertNull(bob.getMetaData().getValue("com.ibm.mashups.user.MODEL_SPACE_ID"));
        for (Attribute a : host.attributeHandler().getAttributes("bob", null)) {
            assertFalse(a.getAttributeName().startsWith("com.ibm.mashups.user."));
        }
    }

    @Test
    public void anUnknownHandlerIdLeavesTheServiceWithoutHandler() throws Exception {
        UserModelPersistenceHandler service = start("com.ibm.mashups.user.unsecure.wasuserhandler=nosuch").userService();
        // An unknown id still lets start succeed, and the missing handler only fails the first
        // call that needs it.
        assertNull(chosenHandler());
        try {
            service.getCurrentUser(Start.request("bob"));
            // An AssertionError is not a RuntimeException, so the catch below cannot swallow it.
            throw new AssertionError("expected no handler");
        } catch (RuntimeException expected) {
            assertEquals("Cannot load a WASUserHandler", expected.getMessage());
        }
    }
}
