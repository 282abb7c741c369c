/*
 * The start: does the mashup server's part as the host of this bundle, and no more. It sets the
 * platform up from the properties file given first on the command line, launches Equinox with
 * org.eclipse.equinox.common, org.eclipse.equinox.registry and this bundle (the user registry bound in
 * JNDI first, as the application server does), logs the user named
 * second on the command line in (as j_username, and as the subject of the request for the secure
 * handlers), answers one request for that user with getCurrentUser and findMembership, prints the
 * user and its groups, and stops the framework.
 *
 *   mvn -q compile exec:java -Dexec.args="example/open/platform.properties bob"
 */
package example;

import com.ibm.mashups.user.AdminUser;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.persistence.DummyServletRequest;
import com.ibm.mm.framework.rest.next.user.AttributeHandler;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;
import com.ibm.mm.server.model.user.persist.UserModelPersistenceHandler;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.websphere.wim.client.Directory;
import com.ibm.ws.security.registry.DirectoryUserRegistry;

import commonj.sdo.DataObject;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class Start {

    /** The packages of the stand-ins and libraries that the host and the bundle share. */
    private static final String SHARED_PACKAGES = "com.ibm.mashups,com.ibm.mashups.*,"
            + "com.ibm.mm.framework,com.ibm.mm.framework.log,com.ibm.mm.framework.services,"
            + "com.ibm.mm.framework.model,com.ibm.mm.framework.persistence,com.ibm.mm.framework.persistence.*,"
            + "com.ibm.mm.framework.rest.*,com.ibm.mm.server.*,com.ibm.websphere.*,com.ibm.ws.*,com.ibm.wsspi.*,"
            + "commonj.*,javax.*";

    private Start() {
    }

    /** The running framework with this bundle started in it. */
    public static final class Host implements AutoCloseable {
        private final Framework framework;
        private final Bundle bundle;

        Host(Framework framework, Bundle bundle) {
            this.framework = framework;
            this.bundle = bundle;
        }

        public Bundle bundle() {
            return bundle;
        }

        /** A new user service, built by the bundle, as the mashup server builds it. */
        public UserModelPersistenceHandler userService() throws Exception {
            return (UserModelPersistenceHandler) newInstance("com.ibm.mm.was.user.service.UserServiceImpl");
        }

        /** A new attribute handler, built by the bundle. */
        public AttributeHandler attributeHandler() throws Exception {
            return (AttributeHandler) newInstance("com.ibm.mm.was.user.service.AttributeHandlerImpl");
        }

        private Object newInstance(String className) throws Exception {
            return bundle.loadClass(className).getDeclaredConstructor().newInstance();
        }

        public void close() throws Exception {
            framework.stop();
            framework.waitForStop(30000);
        }
    }

    /** Sets the platform up from its settings and starts Equinox with this bundle. */
    public static Host launch(File settings) throws Exception {
        Platform.setup(settings);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        new InitialContext().rebind("UserRegistry", new DirectoryUserRegistry());
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("equinox").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("osgi.parentClassloader", "fwk");
        config.put("org.osgi.framework.bootdelegation", SHARED_PACKAGES);
        config.put("eclipse.noRegistryCache", "true");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        Bundle common = context.installBundle("reference:" + IStatus.class.getProtectionDomain().getCodeSource().getLocation());
        Bundle registry = context.installBundle("reference:" + IExtensionRegistry.class.getProtectionDomain().getCodeSource().getLocation());
        URL pluginXml = Start.class.getClassLoader().getResource("plugin.xml");
        Bundle bundle = context.installBundle("reference:" + new URL(pluginXml, "."));
        common.start();
        registry.start();
        bundle.start();
        return new Host(framework, bundle);
    }

    /** A request of the user: j_username names it, and it runs under the user's subject. */
    public static HttpServletRequest request(final String login) {
        return new HttpServletRequestWrapper(new DummyServletRequest(login)) {
            @Override
            public String getParameter(String name) {
                return "j_username".equals(name) ? login : null;
            }
        };
    }

    /** Runs the action as the user logged in: a subject whose credential carries the user's names. */
    public static <T> T runAs(String securityName, String uniqueSecurityName, PrivilegedExceptionAction<T> action)
            throws Exception {
        Subject subject = new Subject();
        subject.getPublicCredentials().add(new WSCredential(securityName, uniqueSecurityName));
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /** The login's unique security name: its unique name in the WIM directory where one is set, else the login. */
    public static String uniqueSecurityName(String login) throws Exception {
        if (Platform.getInstance().getConfigService().getString("wim.dataFile") != null) {
            for (DataObject entity : Directory.current().entities()) {
                if ("PersonAccount".equals(entity.getType().getName()) && login.equals(entity.getString("uid"))) {
                    return Directory.uniqueName(entity);
                }
            }
        }
        return login;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Start <platform.properties> <login>");
            System.exit(2);
        }
        String login = args[1];
        int status = 0;
        try (Host host = launch(new File(args[0]))) {
            final UserModelPersistenceHandler service = host.userService();
            final HttpServletRequest request = request(login);
            try {
                User user = runAs(login, uniqueSecurityName(login), () -> service.getCurrentUser(request));
                print(user, service.findMembership(user.getObjectID().getIdentifier(), true, null));
            } catch (CannotLoadUserException e) {
                System.out.println("error: " + e);
                status = 1;
            }
        }
        System.exit(status);
    }

    private static void print(User user, Iterable<Group> groups) {
        System.out.println("user: " + user.getLoginName());
        System.out.println("display name: " + user.getMetaData().getValue("displayName"));
        System.out.println("admin: " + (user instanceof AdminUser));
        for (String name : new TreeSet<String>(user.getMetaData().getNames())) {
            if (name.startsWith("com.ibm.mashups.user.")) {
                System.out.println("preference " + name + " = " + user.getMetaData().getValue(name));
            }
        }
        for (Group group : groups) {
            String name = group.getMetaData().getValue("displayName");
            System.out.println("group: " + (name != null ? name : group.getMetaData().getValue("cn")));
        }
    }
}
