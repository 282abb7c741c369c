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
	/**
	 * Both caches are static, so every instance shares them and nothing here clears them. The
	 * instance that fills userAttributes first decides whether the lookaside attributes are in it.
	 */
	private static Set<Attribute> groupAttributes = null;

	private WASUserHandler wasUserHandler;
	
	private boolean USE_LOOKASIDE = true; // by default, we use the lookaside

	public AttributeHandlerImpl(){
		//get the wasUserHandler for current configuration
		
		String sUseLookAside = Platform.getInstance().getConfigService().getString("com.ibm.mashups.user.useLookAside"); //$NON-NLS-1$
		// Only "false", in any case, turns the lookaside off. Null, empty or any other value keeps
		// it on.
		if ((sUseLookAside != null) && (sUseLookAside.length() > 0)) {
			if ("false".equalsIgnoreCase(sUseLookAside)) {
				USE_LOOKASIDE = false;
			}
		}
		
		// Construction fails when no handler is available, e.g. before the handler manager has
		// started or after stop.
		wasUserHandler = Activator.getDefault().getWASUserHandler();
		if (wasUserHandler == null){
			throw new RuntimeException("Cannot load a WASUserHandler");
		}
	}
	
	// Return WASUserHandler instance contributed.
	private WASUserHandler getWASUserHandler() {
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
		// Only the exact uniqueName "Group" reads group attributes. Any other value, including
		// null, reads user attributes.
		boolean isGroup = "Group".equals(uniqueName); //$NON-NLS-1$
		if (isGroup) {
			userGroupAtts = groupAttributes;
		} else {
			userGroupAtts = userAttributes;
		}
		// There is no locking, so concurrent first calls may each load a set, and the last
		// assignment stays cached.
		if (userGroupAtts == null){ 
			// Any failure, including a missing handler, becomes CannotLoadUserException and
			// nothing is cached, so the next call loads again.
			try{
				Set<Attribute> userGroupAtts2 = getWASUserHandler().getAttributes(isGroup, realm);
				// Room for the handler's attributes plus the five lookaside attributes.
				Set<Attribute> userGroupAtts3 = new HashSet<Attribute>(userGroupAtts2.size() + 5);  // + 5 to handle new attributes created below, could be more or less
				userGroupAtts3.addAll(userGroupAtts2);
				if (isGroup) {
					groupAttributes = userGroupAtts3;
				} else {
					// The five extra attributes are single-valued strings and are added for users
					// only.
					if (USE_LOOKASIDE) {
						// AUTO_WIRE_ENABLED_NOTIFICATIONS
						Attribute att1 = new Attribute();
						att1.setMultiValue(false);
						att1.setAttributeName("com.ibm.mashups.user.AUTO_WIRE_ENABLED_NOTIFICATIONS"); //$NON-NLS-1$
						att1.setType("String"); //$NON-NLS-1$
						userGroupAtts3.add(att1);
						// AUTO_WIRE_DISABLED_NOTIFICATIONS
						Attribute att2 = new Attribute();
						att2.setMultiValue(false);
						att2.setAttributeName("com.ibm.mashups.user.AUTO_WIRE_DISABLED_NOTIFICATIONS"); //$NON-NLS-1$
						att2.setType("String"); //$NON-NLS-1$
						userGroupAtts3.add(att2);
						// DEFAULT_SPACE
						Attribute att3 = new Attribute();
						att3.setMultiValue(false);
						att3.setAttributeName("com.ibm.mashups.user.DEFAULT_SPACE"); //$NON-NLS-1$
						att3.setType("String"); //$NON-NLS-1$
						userGroupAtts3.add(att3);
						// MODEL_SPACE_ID
						Attribute att4 = new Attribute();
						att4.setMultiValue(false);
						att4.setAttributeName("com.ibm.mashups.user.MODEL_SPACE_ID"); //$NON-NLS-1$
						att4.setType("String"); //$NON-NLS-1$
						userGroupAtts3.add(att4);
						// WHERE_TO_GO_WHEN_LOGIN
						Attribute att5 = new Attribute();
						att5.setMultiValue(false);
						att5.setAttributeName("com.ibm.mashups.user.WHERE_TO_GO_WHEN_LOGIN"); //$NON-NLS-1$
						att5.setType("String"); //$NON-NLS-1$
						userGroupAtts3.add(att5);
					}
					userAttributes = userGroupAtts3;
				}
				userGroupAtts = userGroupAtts3;
			}catch(Exception e){
				//wrap the exception with CannotLoadUserException
				throw new CannotLoadUserException(e);
			}
        }
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(sourceMethod, userGroupAtts);
		}        
		return userGroupAtts;
	}
	
}
