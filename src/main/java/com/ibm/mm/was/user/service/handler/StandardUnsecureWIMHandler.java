package com.ibm.mm.was.user.service.handler;

import com.ibm.mashups.user.User;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.rest.next.user.exception.InvalidUserException;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Unsecure Handler that works with standard WAS WIM.
 * 
 */
public class StandardUnsecureWIMHandler extends StandardSecureWIMHandler {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 " + //$NON-NLS-1$
			"Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * The logger 
	 */
	private final LogMgr logger = Log.get(StandardUnsecureWIMHandler.class);
	
	/**
	 * Get information on the current user.
	 * 
	 * @param httpRequest - the HttpServletRequest
	 * @return the current user
	 * @throws CannotLoadUserException
	 */
	@Override
	public User getCurrentUser(HttpServletRequest httpRequest) throws CannotLoadUserException {
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry("getCurrentUser", new Object[] { httpRequest });  //$NON-NLS-1$
		}

		User user = null;
		
		// get the username
		String currentUser = super.getUserName(httpRequest);
		
		if (currentUser != null) {
			// look the user up by uid
			Set<?> users = super.userServiceImpl.findUsersByAttribute("uid", currentUser, 0L, null,
					httpRequest);
			if (users != null && users.iterator().hasNext()) {
				user = (User) users.iterator().next();
			}
		}
		
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit("getCurrentUser", user);
		}
		
		if (user == null) {
            throw new InvalidUserException("Invalid user");
		}

		return user;
	}	// end getCurrentUser

}
