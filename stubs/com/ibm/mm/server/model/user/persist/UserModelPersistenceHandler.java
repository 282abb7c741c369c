/*
 * Stand-in for the mashup server's interface of its user service: the lookups the server calls on
 * the bundle's UserServiceImpl.
 */
package com.ibm.mm.server.model.user.persist;

import com.ibm.mashups.ObjectID;
import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;

import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface UserModelPersistenceHandler {
    User getCurrentUser(HttpServletRequest request) throws CannotLoadUserException;

    User findUserByUniqueName(String name, Collection<String> attributes) throws CannotLoadUserException;

    User findUserByUniqueID(String identifier, Collection<String> attributes) throws CannotLoadUserException;

    Set<Group> findMembership(String userIdentifier, boolean isTrans, Collection<String> attributes)
            throws CannotLoadUserException;

    Collection<? extends Entity> findMembers(String identifier, Collection<String> attributes)
            throws CannotLoadUserException;

    Collection<User> findUsersByAttribute(String name, String value, Collection<String> attributes)
            throws CannotLoadUserException;

    Set<User> findUsersByAttribute(String name, String value, long limit, Collection<String> attributes)
            throws CannotLoadUserException;

    Set<User> findUsersByAttribute(String name, String value, long limit, Collection<String> attributes,
            HttpServletRequest request) throws CannotLoadUserException;

    Set<Group> findGroupsByAttribute(String name, String value, long limit, Collection<String> attributes)
            throws CannotLoadUserException;

    Group findGroupByDisplayName(String name) throws CannotLoadUserException;

    Group findGroupByUniqueID(String identifier, Collection<String> attributes);

    Group findGroupByUniqueName(String name, Collection<String> attributes);

    Entity findByID(ObjectID objectID, Collection<String> attributes) throws CannotLoadUserException;

    Set<? extends Entity> findByID(Collection<String> attributes, Collection<String> iDs);

    void clearCache(User user);

    Set getAllowConfigureGroups();
}
