/*
 * Checks that starting the bundle registers a console CommandProvider and lets the activator map
 * each handler key to its handler class. It also checks that stopping the bundle clears the
 * handlers, and which handler the activator picks from the security, registry type, cluster and
 * override settings. The activator is reached by reflection through the bundle's class loader, so
 * the class and its static default are the ones the running bundle uses. Tests that change
 * settings close the host before starting again.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** Starting and stopping the bundle, and the handler choice. */
public class BundleLifecycleTest extends BundleTestSupport {

    @Test
    public void startCreatesEveryHandlerOfThePluginAndStopDropsThem() throws Exception {
        start();
        assertEquals(Bundle.ACTIVE, host.bundle().getState());
        assertNotNull(host.bundle().getBundleContext().getServiceReference(CommandProvider.class.getName()));
        Object activator = activator();
        // The keyed getWASUserHandler(String) is fetched with getDeclaredMethod and made
        // accessible so the test can call it. The public no-argument overload returns the handler
        // chosen from the settings.
        Method byId = activator.getClass().getDeclaredMethod("getWASUserHandler", String.class);
        byId.setAccessible(true);
        // Key and expected simple class name pairs; for example, the key file must give a
        // FileUnsecureHandler.
        String[][] handlers = {{"open", "OpenUnsecureHandler"}, {"standardwim", "StandardSecureWIMHandler"},
            {"nonwim", "StandardSecureNonWIMHandler"}, {"file", "FileUnsecureHandler"},
            {"unsecurewim", "StandardUnsecureWIMHandler"}};
        for (String[] handler : handlers) {
            assertEquals(handler[1], byId.invoke(activator, handler[0]).getClass().getSimpleName());
        }

        // The activator object was fetched before the stop, so these calls read the cleared state
        // of the same instance.
        host.bundle().stop();
        assertNull(activator.getClass().getMethod("getWASUserHandler").invoke(activator));
        assertNull(activator.getClass().getMethod("getWASUserAnonymousHandler").invoke(activator));
    }

    @Test
    public void securityOffChoosesOpenUnlessOverridden() throws Exception {
        start("platform.securityEnabled=false");
        assertEquals("OpenUnsecureHandler", chosenHandler());
        host.close();
        // With security off, the unsecure override key replaces the open handler with the one
        // named by unsecurewim.
        start("platform.securityEnabled=false", "com.ibm.mashups.user.unsecure.wasuserhandler=unsecurewim");
        assertEquals("StandardUnsecureWIMHandler", chosenHandler());
    }

    @Test
    public void securityOnChoosesByTheActiveUserRegistry() throws Exception {
        start("platform.securityEnabled=true", "was.userRegistryType=WIMUserRegistry");
        assertEquals("StandardSecureWIMHandler", chosenHandler());
        host.close();
        start("platform.securityEnabled=true", "was.userRegistryType=LDAPUserRegistry");
        assertEquals("StandardSecureNonWIMHandler", chosenHandler());
        host.close();
        // The secure override wins over the choice that the LDAP registry type would make.
        start("platform.securityEnabled=true", "was.userRegistryType=LDAPUserRegistry",
              "com.ibm.mashups.user.secure.wasuserhandler=standardwim");
        assertEquals("StandardSecureWIMHandler", chosenHandler());
    }

    @Test
    public void aMashupClusterCountsAsWIMWithoutReadingTheRegistry() throws Exception {
        // A cluster name alone makes the LDAP configuration count as WIM, and isWIM is expected to
        // report true.
        start("platform.securityEnabled=true", "was.userRegistryType=LDAPUserRegistry",
              "com.ibm.mashups.cluster=cluster1", "com.ibm.mashups.productname=Example Mashup Server");
        assertEquals("StandardSecureWIMHandler", chosenHandler());
        assertTrue((Boolean) activator().getClass().getMethod("isWIM").invoke(activator()));
    }

    @Test
    public void anonymousAccessUsesTheOpenHandler() throws Exception {
        // Anonymous access gets the open handler even while security is on with a WIM registry.
        start("platform.securityEnabled=true", "was.userRegistryType=WIMUserRegistry");
        Object handler = activator().getClass().getMethod("getWASUserAnonymousHandler").invoke(activator());
        assertEquals("OpenUnsecureHandler", handler.getClass().getSimpleName());
    }
}
