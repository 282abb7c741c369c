/*
 * Bundle activator that, once the platform reports itself valid, tracks the Eclipse extension
 * registry service and builds a HandlerManager when the first registry appears. It stops that
 * manager when the registry goes away or the bundle stops. During start it also makes a one-time
 * attempt to ensure a default administrator group exists in the WebSphere file-based realm,
 * recording the outcome in a marker file under the space root. Callers reach the handlers through
 * the static instance from getDefault, and getWASUserHandler picks a handler id from the security
 * state, the registry type and config keys. The registry type check is cached in two fields shared
 * by isWIM and isVMMConfiguredPrivileged.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.services.IConfigService;
import com.ibm.mm.was.user.service.handler.WASUserHandler;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.exception.WIMException;
import com.ibm.websphere.wim.util.SDOHelper;
import com.ibm.ws.security.config.SecurityObjectLocator;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.wsspi.bootstrap.osgi.WsBundleActivator;

import commonj.sdo.DataObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends WsBundleActivator implements BundleActivator, ServiceTrackerCustomizer, CommandProvider {
    
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    public static final String PLUGIN_ID = "com.ibm.mm.was.user.service";
    public static final String BUNDLE_RESOURCE = "com.ibm.mm.was.user.service.resources.Messages";
    
    /**
     * Two logging facilities are used side by side: this framework logger traces the admin group
     * and registry checks, while the java.util.logging LOGGER below traces lifecycle and handler
     * lookups at FINER.
     */
    private final LogMgr logger = Log.get(com.ibm.mm.was.user.service.Activator.class);
    
    private static final String LOG_CLASS = com.ibm.mm.was.user.service.Activator.class.getName();
    private static final java.util.logging.Level LOG_LEVEL = Level.FINER;
    private static final Logger  LOGGER = Logger.getLogger (LOG_CLASS);

    private BundleContext context;
    private ServiceTracker registryTracker;
    private IExtensionRegistry registry;
    private HandlerManager handlerManager;
    private boolean bStarted = false;
    /**
     * Static shared instance set by the constructor and cleared in stop; the handler getters check
     * it and read its handlerManager rather than this instance's.
     */
    private static com.ibm.mm.was.user.service.Activator plugin;
    private String registryType = null;
    /**
     * registryDetermined and registryIsVMM together cache the outcome of isWIM; registryIsVMM only
     * means something once registryDetermined is true.
     */
    private boolean registryDetermined = false;
    private boolean registryIsVMM = false;
    private String cellName = null;
    
    /**
     * The constructor
     */
    public Activator() {
        // Because this is assigned before start, getDefault returns the instance even when start
        // later returns early on an invalid platform.
        plugin = this;
        if (LOGGER.isLoggable(LOG_LEVEL)) {
            LOGGER.logp(LOG_LEVEL, LOG_CLASS, "Activator", "Activator Init {0}", new Object[]{plugin});
        }
        
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) {
            LOGGER.entering(LOG_CLASS, "start (context)", new Object[]{context});
        }

        // On an invalid platform start returns with bStarted still false, so nothing is tracked or
        // registered and stop skips its cleanup.
        if(!Platform.getInstance().isValid())
        	return;
        bStarted = true;
        this.context = context;
        // This activator is the tracker customizer, so addingService and removedService below
        // drive the HandlerManager lifecycle; context must be set first because those callbacks
        // use it.
        registryTracker = new ServiceTracker(context, IExtensionRegistry.class.getName(), this);
        registryTracker.open();
        
        // Registered with null properties; getHelp returns an empty string, so the console shows
        // no help text for it.
        context.registerService(CommandProvider.class.getName(), this, null);   
        // Runs synchronously inside start, after the tracker is open; its exceptions are caught
        // inside, so they do not abort bundle start.
        setupAdminGroup();
        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "start (context)");
        }
    }
    
    private void setupAdminGroup() {
        if (logger.isTraceEntryExitEnabled())
            logger.traceEntry("setupAdminGroup");
        boolean created = false;
        try {
         
            String adminGroup = Platform.getInstance().getConfigService().getString("com.ibm.mashups.adminGroupName");
            String internalAdmin = Platform.getInstance().getConfigService().getString("noSecurityAdminInternalUserOnly");
            // Built before the guard below, so a null internalAdmin yields a DN containing "null",
            // but the DN is only used after the guard has rejected that case.
            String internalAdminDN = "uid=" + internalAdmin + ",o=defaultWIMFileBasedRealm";  // not internationalizable
            
            // Skips the setup when either key is missing or empty, when the group name is still
            // the literal placeholder value, or when a cluster name is configured.
            if(adminGroup == null || internalAdmin == null || adminGroup.equals("") || internalAdmin.equals("") || "{com.ibm.mashups.J2EERole.Admin}".equals(adminGroup) || isCluster())
                return;
            File rootDir = new File(Platform.getInstance().getConfigService().getString("com.ibm.mashups.directory.root"));
            File resetFlag = new File(rootDir,"createdAdminGroup.lm");
            File root = new File(Platform.getInstance().getSpaceRootDir());
            File f = new File(root,"createdAdminGroup.lm");
            // The reset flag is deleted when present, but in both branches the decision rests on
            // the marker f: if it exists, setup is skipped, otherwise it continues. For example, a
            // present reset flag with an absent marker leads on to the search and create steps.
            if(resetFlag.exists())
            {
                resetFlag.delete();
                if(f.exists())
                {
                    return;  /** admin group exists, so dont create the admingroup */
                }
            }
            else
            {
                if(f.exists())
                {
                    return;  /** admin group exists, so dont create the admingroup */
                }
                   
            } 
            
            // Group handling happens only on a WAS-based platform with server security enabled and
            // a WIM registry; otherwise the method ends without a marker, so the check repeats on
            // the next start.
            if (Platform.getInstance().isWASBased()) {  
                if(WSSecurityHelper.isServerSecurityEnabled()) {
                    if(isWIM()) {
                        try {
                            Service wimService = new LocalServiceProvider();
                            DataObject rootCommand = SDOHelper.createRootDataObject();
                            // The search control asks for entities of type Group whose cn equals
                            // adminGroup under the default file-based realm base, returning only
                            // the cn property.
                            DataObject groupSearchControl = SDOHelper.createControlDataObject(rootCommand, null, "SearchControl");
                            groupSearchControl.getList("properties").add("cn");  // not internationalizable
                            groupSearchControl.getList("searchBases").add("o=defaultWIMFileBasedRealm");  // not internationalizable
                            groupSearchControl.setString("expression", "@xsi:type='Group' and cn='"+adminGroup+"'");  // not internationalizable
                            DataObject searchResults = wimService.search(rootCommand);

                            List results = searchResults.getList("entities");  // not internationalizable
                            // A non-empty result means the group already exists, so the marker is
                            // written and the method returns without creating anything. An empty
                            // or null list falls through to the create block.
                            if ((null != results) && !results.isEmpty()) {
                                // Group exists, so we dont need to create it

                                if (!f.createNewFile()) {
                                    // marker file already present
                                } else {
                                    // Create the file
                                    try {
                                        FileWriter fstream = new FileWriter(f);
                                        BufferedWriter out = new BufferedWriter(fstream);
                                        out.write("Default admin group created");
                                        out.close();
                                    }catch (Exception e){//Catch exception if any
                                        logger.error("setupAdminGroup","ADMIN_GROUP_FAILED");
                                        e.printStackTrace();
                                    }
                                }  
                            return;
                        }
                    } catch(WIMException wimexcp) {
                        // A failed search logs and returns without writing a marker, so the next
                        // start tries again.
                        logger.error("setupAdminGroup","ADMIN_GROUP_FAILED");
                        wimexcp.printStackTrace();
                        return;
                    } catch (RemoteException e) {
                        logger.error("setupAdminGroup","ADMIN_GROUP_FAILED");
                        e.printStackTrace();
                        return;
                    }
                    
                    // This block has no catch of its own: if create throws, created stays false,
                    // no marker is written, and the outer catch logs the exception.
                    try {
                        Service wimService = new LocalServiceProvider();
            
                        DataObject createAdminCommand = SDOHelper.createRootDataObject();
                        DataObject group = SDOHelper.createEntityDataObject(createAdminCommand, null, "Group");
                        group.set("cn", adminGroup);  // not internationalizable
                        // The new group gets a single member whose identifier is the internal
                        // admin's unique name in the file-based realm.
                        DataObject member = group.createDataObject("members");  // not internationalizable
                        DataObject identifier = member.createDataObject("identifier");  // not internationalizable
                        identifier.setString("uniqueName", internalAdminDN);  // not internationalizable
                        
                        wimService.create(createAdminCommand);
                        created = true;
                        if (logger.isTraceDebugEnabled())
                            logger.traceDebug("setupAdminGroup","ADMIN_GROUP_CREATED");
                        
                        } finally {
                           /**
                            * Write the marker file only once the group has been created
                            */
                            if (created)
                            {
                                if (!f.createNewFile()) {
                                        // marker file already present
                                } else {
                                        // Create the file
                                        try {
                                            // Same marker-writing steps as after a successful
                                            // search; a failed write is logged, but the group
                                            // stays created, so without a marker the next start
                                            // searches, finds it and writes the marker then.
                                            FileWriter fstream = new FileWriter(f);
                                            BufferedWriter out = new BufferedWriter(fstream);
                                            out.write("Default admin group created");
                                            out.close();
                                        }catch (Exception e){//Catch exception if any
                                            logger.error("setupAdminGroup","ADMIN_GROUP_FAILED");
                                            e.printStackTrace();
                                        }
                                 }  
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Any other exception, including one from the config lookups, the file checks or the
            // create call, is only logged here, so start still completes.
            logger.traceDebug("setupAdminGroup","ADMIN_GROUP_FAILED",e);        
        }
        finally {
            if (logger.isTraceEntryExitEnabled())
                logger.traceExit("setupAdminGroup");
        }
    }
    
    
    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        
        // The superclass stop runs first, even when this bundle never got past the platform check
        // in start.
        super.stop(context);
        if(!Platform.getInstance().isValid() || !bStarted)
        	return;
        plugin = null;
        // Closing the tracker calls removedService for each tracked registry, which may already
        // stop and clear the handler manager; the null check below covers any manager that
        // remains.
        if (registryTracker != null) {
            registryTracker.close();
            registryTracker = null;
        }
        if (handlerManager != null) {        
            handlerManager.stop();
            handlerManager = null;
        }
        this.context = null;    
        bStarted= false;
    }

    public Object addingService(ServiceReference reference) {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) {
            LOGGER.entering(LOG_CLASS, "addingService (reference)", new Object[]{reference});
        }
        // Every tracked reference is fetched here and returned, so the tracker keeps it and
        // removedService later releases it with ungetService.
        Object service = context.getService(reference);
        // Only the first registry seen is kept; later ones are tracked but ignored.
        if (service instanceof IExtensionRegistry && registry == null) {
            registry = (IExtensionRegistry)service;
        } 
        // True only when this call captured the registry, so a second registry service never
        // builds another HandlerManager.
        if (registry != null && registry == service) {
            handlerManager = new HandlerManager(registry);
            handlerManager.start();
        } //End if
        
        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "addingService (reference)", service);
        }
        return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
        // Do nothing when the service is modified
        
    }

    public void removedService(ServiceReference reference, Object service) {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) {
            LOGGER.entering(LOG_CLASS, "removedService (reference, service)", new Object[]{reference, service});
        }
        // Removing a registry other than the captured one leaves the handler manager running.
        if (service == registry) {
            registry = null;
        }
        if (registry == null && handlerManager != null) {
            handlerManager.stop();
            handlerManager = null;
        }
        // Balances the getService call made in addingService for the same reference.
        context.ungetService(reference);
        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "removedService (reference, service)");
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.framework.console.CommandProvider#getHelp()
     */
    public String getHelp() {
        return "";
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }
    
    /**
     * Matches the product name by case-sensitive substring: a name containing "Mashups" gives
     * true, while the same word in lower case or a missing key gives false.
     */
    private boolean isMashups()
    {
        if (logger.isTraceEntryExitEnabled())
            logger.traceEntry("isMashups");
        
        String productName = Platform.getInstance().getConfigService().getString("com.ibm.mashups.productname");
        if ( productName != null )  {
            if ( productName.indexOf("Mashup") >= 0 )  {
                if (logger.isTraceEntryExitEnabled())
                    logger.traceExit("isMashups",new Object[]{"true"});
                return true;
            }
        }
        if (logger.isTraceEntryExitEnabled())
            logger.traceExit("isMashups",new Object[]{"false"});
        return false;
        
    }
    
    /**
     * Any non-empty value of the cluster key counts as a cluster; a null value does not.
     */
    private boolean isCluster()
    {
        if (logger.isTraceEntryExitEnabled())
            logger.traceEntry("isCluster");
        
        String clusterName = Platform.getInstance().getConfigService().getString("com.ibm.mashups.cluster");
        if ( clusterName != null && clusterName.length() > 0 )  {
            if (logger.isTraceEntryExitEnabled())
                logger.traceExit("isCluster",new Object[]{"true"});
            return true;
        }
        else
        {
            if (logger.isTraceEntryExitEnabled())
                logger.traceExit("isCluster",new Object[]{"false"});
            return false;
        }
        
    }

    /**
     * Returns the cached answer when one exists. A cluster running the product is taken as WIM and
     * cached without consulting the security config. Otherwise the registry type is read under the
     * system identity, and that privileged call stores its result in the cache fields as a side
     * effect.
     */
    public boolean isWIM() {
        if (logger.isTraceEntryExitEnabled())
            logger.traceEntry("isWIM");
        if (registryDetermined) {
            if (logger.isTraceEntryExitEnabled()) {
                logger.traceEntry("isWIM", new Object[]{"registryDetermined"});
                logger.traceEntry("isWIM", new Object[]{registryIsVMM});
            }
            return registryIsVMM;
        }
        if(isCluster() && isMashups())
        {
            if (logger.isTraceEntryExitEnabled()) {
                logger.traceEntry("isWIM", new Object[]{"Mashups"});
                logger.traceEntry("isWIM", new Object[]{"true"});
            }
            registryDetermined = true;
            registryIsVMM = true;
            return true;
        }
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() {
                return new Boolean(isVMMConfiguredPrivileged());
            }
        };
        Boolean b;
        boolean bIsWim;
            // On PrivilegedActionException nothing is cached, so the next call runs the privileged
            // check again.
            try {
                b = (Boolean)ContextManagerFactory.getInstance().runAsSystem(action);
                bIsWim = b.booleanValue();
            } catch (PrivilegedActionException exc) {
                // assume a WIM registry when the check cannot be run
                bIsWim =  true;
            }

        if (logger.isTraceEntryExitEnabled())
            logger.traceExit("isWIM", new Object[]{bIsWim});
 
        return bIsWim;

    }

    
    /**
     * Looks up the handler with id "open" whatever the security settings; returns null until a
     * registry has been captured and a HandlerManager started.
     */
    public WASUserHandler getWASUserAnonymousHandler() {
        if(plugin != null &&  plugin.handlerManager != null)
            return getWASUserHandler("open");
        else
            return null;
    }
    
    /**
     * Example: with security enabled, a WIM registry and no override key, the id is "standardwim";
     * a non-WIM registry gives "nonwim"; with security off and no key set, it is "open". Returns
     * null while no HandlerManager exists.
     */
    public WASUserHandler getWASUserHandler() {
        
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) {
            LOGGER.entering(LOG_CLASS, "getWASUserHandler ()", new Object[]{});
        }
        WASUserHandler handler = null;
        if(plugin != null &&  plugin.handlerManager != null) {
            IConfigService configService = Platform.getInstance().getConfigService();
            String wasuserhandlerid;
        
            // default value is based on user registry type 
            String defaultHandlerId;
            // When secured, the default is "standardwim" or "nonwim" and the config key can
            // override it. When unsecured, the default is "open".
            if (Platform.getInstance().isSecurityEnabled()) {
                if (loggable) {
                    LOGGER.logp(LOG_LEVEL, LOG_CLASS, "getWASUserHandler ()", "Security enabled.");
                }              	
                defaultHandlerId = isWIM()?"standardwim":"nonwim";
                wasuserhandlerid = configService.getString("com.ibm.mashups.user.secure.wasuserhandler", defaultHandlerId);
            } else {
                wasuserhandlerid = configService.getString("com.ibm.mashups.user.unsecure.wasuserhandler", "open");
            }
      
            handler = getWASUserHandler(wasuserhandlerid);
        }
        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "getWASUserHandler ()", handler);
        }
        return handler;
    }
    
    /**
     * Callers must already have checked plugin and its handlerManager for null, because this
     * dereferences both; what an unknown id returns depends on HandlerManager.
     */
    private WASUserHandler getWASUserHandler(String handlerid) {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) {
            LOGGER.entering(LOG_CLASS, "getWASUserHandler (handlerid)", new Object[]{handlerid});
        }
        WASUserHandler handler = plugin.handlerManager.getWASUserHandler(handlerid);
        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "getWASUserHandler (handlerid)", handler);
        }
        return handler;
    }
    
    private boolean isVMMConfiguredPrivileged() {
        // Only the type string "WIMUserRegistry" counts as VMM; a null or any other type caches
        // false. Both cache fields are written before returning, so later isWIM calls skip this
        // lookup.
        String  urType = SecurityObjectLocator.getSecurityConfig().getActiveUserRegistry().getType();
        if ( urType != null && urType.equals("WIMUserRegistry")) //$NON-NLS-1$
            registryIsVMM = true;
        else
            registryIsVMM = false;
        registryDetermined = true;
        return registryIsVMM;
    } 
}
