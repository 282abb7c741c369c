/*
 * Handler for the file repository in unsecure mode that answers every query with null. This covers
 * attributes, the current user, lookups by id or name, membership and searches. No method returns
 * an empty collection, so callers must check each result for null. It inherits the user service
 * setter and the id conversion from the base class but does not call the conversion.
 */
package com.ibm.mm.was.user.service.handler;

import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;

import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Unsecure Handler for the file repository; every lookup returns null.
 * 
 */
public class FileUnsecureHandler extends AbstractWASUserHandler implements WASUserHandler {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 " + //$NON-NLS-1$
			"Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * The logger 
	 */
	private final LogMgr logger = Log.get(FileUnsecureHandler.class);
	
	/**
	 * Returns null, not an empty set, for user and group attributes alike and whatever name is
	 * asked for.
	 */
	@Override
	public Set<Attribute> getAttributes(boolean isGroup, String attributeName)
			throws CannotLoadUserException {
		return null;
	}

	/**
	 * Reads nothing from the request, so even a named user yields null and no exception is thrown.
	 */
	@Override
	public User getCurrentUser(HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	@Override
	public User findUserByUniqueName(String uniqueName,
            Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	/**
	 * Null for every id, whether parents is true or false.
	 */
	@Override
	public Set<Group> findMembership(String uniqueId, boolean parents,
            Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	/**
	 * Null even for a non-empty id collection; no id is converted or looked up.
	 */
	@Override
	public Set<? extends Entity> findByID(Collection<String> uniqueIds,
            Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	public Entity findByID(String id, Collection<String> returnedAttributes,
			HttpServletRequest request) throws CannotLoadUserException {
		return null;
	}

	@Override
	public Group findGroupByUniqueID(String uniqueId,
            Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	@Override
	public Group findGroupByUniqueName(String uniqueName,
            Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	/**
	 * Limit, wildcard and inheritance flags make no difference; the result is always null.
	 */
	@Override
	public Set<Group> findGroupsByAttribute(String attributeName,
			String attributeValue, long limit,
            Collection<String> returnedAttributes, boolean includeInherited,
			HttpServletRequest httpRequest, boolean isWildCardSearch)
			throws CannotLoadUserException {
		return null;
	}

	@Override
	public User findUserByUniqueID(String uniqueId,
            Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	/**
	 * Null here, where OpenUnsecureHandler returns a set built from attributeValue.
	 */
	@Override
	public Set<User> findUsersByAttribute(String attributeName,
			String attributeValue, long limit,
            Collection<String> returnedAttributes, HttpServletRequest request,
			boolean isWildCardSearch) throws CannotLoadUserException {
		return null;
	}

	/**
	 * Null for every group id, since this handler knows no groups.
	 */
	@Override
	public Collection<? extends Entity> findMembers(String groupId,
			Collection<String> returnedAttributes) throws CannotLoadUserException {
		return null;
	}

	/**
	 * Null for any id, unlike OpenUnsecureHandler, which routes this through its single-id
	 * findByID.
	 */
	@Override
	public Entity findByUniqueID(String uniqueId,
			Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}

	/**
	 * Null for any name, including "anonymous portal user".
	 */
	@Override
	public Entity findByUniqueName(String uniqueName,
			Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return null;
	}
}
