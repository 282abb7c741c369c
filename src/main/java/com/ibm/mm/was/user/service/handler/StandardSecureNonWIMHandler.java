/*
 * Adapts a user registry, found by a JNDI lookup, to the user service's User, Group and Attribute
 * model. It resolves the current caller, looks up users and groups by unique name or unique ID,
 * runs pattern searches, and lists a user's groups or a group's users. Most lookups share one
 * path: registry calls map a name to a unique ID or back,
 * WSSecurityPropagationHelper.getUserFromUniqueID cleans the ID, addUserResultProperties or
 * addGroupResultProperties picks the attribute names, and processUser or processGroup builds the
 * bean and its metadata map. The inherited getExternalUniqueID and getInternalUniqueID convert IDs
 * on the way in and out. The registry reference and realm are set once, in the constructor, and
 * every method shares them read-only.
 */
package com.ibm.mm.was.user.service.handler;

import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;
import com.ibm.mm.was.user.service.GroupImpl;
import com.ibm.mm.was.user.service.MetaDataImpl;
import com.ibm.mm.was.user.service.ObjectIDImpl;
import com.ibm.mm.was.user.service.UserImpl;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.wsspi.security.token.WSSecurityPropagationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

/**
 * The unchecked suppression covers the raw Set of credentials and the raw ListIterator casts over
 * registry result lists further down.
 */
@SuppressWarnings({"unused", "unchecked"})
public class StandardSecureNonWIMHandler
    extends AbstractWASUserHandler
    implements WASUserHandler
{
    protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " +
        ", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    // constants
    private final static String LOG_CLASS = StandardSecureNonWIMHandler.class.getName();
    // Every trace call in this class runs only when the logger accepts this level; each method
    // checks it once and keeps the answer in a local.
    private final static Level LOG_LEVEL = Level.FINER;

    private final static Logger LOGGER = Logger.getLogger(LOG_CLASS);

    // Registry bound under the JNDI name "UserRegistry"; every lookup method reads through it, and
    // it is null when that lookup failed.
    private final UserRegistry reg;
    // Realm reported by the registry at construction; removeRealm matches display names against
    // it, and it is null when the lookup failed.
    private final String realm;
    private final String registryType = null;

    // Never throws: any failure of the naming lookup or of getRealm leaves both the registry and
    // the realm null instead of stopping construction.
    public StandardSecureNonWIMHandler()
    {
        UserRegistry userRegistry;
        String _realm;
        try
        {
            // A default InitialContext is used, so the lookup depends on the naming environment of
            // the server thread that creates the handler.
            InitialContext iCtx = new InitialContext();
            userRegistry = (UserRegistry) iCtx.lookup("UserRegistry");
            _realm = userRegistry.getRealm();
        }
        catch (Exception e)
        {
            userRegistry = null;
            _realm = null;
        }
        // Values go through locals because final fields must be assigned exactly once, which
        // assignments inside both try and catch would not allow.
        reg = userRegistry;
        realm = _realm;
    }

    // Describes the single-valued string attributes offered for principals or for the other type.
    // uid and principalName are offered only when isGroup is false.
    public Set<Attribute> getAttributes(boolean isGroup, String attributeName)
        throws CannotLoadUserException
    {
        // The set depends only on isGroup; attributeName is not read. A fresh set is built on each
        // call: five attributes are added for groups and six otherwise, all single-valued
        // xs:string.
        Set<Attribute> attributes = new HashSet<Attribute>();

        if (isGroup)
        {
            Attribute cn = new Attribute();
            cn.setMultiValue(false);
            cn.setAttributeName("cn");
            cn.setType("xs:string");
            attributes.add(cn);

            Attribute displayName = new Attribute();
            displayName.setMultiValue(false);
            displayName.setAttributeName("displayName");
            displayName.setType("xs:string");
            attributes.add(displayName);

            Attribute description = new Attribute();
            description.setMultiValue(false);
            description.setAttributeName("description");
            description.setType("xs:string");
            attributes.add(description);

            Attribute uniqueId = new Attribute();
            uniqueId.setMultiValue(false);
            uniqueId.setAttributeName("uniqueId");
            uniqueId.setType("xs:string");
            attributes.add(uniqueId);

            Attribute uniqueName = new Attribute();
            uniqueName.setMultiValue(false);
            uniqueName.setAttributeName("uniqueName");
            uniqueName.setType("xs:string");
            attributes.add(uniqueName);
        }

        else
        {
            Attribute uid = new Attribute();
            uid.setMultiValue(false);
            uid.setAttributeName("uid");
            uid.setType("xs:string");
            attributes.add(uid);

            Attribute cn = new Attribute();
            cn.setMultiValue(false);
            cn.setAttributeName("cn");
            cn.setType("xs:string");
            attributes.add(cn);

            Attribute principalName = new Attribute();
            principalName.setMultiValue(false);
            principalName.setAttributeName("principalName");
            principalName.setType("xs:string");
            attributes.add(principalName);

            Attribute displayName = new Attribute();
            displayName.setMultiValue(false);
            displayName.setAttributeName("displayName");
            displayName.setType("xs:string");
            attributes.add(displayName);

            Attribute uniqueId = new Attribute();
            uniqueId.setMultiValue(false);
            uniqueId.setAttributeName("uniqueId");
            uniqueId.setType("xs:string");
            attributes.add(uniqueId);

            Attribute uniqueName = new Attribute();
            uniqueName.setMultiValue(false);
            uniqueName.setAttributeName("uniqueName");
            uniqueName.setType("xs:string");
            attributes.add(uniqueName);
        }

        return attributes;
    }

    public User getCurrentUser(HttpServletRequest request)
        throws CannotLoadUserException
    {
        // performance
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS, "getCurrentUser(request)", new Object[] { request });
        }

        User curUser = null;

        try
        {
            // The caller subject comes first; the run-as subject is used only when no caller
            // subject exists, so an authenticated caller takes priority over a run-as identity.
            Subject subject = WSSubject.getCallerSubject();
            if (subject == null)
            {
                subject = WSSubject.getRunAsSubject();
            }

            if (subject != null)
            {
                // Only public credentials of type WSCredential are examined; when there is no
                // subject, no set, or no usable credential, the method returns null rather than
                // throwing.
                Set credSet = subject.getPublicCredentials(WSCredential.class);
                if (credSet != null)
                {
                    for (Object cred : credSet)
                    {
                        WSCredential wsCred = (WSCredential)cred;
                        String subjectUser = wsCred.getSecurityName();
                        // Security names ending in "UNAUTHENTICATED" are skipped so that an
                        // anonymous credential does not get resolved to a user; null names are
                        // skipped by the next check.
                        if (subjectUser != null && subjectUser.endsWith("UNAUTHENTICATED"))
                        {
                            continue;
                        }

                        if (subjectUser != null)
                        {
                            // The first usable security name decides the result; the loop stops
                            // there and ignores any later credentials in the set.
                            curUser = userServiceImpl.findUserByUniqueName(subjectUser, null, request);
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Every Throwable, Errors included, comes back as CannotLoadUserException, so callers
            // see one exception type for any failure here.
            throw new CannotLoadUserException(t);
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "getCurrentUser(request)", curUser);
        }

        return curUser;
    }

    public User findUserByUniqueName(String uniqueName, Collection<String> includeAttributes, HttpServletRequest request)
        throws CannotLoadUserException
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findUserByUniqueName(uniqueName, includeAttributes, request)",
                            new Object[] { uniqueName, includeAttributes, request });
        }

        // A null name returns null at once, before any registry call and without the exit trace.
        if (uniqueName == null)
        {
            return null;
        }

        String displayName = null;
        String externalUniqueID = null;
        String cleanedUID = null;
        List<String> nameList = null;
        User retUser = null;

        try
        {
            // Getting username and uniqueID
            String name = uniqueName;
            // The display name is fetched with the name as the caller gave it, before it is
            // resolved against the registry; an empty or null display name falls back to that same
            // name.
            displayName = reg.getUserDisplayName(name);
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "userDisplayName: {0}", displayName);
            }

            if (displayName == null || displayName.length() < 1)
            {
                displayName = name;
            }

            // resolve the real unique name before fetching the unique ID
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "Fetching real uniqueName for user {0}", name);
            }
            // A pattern search capped at one result; the first match is taken as the registry's
            // real name, and an empty result is turned into CannotLoadUserException by the catch
            // below.
            nameList = reg.getUsers(name, 1).getList();
            if (nameList.size() == 0)
            {
                throw new Exception("No user with the specified UID found");
            }

            name = nameList.get(0);
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "Real uniqueName for {0} is {1}", new Object[] { uniqueName, name });
            }
            
            // The unique ID is requested for the resolved name, not the input, so a name that only
            // matches as a pattern still yields a definite ID.
            externalUniqueID = reg.getUniqueUserId(name);
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "uniqueID: {0}", externalUniqueID);
            }
            
            // Clean the unique ID through the propagation helper
            cleanedUID = WSSecurityPropagationHelper.getUserFromUniqueID(externalUniqueID);
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "Cleaned uniqueID: {0}", cleanedUID);
            }
            
            List<String> definiteAttributes = addUserResultProperties(includeAttributes);
            // The object ID pairs the cleaned ID with the caller's original uniqueName rather than
            // the resolved one, so the returned user keeps the name it was asked for; order 0
            // marks a single result.
            retUser = processUser(new ObjectIDImpl(cleanedUID, uniqueName),
                                  0,
                                  definiteAttributes,
                                  displayName,
                                  request);
        }
        catch (Exception e)
        {
            throw new CannotLoadUserException(e);
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findUserByUniqueName(uniqueName, includeAttributes, request)", retUser);
        }

        return retUser;
    }

    public Set<Group> findMembership(String uniqueID,
                                     boolean nested,
                                     Collection<String> includeAttributes,
                                     HttpServletRequest request)
        throws CannotLoadUserException
    {
        // performance
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findMembership(uniqueID, nested, includeAttributes, request)",
                            new Object[] { uniqueID, nested, includeAttributes, request });
        }

        // The incoming ID is first converted to registry form, then cleaned by the propagation
        // helper and mapped to a security name before groups can be asked for.
        String externalUID = getExternalUniqueID(uniqueID);
        if (isLoggable)
        {
            LOGGER.log(LOG_LEVEL, "ExternalUID: {0}", externalUID);
        }

        String groupUniqueName = null;
        String groupUniqueID = null;
        String groupDisplayName = null;
        String realUniqueID = null;
        String userUniqueName = null;
        Set<Group> groupSet = new HashSet<Group>();

        try
        {
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "Fetching User ID through PropagationHelper");
            }

            realUniqueID = WSSecurityPropagationHelper.getUserFromUniqueID(externalUID);
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "realUniqueID: {0}", realUniqueID);
            }
            userUniqueName = reg.getUserSecurityName(realUniqueID);
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "userUniqueName: {0}", userUniqueName);
            }

            // Get all group uniqueNames => uniqueID => Group
            List<String> groupList = reg.getGroupsForUser(userUniqueName);
            if (isLoggable)
            {
                LOGGER.log(LOG_LEVEL, "groupList: {0}", groupList);                
            }

            ListIterator liGroups = groupList.listIterator();

            int count = 0;
            Group aGroup;

            // The attribute list is built once, before the loop, and shared by every group built
            // from this membership list.
            List<String> definiteAttributes = addGroupResultProperties(includeAttributes);
            while (liGroups.hasNext())
            {
                groupUniqueName = (String) liGroups.next();
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "groupUniqueName: {0}", groupUniqueName);
                }

                groupUniqueID = reg.getUniqueGroupId(groupUniqueName);
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "groupUniqueID: {0}", groupUniqueID);
                }

                // Get group display name
                groupDisplayName = reg.getGroupDisplayName(groupUniqueName);
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "groupUniqueID: {0}", groupUniqueID);                    
                }
                // An empty or null display name falls back to the group's unique name so every
                // group carries some display text.
                if (groupDisplayName == null || groupDisplayName.length() == 0)
                {
                    if (isLoggable)
                    {
                        LOGGER.log(LOG_LEVEL, "GroupDisplayName not assigned, using uniqueName as displayName.");
                    }

                    groupDisplayName = groupUniqueName;
                }               

                // The raw registry group ID is passed on; processGroup cleans it itself when it
                // starts with "group:". No request is passed here.
                aGroup = processGroup(new ObjectIDImpl(groupUniqueID, groupUniqueName),
                                      count,
                                      definiteAttributes,
                                      groupDisplayName,
                                      null);
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "group: {0}", aGroup);
                }

                // The counter advances even when processGroup returns null, so the order values
                // match positions in the registry list, e.g. the third group gets order 2 whatever
                // happened to the first two.
                ++count;
                if (aGroup != null)
                {
                    // A HashSet keeps no order; the order value set on each group is what records
                    // the registry's sequence.
                    groupSet.add(aGroup);
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged at WARNING before wrapping, unlike most methods here, which only
            // wrap them.
            LOGGER.log(Level.WARNING, "Can't load the specified user", e);
            
            throw new CannotLoadUserException(e);
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findMembership(uniqueID, nested, includeAttributes, request)", groupSet);
        }

        return groupSet;
    }

    public Set<? extends Entity> findByID(Collection<String> uniqueIDs,
                                          Collection<String> includeAttributes,
                                          HttpServletRequest request)
        throws CannotLoadUserException
    {
        // performance
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findByID(uniqueIDs, includeAttributes, request)",
                            new Object[] { uniqueIDs, includeAttributes, request });
        }

        Collection<? extends Entity> entities = null;
        String externalUID = null;
        TreeSet<Entity> items = null;

        // A null or empty ID collection returns null, not an empty set; callers have to handle
        // both.
        if (uniqueIDs != null && uniqueIDs.size() > 0)
        {
            // The TreeSet uses the service's entity comparator, so members found under several IDs
            // are merged whenever the comparator calls them equal.
            items = new TreeSet<Entity>(userServiceImpl.getEntityComparator());

            for (String uniqueID : uniqueIDs)
            {
                externalUID = getExternalUniqueID(uniqueID);
                System.out.println("findByIDs -- externalUID : " + externalUID);
                // Each ID is handled as a group ID: findMembers lists that group's users, so the
                // result is the union of the users of all listed groups. Its
                // CannotLoadUserException propagates and stops the loop.
                entities = findMembers(externalUID, includeAttributes);
                System.out.println("findByIDs -- members : " + entities);
                if (entities != null && !entities.isEmpty())
                {
                    items.addAll(entities);
                }
            }
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findByID(uniqueIDs, includeAttributes, request)", items);
        }

        return items;
    }

    public Entity findByID(String uniqueID, Collection<String> includeAttributes, HttpServletRequest request)
        throws CannotLoadUserException
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findByID(uniqueID2, includeAttributes, request)",
                            new Object[] { uniqueID, includeAttributes, request });
        }

        String decodedUID = null;
        if (uniqueID != null)
        {
            // '+' is read as an encoded space, so "Jane+Doe" becomes "Jane Doe" before the prefix
            // checks and the fallback lookups.
            decodedUID = uniqueID.replace('+', ' ');
        }
        
        String externalUID = getExternalUniqueID(decodedUID);
        Entity entity = null;

        try
        {
            // The prefix test runs on the decoded ID, but the substring is taken from the
            // converted ID; with a converted ID of "user:abc", substring(5) drops five characters
            // and leaves "abc".
            if (decodedUID.startsWith("user"))
            {
                String uid = externalUID.substring(5);
                entity = userServiceImpl.findUserByUniqueID(uid, includeAttributes, request);
            }

            else if (externalUID.startsWith("group"))
            {
                // substring(6) drops "group" plus one separator character, e.g. "group:xyz"
                // becomes "xyz", which is then looked up in this class rather than through the
                // service.
                String gid = externalUID.substring(6);

                // look for group
                entity = findGroupByUniqueID(gid, includeAttributes, request);
            }

            // no type prefix: try user first, then group
            else
            {
                // Without a prefix the ID is tried as a user first; a failure there is swallowed
                // so that the group lookup still gets a chance.
                try
                {
                    // look for user
                    entity = userServiceImpl.findUserByUniqueID(decodedUID, includeAttributes, request);
                }
                catch (Exception ec)
                {
                    entity = null;
                }

                if (entity == null)
                {
                    // look for group
                    entity = userServiceImpl.findGroupByUniqueID(decodedUID, includeAttributes, request);
                }
            }
        }
        catch (Exception e)
        {
            // Every failure here is swallowed, so a lookup that throws gives the same null result
            // as one that finds nothing.
            ;
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findByID(uniqueID2, includeAttributes, request)", entity);
        }

        return entity;
    }

    public Group findGroupByUniqueID(String uniqueID, Collection<String> includeAttributes, HttpServletRequest request)
        throws CannotLoadUserException
    {
        // performance
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findGroupByUniqueID(uniqueID, includeAttributes, request)",
                            new Object[] { uniqueID, includeAttributes, request });
        }

        Group ret = null;
        try
        {
            // The incoming ID is cleaned before the registry maps it to a security name, which
            // becomes both the group's unique name and its fallback display text.
            String realUniqueID = WSSecurityPropagationHelper.getUserFromUniqueID(uniqueID);
            String title = reg.getGroupSecurityName(realUniqueID);
            String desc = "";

            // try to get the group display name from the user registry
            try
            {
                // A failing display-name lookup is tolerated here, unlike in
                // findGroupByUniqueName, where the same failure aborts the call.
                desc = reg.getGroupDisplayName(title);
            }
            catch (Exception e)
            {
                // the empty check below falls back to the security name
            }

            if (desc == null || desc.length() == 0)
            {
                desc = title;
            }

            List<String> definiteAttributes = addGroupResultProperties(includeAttributes);

            // The object ID holds the cleaned ID, so processGroup receives an ID that no longer
            // carries a "group:" prefix for the cleaning step to remove.
            ret = processGroup(new ObjectIDImpl(realUniqueID, title), 0, definiteAttributes, desc, request);
        }
        catch (Exception e)
        {
            throw new CannotLoadUserException(e);
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findGroupByUniqueID(uniqueID, includeAttributes, request)", ret);
        }

        return ret;
    }

    public Group findGroupByUniqueName(String uniqueName, Collection<String> includeAttributes, HttpServletRequest request)
        throws CannotLoadUserException
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findGroupByUniqueName(uniqueName, includeAttributes, request)",
                            new Object[] { uniqueName, includeAttributes, request });
        }

        Group aGroup = null;

        try
        {
            // Both registry calls use the unique name as given; either one failing, including the
            // display-name call, is wrapped in CannotLoadUserException.
            String uid = reg.getUniqueGroupId(uniqueName);
            String display = reg.getGroupDisplayName(uniqueName);
            if (display == null || display.length() == 0)
            {
                display = uniqueName;
            }

            List<String> definiteAttributes = addGroupResultProperties(includeAttributes);
            aGroup = processGroup(new ObjectIDImpl(uid, uniqueName), 0, definiteAttributes, display, request);
        }
        catch (Exception e)
        {
            throw new CannotLoadUserException(e);
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findGroupByUniqueName(uniqueName, includeAttributes, request)", aGroup);
        }

        return aGroup;
    }

    public Set<Group> findGroupsByAttribute(String attribute,
                                            String pattern,
                                            long maxReq,
                                            Collection<String> includeAttributes,
                                            boolean includeInherited,
                                            HttpServletRequest request,
                                            boolean addedWildCard)
        throws CannotLoadUserException
    {
        // performance
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findGroupsByAttribute(attributeName, attributeValue, maxResults, includeAttributes, wildcard, request, dumbRequest)",
                            new Object[] { attribute, pattern, maxReq, includeAttributes, includeInherited, request, addedWildCard });
        }

        List<String> groupNames = null;
        String description = "";
        Set<Group> groupSet = null;

        try
        {
            // A null attribute, "uniqueName" or "cn" runs a pattern search, while "uniqueId" maps
            // one ID to its group name. Any other attribute leaves groupNames null, and the
            // method then returns null.
            if (attribute == null
                || attribute.equalsIgnoreCase("uniqueName")
                || attribute.equalsIgnoreCase("cn"))
            {
            	// The long limit is narrowed to int, so values beyond the int range wrap;
            	// 4294967297L, for instance, becomes 1.
            	groupNames = reg.getGroups(pattern, (int)maxReq).getList();
            }
            else if (attribute.equalsIgnoreCase("uniqueId"))
            {
                groupNames = new ArrayList<String>();
                // Looking up a unique ID yields a list of exactly one security name, which the
                // loop below resolves back to an ID like any search result.
                groupNames.add(reg.getGroupSecurityName(pattern));
            }

            if (groupNames != null)
            {
                int count = 0;
                Group aGroup;

                // A TreeSet ordered by the service comparator, so groups the comparator calls
                // equal collapse into one entry.
                groupSet = new TreeSet<Group>(userServiceImpl.getEntityComparator());

                List<String> definiteAttributes = addGroupResultProperties(includeAttributes);

                for (Iterator<String> it = groupNames.iterator(); it.hasNext();)
                {
                    String title = it.next();
                    String id = reg.getUniqueGroupId(title);

                    // Reset on each pass so that a failed display-name lookup falls back to this
                    // group's title rather than keeping the previous group's description.
                    description = "";
                    try
                    {
                        description = reg.getGroupDisplayName(title);
                    }
                    catch (Exception e)
                    {
                        // the empty check below falls back to the title
                    }
                    if (description == null || description.length() == 0)
                    {
                        description = title;
                    }

                    // Order values follow the registry's result order: the first name gets 0, the
                    // second 1, and so on, including names whose group comes back null.
                    aGroup = processGroup(new ObjectIDImpl(id, title), count, definiteAttributes, description, request);
                    ++count;
                    if (aGroup != null)
                    {
                        groupSet.add(aGroup);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, even part-way through the loop, replaces partial results with an empty
            // set, so an error looks like "no match" to the caller.
            groupSet = new TreeSet<Group>(userServiceImpl.getEntityComparator());
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS,
                           "findGroupsByAttribute(attributeName, attributeValue, maxResults, includeAttributes, wildcard, request, dumbRequest)",
                           groupSet);
        }

        return groupSet;
    }

    public User findUserByUniqueID(String uniqueID, Collection<String> includeAttributes, HttpServletRequest request)
        throws CannotLoadUserException
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findUserByUniqueID(uniqueID, includeAttributes, request)",
                            new Object[] { uniqueID, includeAttributes, request });
        }

        String userDisplayName = null;
        String cleanedUID = null;
        String userUniqueName = null;
        String externalUID = null;
        User retUser = null;

        // Fetching user name
        externalUID = getExternalUniqueID(uniqueID).replace('+', ' ');
        if (isLoggable)
        {
            LOGGER.log(LOG_LEVEL, "externalUID: {0}", externalUID);                
        }
      
        try
        {
            cleanedUID = WSSecurityPropagationHelper.getUserFromUniqueID(externalUID);
            // Cleaned ID, then security name, then display name; each depends on the previous one,
            // so the order cannot change.
            userUniqueName = reg.getUserSecurityName(cleanedUID);
            userDisplayName = reg.getUserDisplayName(userUniqueName);

            if (userDisplayName == null || userDisplayName.length() < 1)
            {
                userDisplayName = userUniqueName;
            }

            // Check if the requested user is actually a group
            List<String> members = null;
            try
            {
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "Testing uniqueName for group");
                }

                // Asking for at most one member is enough to tell a group apart: any returned
                // member means the name belongs to a group.
                members = reg.getUsersForGroup(userUniqueName, 1).getList();
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "members: {0}", members);                
                }
            }
            catch (Exception e)
            {
                if (isLoggable)
                {
                    // An exception here is normal when the name is not a group, so it is only
                    // traced and the lookup continues as a user.
                    LOGGER.log(LOG_LEVEL, "Catched exception when looking up group data (expected)", e);                
                }
            }

            if (members != null && members.size() > 0)
            {
                // members were found for the uname... This is a group, not a user!
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "Provided users seems to be a group, returning null");                
                }

                // A name that has members is treated as a group, and null is returned instead of
                // building a user from it.
                retUser = null;
            }
            else
            {
                // proceed as normal
                if (isLoggable)
                {
                    LOGGER.log(LOG_LEVEL, "User seems to be valid, looking up user");                
                }

                List<String> definiteAttributes = addUserResultProperties(includeAttributes);
                // The object ID pairs the cleaned ID with the registry's security name; order 0
                // marks a single result.
                retUser = processUser(new ObjectIDImpl(cleanedUID, userUniqueName),
                                      0,
                                      definiteAttributes,
                                      userDisplayName,
                                      request);
            }
        }
        catch (Exception e)
        {
            throw new CannotLoadUserException(e);
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findUserByUniqueID(uniqueID, includeAttributes, request)", retUser);
        }

        return retUser;
    }

    public Set<User> findUsersByAttribute(String attribute,
                                          String pattern,
                                          long maxReq,
                                          Collection<String> includeAttributes,
                                          HttpServletRequest request,
                                          boolean addedWildcard)
        throws CannotLoadUserException
    {
        // performance
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findUsersByAttribute(attributeName, attributeValue, maxResults, includeAttributes, request, dumbRequest)",
                            new Object[] { attribute, pattern, maxReq, includeAttributes, request, addedWildcard });
        }

        String userUniqueID = null;
        String userUniqueName = null;
        String userDisplayName = null;
        List<String> matches = null;
        Set<User> userSet = null;

        // Starting with an empty list means an unrecognised attribute yields an empty set rather
        // than null, unlike findGroupsByAttribute.
        matches = new ArrayList<String>();
        try
        {
            if (attribute == null 
                    || attribute.equalsIgnoreCase("uniqueName")
                    || attribute.equalsIgnoreCase("uid"))
            {
                // Pattern search with the limit narrowed to int; the registry returns security
                // names, which the loop then resolves one by one.
                matches = reg.getUsers(pattern, (int)maxReq).getList();
            }
            else if (attribute.equalsIgnoreCase("uniqueId"))
            {
                // A unique ID maps to exactly one security name; a registry failure here falls to
                // the catch and gives an empty set.
                matches.add(reg.getUserSecurityName(pattern));
            }

            if (matches != null)
            {
                userSet = new TreeSet<User>(userServiceImpl.getEntityComparator());

                int count = 0;
                User aUser;

                for (String name : matches)
                {
                    if (isLoggable)
                    {
                        LOGGER.log(LOG_LEVEL, "Getting uniqueUserId for user {0}", name);                        
                    }
                    // The registry ID is cleaned right away, so the ID stored on the user is the
                    // helper's output, not the raw registry form.
                    userUniqueID = reg.getUniqueUserId(name);
                    if (isLoggable)
                    {
                        LOGGER.log(LOG_LEVEL, "userUniqueID: {0}", userUniqueID);                        
                    }
                    userUniqueID = WSSecurityPropagationHelper.getUserFromUniqueID(userUniqueID);
                    if (isLoggable)
                    {
                        LOGGER.log(LOG_LEVEL, "Cleaned userUniqueID: {0}", userUniqueID);                        
                    }

                    userUniqueName = name;
                    userDisplayName = reg.getUserDisplayName(userUniqueName);
                    if (isLoggable)
                    {
                        LOGGER.log(LOG_LEVEL, "userDisplayName: {0}", userDisplayName);                        
                    }

                    if (userDisplayName == null || userDisplayName.length() < 1)
                    {
                        userDisplayName = userUniqueName;
                    }

                    // The attribute list is rebuilt for each match; its content depends only on
                    // includeAttributes and the service configuration, so every user gets the same
                    // list.
                    List<String> definiteAttributes = addUserResultProperties(includeAttributes);
                    aUser = processUser(new ObjectIDImpl(userUniqueID, userUniqueName),
                                        count,
                                        definiteAttributes,
                                        userDisplayName,
                                        request);
                    ++count;
                    if (aUser != null)
                    {
                        userSet.add(aUser);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure discards partial results and returns an empty set, so an error cannot be
            // told apart from no matches.
            userSet = new TreeSet<User>(userServiceImpl.getEntityComparator());
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS,
                           "findUsersByAttribute(attributeName, attributeValue, maxResults, includeAttributes, request, dumbRequest)",
                           userSet);
        }

        return userSet;
    }

    public Collection<? extends Entity> findMembers(String uniqueID, Collection<String> includeAttributes)
        throws CannotLoadUserException
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
        {
            LOGGER.entering(LOG_CLASS,
                            "findMembers(uniqueID, includeAttributes)",
                            new Object[] { uniqueID, includeAttributes });
        }

        Set<? extends Entity> memberSet = Collections.emptySet();
        // Members go into a TreeSet ordered by the service comparator, so users it considers equal
        // are kept once.
        memberSet = new TreeSet<Entity>(userServiceImpl.getEntityComparator());
        String userUniqueID = null;
        String userDisplayName = null;
        String userUniqueName = null;
        List<String> members = null;

        try
        {
            // The ID is handled as a group unique ID: its security name is the group whose users
            // are listed. Failure at this stage is wrapped at once.
            userUniqueName = reg.getGroupSecurityName(uniqueID);
		    members = reg.getUsersForGroup(userUniqueName, 0).getList();
        }
        catch (Exception e)
        {
            throw new CannotLoadUserException(e);
        }

        // A group without members returns the empty set built above, still with its exit trace.
        if (members.size() > 0)
        {
            ListIterator liMembers = members.listIterator();
            int count = 0;
            
            while (liMembers.hasNext())
            {
                try
                {
                    userUniqueName = (String) liMembers.next();
                    userDisplayName = reg.getUserDisplayName(userUniqueName);

                    if (userDisplayName == null || userDisplayName.length() < 1)
                    {
                        userDisplayName = userUniqueName;
                    }

                    // The member's registry ID is fetched by name and then cleaned, matching how
                    // findUsersByAttribute builds user IDs.
                    userUniqueID = reg.getUniqueUserId(userUniqueName);
                    userUniqueID = WSSecurityPropagationHelper.getUserFromUniqueID(userUniqueID);

                    List<String> definiteAttributes = addUserResultProperties(includeAttributes);
                    // No request is passed, and order values follow the registry's member order
                    // starting at 0.
                    User aUser = processUser(new ObjectIDImpl(userUniqueID, userUniqueName),
                                             count,
                                             definiteAttributes,
                                             userDisplayName,
                                             null);
                    ++count;
                    if (aUser != null)
                    {
                        ((TreeSet<Entity>) memberSet).add(aUser);
                    }
                }
                catch (Exception e)
                {
                    // One failing member aborts the whole listing; members already built are
                    // discarded with the exception.
                    throw new CannotLoadUserException(e);
                }
            }
        }

        // performance
        if (isLoggable)
        {
            LOGGER.exiting(LOG_CLASS, "findMembers(uniqueID, includeAttributes)", memberSet);
        }

        return memberSet;
    }

    // Builds the attribute names requested for a user: a fixed base, then display-name mapping
    // keys not already present, then two timestamps, then either the caller's names or the
    // configured profile.
    private List<String> addUserResultProperties(Collection<String> definiteResultProperties)
    {
        // The list starts empty on each call, so nothing carries over between calls; the contains
        // checks only matter once the mapping keys and caller names are added.
        List<String> rProps = new ArrayList<String>();

        if (!rProps.contains("principalName"))
            rProps.add("principalName");
        
        if (!rProps.contains("cn"))
            rProps.add("cn");

        if (!rProps.contains("sn"))
            rProps.add("sn");               
        if (!rProps.contains("mail"))
            rProps.add("mail");
        if (!rProps.contains("uid"))
            rProps.add("uid");

        if (!rProps.contains("displayName"))
            rProps.add("displayName");

        if (userServiceImpl.getDisplayNameMappingUser() != null)
        {
            for (String dispName : userServiceImpl.getDisplayNameMappingUser())
            {
                if (!rProps.contains(dispName))
                    rProps.add(dispName);
            }
        }

        rProps.add("createTimestamp");
        rProps.add("modifyTimestamp");

        // Caller names are added only when new, e.g. ["mail", "title"] adds just "title", since
        // "mail" is in the base.
        if (definiteResultProperties != null)
        {
            for (String defProp : definiteResultProperties)
            {
                if (!rProps.contains(defProp))
                    rProps.add(defProp);
            }
        }
        else
        {
            // fall back to the configured user profile
            String[] props = userServiceImpl.getUserProfile();
            // Only the first profile entry is checked for a keyword: null, an empty profile or
            // "ALL" requests every attribute through "*", "LIMITED" adds nothing, and otherwise
            // every entry is appended without a duplicate check, so ["mail", "ALL"] adds both
            // strings literally.
            if (props == null || props.length < 1 || props[0].equalsIgnoreCase("ALL"))
            {
                rProps.add("*");
            }
            else if (props[0].equalsIgnoreCase("LIMITED"))
            {
                // do nothing...
            }
            else
            {
                for (String defProp : props)
                {
                    rProps.add(defProp);
                }
            }
        }

        return rProps;
    }

    // Group version of the same list: "cn" and "displayName", then new group mapping keys, then
    // either the caller's names or the group profile.
    private List<String> addGroupResultProperties(Collection<String> definiteResultProperties)
    {
        List<String> rProps = new ArrayList<String>();
    
        rProps.add("cn");
        rProps.add("displayName");

        if (userServiceImpl.getDisplayNameMappingGroup() != null)
        {
            for (String dispName : userServiceImpl.getDisplayNameMappingGroup())
            {
                if (!rProps.contains(dispName))
                    rProps.add(dispName);
            }
        }

        if (definiteResultProperties != null)
        {
            for (String s: definiteResultProperties)
            {
                if (!rProps.contains(s))
                    rProps.add(s);
            }
        }
        else
        {
            String[] props = userServiceImpl.getGroupProfile();
            // The same keyword rules as for users: only the first entry is tested, null or empty
            // means "*", and a list of plain names is appended unchanged.
            if (props == null || props.length < 1 || props[0].equalsIgnoreCase("ALL"))
            {
                rProps.add("*");
            }
            else if (props[0].equalsIgnoreCase("LIMITED"))
            {
                // do nothing ...
            }
            else
            {
                for (String s : props)
                {
                    rProps.add(s);
                }
            }
        }

        return rProps;
    }

    // Builds a UserImpl from an ObjectIDImpl; any other id type leaves the ID and name null. count
    // becomes the user's order, and request is not read.
    private User processUser(Object id, int count, List<String> definiteAttributes, String display, HttpServletRequest request)
        throws Exception
    {
        String uniqueId = null;
        String uniqueName = null;
        String principal = null;
        String cn = null;
        String sn = null;
        String mail = null;
        String empty = "";
        String internalUID = null;
        Set<Attribute> attributes = null;
        User theUser = null;

        try
        {
            if (id != null && id instanceof ObjectIDImpl)
            {
                uniqueId = ((ObjectIDImpl) id).getIdentifier();
                uniqueName = ((ObjectIDImpl) id).getUniqueName();
            }

            boolean containsDisplayName = false;

            attributes = new HashSet<Attribute>();

            // Build attributes
            for (String propName : definiteAttributes)
            {
                // Names without a special case, such as "*", the timestamps or caller extras,
                // still get an attribute whose only value is the empty string.
                Object value = "";
                Attribute attr = new Attribute();

                attr.setAttributeName(propName);
                attr.setType("String");
                attr.setMultiValue(false);

                // special cases, have to handle these
                if ("principalName".equals(propName))
                {
                    // principalName and uid both come from the unique name, with an empty string
                    // when it is null.
                    value = (uniqueName != null ? uniqueName : "");
                    principal = (String)value;
                }
                else if ("mail".equals(propName))
                {
                    // mail and sn are always empty, since nothing here fetches them from the
                    // registry.
                    value = empty;
                    mail = (String)value;                   
                }
                else if ("cn".equals(propName))
                {
                    // cn takes the display text as passed, while displayName gets it with the
                    // realm removed.
                    value = display;
                    cn = (String)value;
                }
                else if ("sn".equals(propName))
                {
                    value = empty;
                    sn = (String)value;
                }              
                else if ("displayName".equals(propName))
                {
                    value = removeRealm(display);
                    containsDisplayName = true;
                }
                else if ("uid".equals(propName))
                {
                    value = (uniqueName != null ? uniqueName : "");
                }

                Collection<String> vals = new ArrayList<String>(1);
                vals.add(value.toString());
                attr.setAttributeValues(vals);
                attributes.add(attr);
            }

            // Building bean
            internalUID = getInternalUniqueID(uniqueId);

            // The bean's ID is converted to the service's internal form; its two trailing
            // constructor arguments are passed as null.
            UserImpl aUser = new UserImpl(internalUID, uniqueName, principal, mail, cn, sn, null, null);
            aUser.setOrder(count);

            // Build MetaData
            MetaDataImpl metaData = null;

            if (attributes != null)
            {
                Map<String, String> map = new HashMap<String, String>(attributes.size() + 1);
                
                // Only the first value of each attribute reaches the metadata map; attributes are
                // single-valued here, so nothing else is lost.
                for (Attribute attr: attributes)
                {
                    Collection attValues = attr.getAttributeValues();
                    for (Object attValue: attValues)
                    {
                        map.put(attr.getAttributeName(), (String)attValue);
                        break;
                    }
                }

                // build the display name from the configured mapping when none was set
                if (!containsDisplayName)
                {
                    // The mapped values are joined with single spaces in mapping order, e.g. a
                    // mapping of ["cn", "sn"] with cn "Ann Lee" and sn "" gives "Ann Lee ".
                    if (userServiceImpl.getDisplayNameMappingUser() != null)
                    {
                        String dispName = null;
                        for (String key : userServiceImpl.getDisplayNameMappingUser())
                        {
                            String newName = map.get(key);
                            if (dispName == null)
                            {
                                dispName = newName;
                            }
                            else
                            {
                                dispName = dispName + " " + newName;
                            }
                        }
                        if (dispName != null)
                        {
                            map.put("displayName", dispName);
                        }
                    }
                }

                String dn = map.get("displayName");
                // An empty or missing display name falls back to the cn value, which is the
                // display text given to this method.
                if (dn == null || dn.length() < 1)
                {
                    map.put("displayName", map.get("cn"));
                }

                metaData = new MetaDataImpl(map);
            }
            else
            {
                metaData = new MetaDataImpl();
            }
            aUser.setMetaData(metaData);
            theUser = aUser;
        }
        catch (Throwable t)
        {
            // Any Throwable is rethrown as a checked Exception, which the public callers in turn
            // wrap as CannotLoadUserException.
            throw new Exception(t);
        }

        return theUser;
    }

    // Builds a GroupImpl from an ObjectIDImpl in the same way as processUser; count becomes the
    // order, request is not read, and the two dates stay null.
    private Group processGroup(Object id, int count, List<String> definiteAttributes, String display, HttpServletRequest request)
        throws Exception
    {
        String uniqueName = null;
        String uniqueId = null;
        Date lastModified = null;
        Date createdDate = null;
        Set<Attribute> attributes = null;

        Group aGroup;

        try
        {
            if (id != null && id instanceof ObjectIDImpl)
            {
                uniqueId = ((ObjectIDImpl) id).getIdentifier();
                uniqueName = ((ObjectIDImpl) id).getUniqueName();
            }

            // Only IDs still starting with "group:" are cleaned, so an ID already cleaned by the
            // caller is not cleaned twice.
            if (uniqueId != null && uniqueId.startsWith("group:"))
            {
                uniqueId = WSSecurityPropagationHelper.getUserFromUniqueID(uniqueId);
            }

            attributes = new HashSet<Attribute>(definiteAttributes.size());

            // attributes
            for (String propName : definiteAttributes)
            {
                // "password" is never exposed; every other name gets an attribute only if it is
                // displayName or cn, so unlike users, unknown names produce no attribute.
                if (!"password".equals(propName))
                {
                    String attrValue = null;

                    // special case
                    if ("displayName".equals(propName))
                    {
                        attrValue = removeRealm(display);
                    }
                    else if ("cn".equals(propName))
                    {
                        // cn is the group's unique name, not its display text, the opposite of
                        // processUser.
                        attrValue = (uniqueName != null ? uniqueName : "");
                    }

                    if (attrValue != null)
                    {
                        Attribute attr = new Attribute();
                        attr.setAttributeName(propName);
                        attr.setType("String");
                        attr.setMultiValue(false);
                        Collection<String> vals = new ArrayList<String>(1);
                        vals.add(attrValue);
                        attr.setAttributeValues(vals);
                        attributes.add(attr);
                    }
                }
            }

            // Building bean
            GroupImpl groupImpl = new GroupImpl(uniqueId, uniqueName, createdDate, lastModified);
            groupImpl.setOrder(count);

            // Build MetaData
            MetaDataImpl metaData = null;

            if (attributes != null)
            {
                Map<String, String> map = new HashMap<String, String>(attributes.size() + 1);
                for (Attribute attr: attributes)
                {
                    Iterator<String> attValues = attr.getAttributeValues().iterator();

                    while (attValues.hasNext())
                    {
                        String attValue = attValues.next();
                        map.put(attr.getAttributeName(), attValue);
                        break;
                    }
                }

                // build the display name from the configured mapping when none was set
                if (!map.containsKey("displayName"))
                {
                    if (userServiceImpl.getDisplayNameMappingGroup() != null)
                    {
                        String dispName = null;
                        for (String key : userServiceImpl.getDisplayNameMappingGroup())
                        {
                            String newName = map.get(key);
                            if (dispName == null)
                            {
                                dispName = newName;
                            }
                            else
                            {
                                dispName = dispName + " " + newName;
                            }
                        }

                        if (dispName != null)
                        {
                            map.put("displayName", dispName);
                        }
                    }
                }

                metaData = new MetaDataImpl(map);
            }
            else
            {
                metaData = new MetaDataImpl();
            }

            groupImpl.setMetaData(metaData);
            aGroup = groupImpl;
        }
        catch (Throwable t)
        {
            throw new Exception(t);
        }

        return aGroup;
    }

    // Returns the display text with the realm prefix and one separator character cut off, but only
    // when the realm is known, occurs in the text and registryType matches; otherwise the text is
    // returned unchanged.
    private String removeRealm(String original)
    {
        String dname = original;
        if (realm != null && realm.length() > 0 && dname.contains(realm))
        {
            // LocalOSUserRegistry patch
            if ("LocalOSUserRegistry".equals(registryType) && realm.length() + 1 < dname.length())
            {
                dname = (dname.substring((realm.length() + 1)));
            }
        }
        return dname;
    }

    @Override
    public Entity findByUniqueID(String uniqueID, Collection<String> includeAttributes,
            HttpServletRequest request) throws CannotLoadUserException {
        // Both entry points delegate to the single-ID findByID, so prefix handling, the
        // user-then-group fallback and swallowing of errors all apply here.
        return this.findByID(uniqueID, includeAttributes, request);
    }

    @Override
    public Entity findByUniqueName(String uniqueName,
            Collection<String> includeAttributes, HttpServletRequest request)
            throws CannotLoadUserException {
        // The unique name is passed on as if it were an ID, so it gets the same '+' decoding and
        // the same "user"/"group" prefix parsing as an ID would.
        return this.findByID(uniqueName, includeAttributes, request);
    }
}
