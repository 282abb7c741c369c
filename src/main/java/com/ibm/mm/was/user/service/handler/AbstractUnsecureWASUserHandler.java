package com.ibm.mm.was.user.service.handler;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Abstract class for the Unsecure handlers
 * 
 */
public abstract class AbstractUnsecureWASUserHandler extends AbstractWASUserHandler implements WASUserHandler {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 " + //$NON-NLS-1$
			"Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Looks for a cookie containing the current username. If it doesn't find one it looks for a user name request parameter to use.
	 * 
	 * @param request - the HttpServletRequest
	 * @return A user username if found, null if not.
	 */
	protected String getUserName(HttpServletRequest request) {
        String username = null;
        
        if (request != null) {
        	// get cookies
        	Cookie cookies[] = request.getCookies();
        	if (cookies != null) {
	        	for (Cookie cookie : cookies) {
	        		if (cookie.getName().equals("valid_user")) {
	        			username = cookie.getValue();
	        			break;
	        		}
	        	}
        	}
        }
        
        if (username == null && request != null) {
        	username = request.getParameter("j_username");
        }
        
		return username;		
	}	
}
