/*
 * Contract for user repository back ends in this package. An implementation is given the user
 * service through setUserServiceImpl, then answers queries for the current user, users and groups
 * by unique id, unique name or attribute value, group membership and members, and attribute
 * descriptions. Every query may throw CannotLoadUserException. What an empty result looks like
 * depends on the implementation: FileUnsecureHandler returns null, while OpenUnsecureHandler
 * returns empty sets or an anonymous user.
 */
package com.ibm.mm.was.user.service.handler;

import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;

import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface WASUserHandler {
    
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 " + //$NON-NLS-1$
            "Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
            "by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

    /**
     * Typed as Object; AbstractWASUserHandler casts it to UserServiceImpl and throws a
     * RuntimeException for anything else, null included.
     */
    void setUserServiceImpl(Object userServiceImpl);

    /**
     * isGroup picks group or user attributes; in OpenUnsecureHandler a null attributeName returns
     * all of them and an unknown name returns an empty set.
     */
    Set<Attribute> getAttributes(boolean isGroup, String attributeName) throws CannotLoadUserException;

    /**
     * With no user name in the request, OpenUnsecureHandler returns the anonymous user and
     * StandardUnsecureWIMHandler throws InvalidUserException.
     */
    User getCurrentUser(HttpServletRequest request) throws CannotLoadUserException;

    User findUserByUniqueName(String uniqueName, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException;

    Set<Group> findMembership(String uniqueId, boolean parents, Collection<String> returnedAttributes, HttpServletRequest request)
            throws CannotLoadUserException;

    /**
     * OpenUnsecureHandler converts each id with getExternalUniqueID and drops those that resolve
     * to no user, so the result can be smaller than the input.
     */
    Set<? extends Entity> findByID(Collection<String> uniqueIDList, Collection<String> returnedAttributes, HttpServletRequest httpRequest)
            throws CannotLoadUserException;

    /**
     * Find by unique Name or unique Id
     * 
     * @param uniqueName or unique Id
     * @param returnedAttributes
     * @param request
     * 
     * @return the User or Group
     * 
     * @throws CannotLoadUserException
     */
    Entity findByUniqueID(String uniqueName, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException;

    /**
     * Find by unique Name or unique Id
     * 
     * @param uniqueName or unique Id
     * @param returnedAttributes
     * @param request
     * 
     * @return the User or Group
     * 
     * @throws CannotLoadUserException
     */
    Entity findByUniqueName(String uniqueName, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException;
    
    Group findGroupByUniqueID(String uniqueId, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException;

    Group findGroupByUniqueName(String uniqueName, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException;

    Set<Group> findGroupsByAttribute(String attributeName, String attributeValue, long limit, Collection<String> returnedAttributes,
            boolean includeInherited, HttpServletRequest request, boolean isWildCardSearch) throws CannotLoadUserException;

    /**
     * OpenUnsecureHandler takes "anonymous portal user" as is and converts any other id with
     * getExternalUniqueID before building the user.
     */
    User findUserByUniqueID(String uniqueId, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException;

    /**
     * In OpenUnsecureHandler a search without wildcards returns one user built from
     * attributeValue, whatever attributeName is, and a wildcard search returns an empty set.
     */
    Set<User> findUsersByAttribute(String attributeName, String attributeValue, long limit, Collection<String> returnedAttributes, HttpServletRequest request,
            boolean isWildCardSearch) throws CannotLoadUserException;

    /**
     * Unlike the other queries this takes no request, so an implementation can only use the group
     * id and the attribute list.
     */
    Collection<? extends Entity> findMembers(String groupId, Collection<String> returnedAttributes) throws CannotLoadUserException;

}
