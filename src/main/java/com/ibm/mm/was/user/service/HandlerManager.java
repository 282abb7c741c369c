/*
 * Builds and holds user-service handlers declared as Eclipse extensions. createExtensionInfo turns
 * one configuration element into a HandlerProviderInfo, instantiating its class and registering it
 * in a map keyed by handler id. getWASUserHandler later reads that map, so a lookup finds only ids
 * whose elements have already passed through createExtensionInfo. Trace output at FINER is checked
 * once per call, so disabled tracing costs only one level check.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.utils.ExtensionPointManager;
import com.ibm.mm.was.user.service.handler.WASUserHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;

/**
 * Managing all handlers for user service
 */
class HandlerManager extends ExtensionPointManager<HandlerProviderInfo> {
  private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
                                                 ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
                                                 " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
                                                 "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
                                                 "with IBM Corp."; //$NON-NLS-1$

  // Extension point attributes
  private static final String HANDLER_ELEMENT = "wasuserhandler"; //$NON-NLS-1$
  private static final String HANDLER_ID_ATTRIBUTE = "handlerid"; //$NON-NLS-1$
  /**
   * Only the value "true", in any letter case, turns security on; an absent or any other value
   * leaves it false.
   */
  private static final String HANDLER_SECURITY_ATTRIBUTE = "security"; //$NON-NLS-1$
  private static final String TITLE_ATTRIBUTE = "title"; //$NON-NLS-1$
  private static final String HANDLER_CLASS = "class"; //$NON-NLS-1$

  // The map of all registered providers
  private final Map < String, HandlerProviderInfo > registeredHandlers = new HashMap < String, HandlerProviderInfo > ();

  private static final String logClass = HandlerManager.class.getName();
  /**
   * Entry, exit and miss traces are written only when the logger is loggable at this level.
   */
  private static final Level logLevel = Level.FINER;
  private static final Logger logger = Logger.getLogger(logClass);
  /**
   * Error messages are message keys resolved through this resource bundle, separate from the
   * java.util.logging trace.
   */
  private static final LogMgr logMgr = Log.get("com.ibm.mashups.resources.Messages", HandlerManager.class); //$NON-NLS-1$

  /**
   * Constructor
   * @param extensionRegistry
   */
  public HandlerManager(final IExtensionRegistry extensionRegistry) {
    // The extension point id is the package prefix plus the interface's simple name,
    // com.ibm.mm.was.user.service.WASUserHandler, so it follows a rename of that interface.
    super(extensionRegistry, "com.ibm.mm.was.user.service." + WASUserHandler.class.getSimpleName()); //$NON-NLS-1$
  }

  @Override
  protected HandlerProviderInfo createExtensionInfo(IConfigurationElement e) {
    // log the entering method
    final boolean traceOn = logger.isLoggable(logLevel);
    if (traceOn)
      logger.entering(logClass, "createExtensionInfo (element)", new Object[] {
        e
      });
    // Elements with any other name yield null and are not registered.
    if (!HANDLER_ELEMENT.equals(e.getName())){
      return null;
    }
    try {
      // Create the handler and register it based on its handler id
      WASUserHandler provider = (WASUserHandler) e.createExecutableExtension(HANDLER_CLASS);
      String sec = e.getAttribute(HANDLER_SECURITY_ATTRIBUTE);
      boolean security = false;
      if (sec!=null && "true".equalsIgnoreCase(sec)) //$NON-NLS-1$
        security = true;
      String idval = e.getAttribute(HANDLER_ID_ATTRIBUTE);
      if (idval==null)
      {
        logMgr.error("createExtensionInfo", "INVALID_HANDLER_EXTENSION_POINT"); //$NON-NLS-1$ // $NON-NLS-2$
      	return null;
      }
      
      String title = e.getAttribute(TITLE_ATTRIBUTE);
      final HandlerProviderInfo info = new HandlerProviderInfo();
      info.handlerProvider = provider;
      info.handlerid = idval;
      info.title = title;
      info.security = security;
      
      // For a duplicate id the first registration stays in the map and the new info is appended to
      // its list, so getWASUserHandler keeps returning the first handler; the duplicate info is
      // still returned to the caller.
      HandlerProviderInfo entryInfo = registeredHandlers.get(idval);
      if (entryInfo != null) {
        if (logMgr.isErrorEnabled())
          logMgr.error("createExtensionInfo", "TOO_MANY_PROVIDER_DEFINED_1", new Object[] { idval });
        entryInfo.add(info);
      } else
        registeredHandlers.put(idval, info);

      if (traceOn)
        logger.exiting(logClass, "createExtensionInfo (element)", info);
      return info;

    } catch (CoreException e1) {
      // A creation failure is logged together with its cause, and the element is skipped by
      // returning null.
      logMgr.error("createExtensionInfo", "ERROR_CREATING_EXTENSION_POINT",null,e1); //$NON-NLS-1$ // $NON-NLS-2$
      if (traceOn)
        logger.exiting(logClass, "createExtensionInfo (element)");
      return null;
    }
  }

  /**
   * Get the WASUserHandler corresponding with the passed handlerid
   * @param handlerid
   * @return the handler interface
   */
  public WASUserHandler getWASUserHandler(final String handlerid) {
    // log the entering method
    final boolean traceOn = logger.isLoggable(logLevel);
    if (traceOn)
      logger.entering(logClass, "getWASUserHandler (handlerid)", new Object[] {
        handlerid
      });

    WASUserHandler handler = null;
    // An unknown id gives null, traced at FINER, so callers must check the result.
    final HandlerProviderInfo info = registeredHandlers.get(handlerid);
    if (info != null)
      handler = info.handlerProvider;
    else {
      if (traceOn)
        logger.logp(logLevel, logClass, "getWASUserHandler (handlerid)",
                    "No HandlerProviderInfo for handlerid={0} found.", new Object[] {handlerid});
    }
    if (traceOn)
      logger.exiting(logClass, "getWASUserHandler (handlerid)", handler);
    return handler;
  }
}
