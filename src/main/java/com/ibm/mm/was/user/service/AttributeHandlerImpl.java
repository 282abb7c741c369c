/*
 * Supplies attribute definitions for users or for groups, as reported by the WASUserHandler that
 * the Activator hands out. The results are cached in static fields shared by every instance, so
 * the handler is queried at most once per kind unless loading fails. The constructor reads the
 * lookaside setting and fails fast when no handler is available. getAttributes picks the group or
 * user cache, fills it on first use, and adds five single-valued String attributes to the user set
 * when lookaside is enabled.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.framework.rest.next.user.AttributeHandler;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;
import com.ibm.mm.was.user.service.handler.WASUserHandler;

import java.util.HashSet;
import java.util.Set;

public class AttributeHandlerImpl implements AttributeHandler {

	private static final String COPYRIGHT = 
						"Licensed Materials - Property of IBM, "
						+ ", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. "
						+ "US Government Users Restricted Rights - Use, duplication or disclosure "
						+ "restricted by GSA ADP Schedule Contract with IBM Corp.";

    private final LogMgr logger = Log.get(AttributeHandlerImpl.class);

	// cached user attributes and group attributes
	private static volatile Set<Attribute> userAttributes = null;
	private static Set<Attribute> groupAttributes = null;

	private WASUserHandler wasUserHandler;
	
	private boolean USE_LOOKASIDE = true; // by default, we use the lookaside

	public AttributeHandlerImpl(){
		//get the wasUserHandler for current configuration
		
		String sUseLookAside = Platform.getInstance().getConfigService().getString("com.ibm.mashups.user.useLookAside"); //$NON-NLS-1$
		// Only the value false, in any letter case, disables lookaside; a null, empty or any other
		// value keeps the default true.
		if ((sUseLookAside != null) && (sUseLookAside.length() > 0)) {
			if ("false".equalsIgnoreCase(sUseLookAside)) {
				USE_LOOKASIDE = false;
			}
		}
		
		// Construction fails with a RuntimeException when no handler is available, so later calls
		// can rely on the field being set.
		wasUserHandler = Activator.getDefault().getWASUserHandler();
		if (wasUserHandler == null){
			throw new RuntimeException("Cannot load a WASUserHandler");
		}
	}
	
	// Return WASUserHandler instance contributed.
	private WASUserHandler getWASUserHandler() {
		// Returns the handler stored by the constructor and throws a RuntimeException if the field
		// is null.
		if (wasUserHandler == null){
			// double check
			if (wasUserHandler == null){
				throw new RuntimeException("Cannot load a WASUserHandler");
			}else{
				// hand this attribute handler to the WASUserHandler
				wasUserHandler.setUserServiceImpl(this);
			}
		}
		return wasUserHandler;
	}
		
	public Set<Attribute> getAttributes(String uniqueName, String realm) throws CannotLoadUserException {
		final String sourceMethod = "getAttributes"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(sourceMethod, new Object[] { uniqueName, realm });
		}
		// get the user attributes or group attributes by wasUserHandler  
		// then add the extra attributes if they are missing.
		Set<Attribute> userGroupAtts = null;
		// Only the exact string Group selects group attributes; any other name, including null,
		// selects the user attributes.
		boolean isGroup = "Group".equals(uniqueName); //$NON-NLS-1$
		if (isGroup) {
			userGroupAtts = groupAttributes;
		} else {
			userGroupAtts = userAttributes;
		}
		// Once a cache is filled, the same set is returned for every later call, whatever realm is
		// passed.
		if (userGroupAtts == null){ 
			// Any exception raised while loading is wrapped in CannotLoadUserException, and the
			// cache is left null so the next call tries again.
			try{
				Set<Attribute> handlerAtts = getWASUserHandler().getAttributes(isGroup, realm);
				// The extra 5 leaves room for the lookaside attributes; for example, 10 handler
				// attributes give an initial capacity of 15.
				Set<Attribute> loadedAtts = new HashSet<Attribute>(handlerAtts.size() + 5);  // + 5 to handle new attributes created below, could be more or less
				loadedAtts.addAll(handlerAtts);
				if (isGroup) {
					groupAttributes = loadedAtts;
				} else {
					// This instance's flag decides what goes into the shared user cache, so later
					// instances reuse that set whatever their own setting is.
					if (USE_LOOKASIDE) {
						// AUTO_WIRE_ENABLED_NOTIFICATIONS
						Attribute autoWireEnabled = new Attribute();
						autoWireEnabled.setMultiValue(false);
						autoWireEnabled.setAttributeName("com.ibm.mashups.user.AUTO_WIRE_ENABLED_NOTIFICATIONS"); //$NON-NLS-1$
						autoWireEnabled.setType("String"); //$NON-NLS-1$
						loadedAtts.add(autoWireEnabled);
						// AUTO_WIRE_DISABLED_NOTIFICATIONS
						Attribute autoWireDisabled = new Attribute();
						autoWireDisabled.setMultiValue(false);
						autoWireDisabled.setAttributeName("com.ibm.mashups.user.AUTO_WIRE_DISABLED_NOTIFICATIONS"); //$NON-NLS-1$
						autoWireDisabled.setType("String"); //$NON-NLS-1$
						loadedAtts.add(autoWireDisabled);
						// DEFAULT_SPACE
						Attribute defaultSpace = new Attribute();
						defaultSpace.setMultiValue(false);
						defaultSpace.setAttributeName("com.ibm.mashups.user.DEFAULT_SPACE"); //$NON-NLS-1$
						defaultSpace.setType("String"); //$NON-NLS-1$
						loadedAtts.add(defaultSpace);
						// MODEL_SPACE_ID
						Attribute modelSpaceId = new Attribute();
						modelSpaceId.setMultiValue(false);
						modelSpaceId.setAttributeName("com.ibm.mashups.user.MODEL_SPACE_ID"); //$NON-NLS-1$
						modelSpaceId.setType("String"); //$NON-NLS-1$
						loadedAtts.add(modelSpaceId);
						// WHERE_TO_GO_WHEN_LOGIN
						Attribute whereToGoWhenLogin = new Attribute();
						whereToGoWhenLogin.setMultiValue(false);
						whereToGoWhenLogin.setAttributeName("com.ibm.mashups.user.WHERE_TO_GO_WHEN_LOGIN"); //$NON-NLS-1$
						whereToGoWhenLogin.setType("String"); //$NON-NLS-1$
						loadedAtts.add(whereToGoWhenLogin);
					}
					// The user cache is published only after the extra attributes are added, so
					// readers of the volatile field never see a partial set.
					userAttributes = loadedAtts;
				}
				userGroupAtts = loadedAtts;
			}catch(Exception e){
				//wrap the exception with CannotLoadUserException
				throw new CannotLoadUserException(e);
			}
        }
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(sourceMethod, userGroupAtts);
		}        
		// The caller receives the shared cached set itself, so changing it changes what every
		// later caller receives.
		return userGroupAtts;
	}
	
}
