/*
 * Base for user handlers that keeps the user service set through setUserServiceImpl and converts
 * between external account ids and internal unique ids. getInternalUniqueID provisions an account
 * for an external id and returns its oid plus the id suffix. getExternalUniqueID reverses this by
 * cutting the suffix off and looking the account up by oid, and passes ids without the suffix
 * through unchanged. Both reach the account store through one account home that is fetched on
 * first use and then cached in the instance.
 */
package com.ibm.mm.was.user.service.handler;

import com.ibm.mm.framework.persistence.Activator;
import com.ibm.mm.framework.persistence.PersistenceProvider;
import com.ibm.mm.framework.persistence.account.AccountInstance;
import com.ibm.mm.framework.persistence.account.AccountInstanceHome;
import com.ibm.mm.framework.persistence.exceptions.DataBackendException;
import com.ibm.mm.server.model.catalog.exceptions.ActivatorIsNullException;
import com.ibm.mm.was.user.service.UserServiceImpl;

/**
 * Abstract class for the handlers
 * 
 */
public abstract class AbstractWASUserHandler implements WASUserHandler {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 " + //$NON-NLS-1$
			"Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * The UserServiceImpl.
	 */
	protected UserServiceImpl userServiceImpl;
	
	/**
	 * Appended to an account oid to make a unique id, so oid "42" becomes "42_user_uniqueID".
	 */
	protected static final String UNIQUE_ID_SUFFIX = "_user_uniqueID";
	protected static final String UNIQUE_NAME_SUFFIX = "_user_uniqueName";
    private AccountInstanceHome accountHome = null;

	/**
	 * Set the UserServiceImpl.
	 */
	@Override
	public void setUserServiceImpl(Object userServiceImpl) {
		// isInstance also accepts subclasses; a null argument fails the check and throws like any
		// other wrong type.
		if (UserServiceImpl.class.isInstance(userServiceImpl)) {
			this.userServiceImpl = (UserServiceImpl) userServiceImpl;
		} else {
			throw new RuntimeException("Bad UserServiceImpl passed in");  //$NON-NLS-1$
		}		
	}

	/**
	 * Returns null for a null id or any failure, the stored external id for a suffixed id, and the
	 * id itself otherwise.
	 */
	protected String getExternalUniqueID(String uniqueID) {
		String externalID = null;
		
		if (uniqueID != null) {
			try {
				if (uniqueID.endsWith(UNIQUE_ID_SUFFIX)) {
					// indexOf finds the first match, so "a_user_uniqueID_user_uniqueID" is cut to
					// "a", not "a_user_uniqueID".
					String internalId = uniqueID.substring(0, uniqueID.indexOf(UNIQUE_ID_SUFFIX));
					if (internalId != null) {
						AccountInstance account = getAccountInstanceHome().getAccountByOid(internalId);
						externalID = account.getExternalId();					
					}
				}
				else {
                    externalID = uniqueID;
                }
			} 
			catch (Exception ex) {
			    // Every exception ends here, including ActivatorIsNullException from
			    // getAccountInstanceHome, so callers get null instead of an error.
			    externalID = null;
            }
		} 
		
		return externalID;
	}
	
	/**
	 * Provisions the account for the given external id.
	 * 
	 * @param externalId The external id of the account
	 * @return The user id for the account.
	 */
	protected String getInternalUniqueID(String externalId) {
		String internalID = null;
		
		try {
			// Provisioning runs on every call; only DataBackendException is caught, so
			// ActivatorIsNullException reaches the caller.
			AccountInstance account = getAccountInstanceHome().provisionAccount(externalId);
			internalID = account.getOid() + UNIQUE_ID_SUFFIX;
		} 
		catch (DataBackendException e) {
			internalID = null;
		}		
		return internalID;
	}
	
    /**
     * When no provider is registered this throws and leaves the cache null, so the next call tries
     * again.
     */
    private AccountInstanceHome getAccountInstanceHome() {
        if (accountHome == null) {
			PersistenceProvider provider =
				Activator.getPersistenceHandlerProvider("com.ibm.mm.framework.model.account");
			if (provider == null) {
				throw new ActivatorIsNullException();
			}
			accountHome = (AccountInstanceHome) provider.getResourceHome();
        }
        return accountHome;
    }	
}
