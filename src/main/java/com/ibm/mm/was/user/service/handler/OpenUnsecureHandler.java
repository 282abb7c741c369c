package com.ibm.mm.was.user.service.handler;

import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.framework.rest.next.user.exception.InvalidUserException;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;
import com.ibm.mm.was.user.service.AdminUserImpl;
import com.ibm.mm.was.user.service.MetaDataImpl;
import com.ibm.mm.was.user.service.UserImpl;
import com.ibm.mm.was.user.service.UserServiceImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Unsecure Handler that accepts the user name taken from the request.
 * 
 */
public class OpenUnsecureHandler extends AbstractUnsecureWASUserHandler implements WASUserHandler {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 " + //$NON-NLS-1$
            "Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
            "by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
    
    /**
     * Cache of user attributes
     */
    private static Set<Attribute> userAttributes;

    /**
     * Empty Attribute Set
     */
    private static final Set<Attribute> EMPTY_ATTRIBUTE_SET = Collections.emptySet();

    /**
     * Empty Group Set
     */
    private static final Set<Group> EMPTY_GROUP_SET = Collections.emptySet();

    /**
     * Empty User Set
     */
    private static final Set<User> EMPTY_USER_SET = Collections.emptySet();
    
    /** Anonymous user. */
    private static User anonUser;
    
    /**
     * Get attributes for the user.
     * 
     * @param isGroup       True for the group attributes, of which there are none
     * @param attributeName Name of a single attribute to return, or null for all
     * 
     * @return a Set of attributes
     *  
     */
    @Override
    public Set<Attribute> getAttributes(boolean isGroup, String attributeName) throws CannotLoadUserException {
        return isGroup? EMPTY_ATTRIBUTE_SET : getUserAttributes(attributeName);
    }

    /**
     * Get an anonymous user object.
     * 
     * @return an anonymous user object
     * 
     */
    private static User getAnonUser() {
        if (anonUser == null) {
            UserImpl user = new UserImpl("anonymous portal user", 
                    "anonymous portal user", "anonymous portal user", 
                    "", "anonymous portal user", "anonymous portal user",
                    UserServiceImpl.startupTime, UserServiceImpl.startupTime);

            Map<String, String> metaData = new HashMap<String, String>(5);
            metaData.put("principalName", "anonymous portal user");
            metaData.put("uid", "anonymous portal user");
            metaData.put("sn", "anonymous portal user");
            metaData.put("cn", "anonymous portal user");
            metaData.put("displayName", "All Anonymous Users");
            metaData.put("secure", "false");

            user.setMetaData(new MetaDataImpl(metaData));
            anonUser = user;
        }
        
        return anonUser;
    }

    /**
     * Get information on the current user, if there is any.
     * 
     * @param request
     *            - the HttpServletRequest
     *
     * @return the User
     * 
     * @throws CannotLoadUserException
     */ 
    @Override
    public User getCurrentUser(HttpServletRequest request) throws CannotLoadUserException {

        User user = null;

        // get the username
        String currentUser = super.getUserName(request);

        if (currentUser != null) {
            if ("anonymous portal user".equals(currentUser)) {
                user = getAnonUser();
            } else {
                user = processUser(currentUser);
            }
        } else {
            // no user name given -- fall back to anonymous
            user = getAnonUser();
        }
        
		if (user == null) {
            throw new InvalidUserException("OpenUnsecureHandler Invalid user");
		}
        
        return user;
    }

    /**
     * Find a user by User Name.
     * 
     * @param uniqueName
     *            - the unique name to look up
     * @param returnedAttributes
     * @param request
     *            - the HttpServletRequest
     * 
     * @return the User
     * 
     * @throws CannotLoadUserException
     */
    @Override
    public User findUserByUniqueName(String uniqueName, Collection<String> returnedAttributes, HttpServletRequest request)
            throws CannotLoadUserException {

        User user = null;
        if (uniqueName != null) {
            if ("anonymous portal user".equals(uniqueName)) {
                user = getAnonUser();
            } else if (uniqueName.endsWith(UNIQUE_NAME_SUFFIX)) {
                String username = uniqueName.substring(0, uniqueName.indexOf(UNIQUE_NAME_SUFFIX));
                user = processUser(username);
            }
        }
        return user;
    }

    /**
     * Find a users membership.
     * 
     * @param uniqueId
     *            - the user Id id to search on
     * @param parents
     * @param returnedAttributes
     * @param request
     *            - the HttpServletRequest
     * 
     * @return an empty set of Groups
     * 
     * @throws CannotLoadUserException
     */
    @Override
    public Set<Group> findMembership(String uniqueId, boolean parents, Collection<String> returnedAttributes, HttpServletRequest request)
            throws CannotLoadUserException {
        return EMPTY_GROUP_SET;
    }

    /**
     * Find a set of Users based on a unique User Id.
     * 
     * @param uniqueIDList
     *            - a List containing unique User Ids
     * @param returnedAttributes
     * @param httpRequest
     *            - the HttpServletRequest
     * 
     * @return a set of Users
     * 
     * @throws CannotLoadUserException
     */
    @Override
    public Set<? extends Entity> findByID(Collection<String> uniqueIDList, Collection<String> returnedAttributes, HttpServletRequest httpRequest)
            throws CannotLoadUserException {

        Set<User> resultSetOfUsers = new HashSet<User>();

        if (uniqueIDList != null && !uniqueIDList.isEmpty()) {

            Iterator<String> iter = uniqueIDList.iterator();
            while (iter.hasNext()) {
                
                String uniqueID = iter.next();
                // Get the user from implementation class
                User user = findUserByUniqueID(getExternalUniqueID(uniqueID), returnedAttributes, httpRequest);
               
				// If a user object was found add to result array.
				if (user != null)
					resultSetOfUsers.add(user);

            }
        }

        return resultSetOfUsers;
    }

	public Entity findByID(String id, Collection<String> returnedAttributes, HttpServletRequest request)
			throws CannotLoadUserException {
		return findUserByUniqueID(id, null, null);
	}
    
    /**
     * Find a Group based on a unique Group Id.
     * 
     * @param uniqueId
     *            - a String containing unique Group Id
     * @param returnedAttributes
     * @param request
     *            - the HttpServletRequest
     * 
     * @return a Groups
     * 
     * @throws CannotLoadUserException
     */

    @Override
    public Group findGroupByUniqueID(String uniqueId, Collection<String> returnedAttributes, HttpServletRequest request)
            throws CannotLoadUserException {
        return null;
    }

    /**
     * Find a Group based on a unique Group Name.
     * 
     * @param uniqueName
     *            - the unique name to search on
     * @param returnedAttributes
     * @param request
     *            - the HttpServletRequest
     * 
     * @return the Groups
     * 
     * @throws CannotLoadUserException
     */
    @Override
    public Group findGroupByUniqueName(String uniqueName, Collection<String> returnedAttributes, HttpServletRequest request)
            throws CannotLoadUserException {

       return null;
    }

    /**
     * Find a set of Groups based on an attribute name and value
     * 
     * @param attributeName
     *            - name of attribute to search on
     * @param attributeValue
     *            - value of attribute to search on
     * @param limit
     * @param returnedAttributes
     * @param includeInherited
     *            - Should Inherited attributes be searched
     * @param request
     *            - the HttpServletRequest
     * @param isWildCardSearch
     *            - name, value could contain wild cards
     * @return a set of Groups
     * 
     * @throws CannotLoadUserException
     */
    @Override
    public Set<Group> findGroupsByAttribute(String attributeName, String attributeValue, long limit, Collection<String> returnedAttributes, boolean includeInherited,
            HttpServletRequest request, boolean isWildCardSearch) throws CannotLoadUserException {
        return EMPTY_GROUP_SET;
    }

    /**
     * Find a User based on an ID
     * 
     * @param uniqueID
     *            - user id to search on
     * @param returnedAttributes
     * @param request
     *            - the HttpServletRequest
     * @return the User
     * 
     * @throws CannotLoadUserException
     */
    @Override
    public User findUserByUniqueID(String uniqueID, Collection<String> returnedAttributes, HttpServletRequest request)
            throws CannotLoadUserException {

        User user = null;
        
        if (uniqueID != null) {
            if ("anonymous portal user".equals(uniqueID)) {
                user = getAnonUser();
            } else {
                user = processUser(this.getExternalUniqueID(uniqueID));
            }
        }
        return user;
    }

    /**
     * Find a set of Users based on an attribute name and value
     * 
     * @param attributeName
     *            - name of attribute to search on
     * @param attributeValue
     *            - value of attribute to search on
     * @param limit
     * @param returnedAttributes
     *            - What attributes to return
     * @param request
     *            - the HttpServletRequest
     * @param isWildCardSearch
     *            - name, value could contain wild cards
     * @return a set of Users
     * 
     * @throws CannotLoadUserException
     */
    @Override
    public Set<User> findUsersByAttribute(String attributeName, String attributeValue, long limit, Collection<String> returnedAttributes, HttpServletRequest request,
            boolean isWildCardSearch) throws CannotLoadUserException {

        Set<User> users;

        if (!isWildCardSearch) {
            users = new HashSet<User>(1);
            users.add(processUser(attributeValue));
        } else {
            users = EMPTY_USER_SET;
        }
        
        return users;
    }

	@Override
	public Collection<? extends Entity> findMembers(String groupId,
			Collection<String> returnedAttributes) throws CannotLoadUserException {
		return EMPTY_USER_SET;
	}

    /**
     * Helper to create a user attribute.
     */
    private static void addAttribute(Set<Attribute> attributes, String name, String type, boolean isList) {
        Attribute attribute = new Attribute();
        attribute.setAttributeName(name);
        attribute.setType(type);
        attribute.setMultiValue(isList);
        attributes.add(attribute);
    }
    
    private static synchronized void createUserAttributes() {
    	if (userAttributes == null) {
	        Set<Attribute> attributes = new HashSet<Attribute>(3);
	        addAttribute(attributes, "cn", "String", false);
	        addAttribute(attributes, "principalName", "String", false);
	        addAttribute(attributes, "uid", "String", false);
	
	        userAttributes = Collections.unmodifiableSet(attributes);
    	}
    }
    
    /**
     * Get the attributes for a user.
     * 
     * @param attributeName name of a single attribute to return, or null for all
     * @return the matching attributes
     */
    private static Set<Attribute> getUserAttributes(String attributeName) {
    	if (userAttributes == null) {
    		createUserAttributes();
    	}

    	if (attributeName == null) {
    		return userAttributes;
    	}
    	
        for (Attribute attribute : userAttributes) {
            if (attribute.getAttributeName().equals(attributeName)) {
                Set<Attribute> a = new HashSet<Attribute>(1);
                a.add(attribute);
                return Collections.unmodifiableSet(a);
            }
        }
        return EMPTY_ATTRIBUTE_SET;
    }

    /**
     * Build the user object for a user name.
     * 
     * @param username the user name
     */
    private User processUser(String username) {
    	User user = null;

        UserImpl userImpl = new UserImpl(this.getInternalUniqueID(username), username + UNIQUE_NAME_SUFFIX, username, "", username, username, UserServiceImpl.startupTime, UserServiceImpl.startupTime);

        Map<String, String> metaData = new HashMap<String, String>(5);
        metaData.put("principalName", username);
        metaData.put("uid", username);
        metaData.put("sn", username);
        metaData.put("cn", username);
        metaData.put("displayName", username);
        metaData.put("secure", "false");

        userImpl.setMetaData(new MetaDataImpl(metaData));

        user = userImpl;

        String internalUserAdmin = Platform.getInstance().getConfigService().getString("noSecurityAdminInternalUserOnly");
        
        if ((internalUserAdmin != null) && (!internalUserAdmin.equals("")) && internalUserAdmin.equals(username)) {
            user = new AdminUserImpl(userImpl);            
        }
        
        return user;
    }

	@Override
	public Entity findByUniqueID(String uniqueId, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException{
		return findByID(uniqueId, returnedAttributes, request);
	}

	@Override
	public Entity findByUniqueName(String uniqueName, Collection<String> returnedAttributes, HttpServletRequest request) throws CannotLoadUserException{
		return findUserByUniqueName(uniqueName, returnedAttributes, request);
	}
}
