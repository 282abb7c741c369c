package com.ibm.mm.was.user.service;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.ObjectID;
import com.ibm.mashups.fragment.FragmentNode;
import com.ibm.mashups.model.FragmentModel;
import com.ibm.mashups.model.NavigationModel;
import com.ibm.mashups.model.provider.NavigationModelProvider;
import com.ibm.mashups.navigation.NavigationNode;
import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.persistence.DummyServletRequest;
import com.ibm.mm.framework.rest.next.user.exception.InvalidUserException;
import com.ibm.mm.framework.services.IConfigService;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;
import com.ibm.mm.server.model.user.persist.UserCache;
import com.ibm.mm.server.model.user.persist.UserEntityCache;
import com.ibm.mm.server.model.user.persist.UserModelPersistenceHandler;
import com.ibm.mm.was.user.service.handler.WASUserHandler;
import com.ibm.websphere.security.WSSecurityHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * UserServiceImpl implements UserModelPersistenceHandler delegating the methods to WASUserHandler
 */
public class UserServiceImpl implements UserModelPersistenceHandler {

    private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, " +
            ", (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Example Corp.";

    /** Logger to use.	 */
	private final LogMgr logger = Log.get (UserServiceImpl.class);
    private static final String LOG_CLASS = UserServiceImpl.class.getName ();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger (LOG_CLASS);

    /**
     * WAS security attribute constants/strings
     */
    public static final String CN = "cn";
    public static final String UID = "uid";
    public static final String DISPLAY_NAME = "displayName";
    public static final String SN = "sn";
    public static final String MAIL = "mail";
    public static final String PRINCIPAL_NAME = "principalName";

    private static final String WILDCARD = "*";

    /**
     *  Internal user name for special group
     */
    public static final String ALL_AUTH = "all authenticated portal users";

    /**
     *  Display name for special group
     */
    private static final String ALL_AUTH_DISPLAY_NAME = "All Authenticated Users";

    /**
     *  Internal anonymous user name
     */
    public static final String ANONYMOUS_USER_NAME = "anonymous portal user";

    /**
     *  Display name for the anonymous user
     */
    public static final String ANONYMOUS_DISPLAY_NAME = "All Anonymous Users";

    /**
     *  Additional anonymous user name used by WebDAV lookups
     */
    public static final String ANONYMOUS_USER_NAME_WEBDAV =
                        "anonymous portal user webdav";

    /**
     *  User defined for internal system calls
     */
    public static final String SYSTEM_USER_NAME = "mashups.system.user";

    /**
     *  Display name for the system user
     */
    public static final String SYSTEM_DISPLAY_NAME = "Mashups System User";

    /**
     * Predefined internal group for all authenticated users
     */
    private final Group allAuthGroup;

    /**
     * Groups which are allowed to configure, retrieved lazily
     */
    private Set allowConfigureGroups;

    /**
     * Predefined internal anonymous user; null when anonymous mode is disabled
     */
    private final User anonUser;

    /**
     * Predefined internal anonymous user returned for ANONYMOUS_USER_NAME_WEBDAV lookups
     */
    private final User webdavAnonUser;

    /**
     * Whether user metadata is augmented from the navigation model's root fragment
     */
    private final boolean USE_LOOKASIDE;

    // Lazily resolved navigation model provider
    private NavigationModelProvider iNavigationModelProvider;

    // default comparator
    private Comparator<? super Entity> ENTITY_COMPARATOR = new EntityComparator ();

    /**
     * Timestamp of when the service was started
     */
    public static final Date startupTime = new Date(System
            .currentTimeMillis());

    /**
     * Attributes used as display names for users and groups
     */
    private String[] DISPLAY_NAME_MAPPING_USER;
    private String[] DISPLAY_NAME_MAPPING_GROUP;

    private String[] DEFAULT_USER_ATTRIBUTES;
    private String[] DEFAULT_GROUP_ATTRIBUTES;
    
    private String[] USER_PROFILE;
    private String[] GROUP_PROFILE;

    private final int maxResultsSearch;
    private final int maxResultsTime;
    private final int maxResultsCount;

    private final boolean anonEnabled;

    private final boolean stripWildcards;

    private final User systemUser;

    public UserServiceImpl() {

        final boolean trace = LOGGER.isLoggable (LOG_LEVEL);
        if (trace) {
            LOGGER.entering (LOG_CLASS, "UserServiceImpl ()", new Object[0]);
        }

        IConfigService cfgSvc  =
            Platform.getInstance().getConfigService();

        // Lookaside is on unless configured off.
        USE_LOOKASIDE = cfgSvc.getBoolean ("com.ibm.mashups.user.useLookAside", true);

        //
        // Construct internal special group for ALL_AUTH
        //
        GroupImpl group =
            new GroupImpl(ALL_AUTH, ALL_AUTH, startupTime, startupTime);
        HashMap map = new HashMap();
        map.put(CN, ALL_AUTH);
        map.put(DISPLAY_NAME, ALL_AUTH_DISPLAY_NAME);
        group.setMetaData(new MetaDataImpl(map));
        // All three built-in entities use order -1 and startupTime for both timestamps.
        group.setOrder(-1);
        allAuthGroup = group;

        anonEnabled = cfgSvc.getBoolean ("com.ibm.mashups.anonymous.mode", false);
        //
        // Construct internal special anonymous user
        //
        UserImpl animpl = new UserImpl(ANONYMOUS_USER_NAME,
                                       ANONYMOUS_USER_NAME,
                                       ANONYMOUS_USER_NAME,
                                       "",
                                       ANONYMOUS_USER_NAME,
                                       "",
                                       startupTime,
                                       startupTime);
        map = new HashMap();
        map.put(DISPLAY_NAME, ANONYMOUS_DISPLAY_NAME);
        animpl.setMetaData(new MetaDataImpl(map));
        animpl.setOrder(-1);
        webdavAnonUser = animpl;

        // webdavAnonUser is always built, and anonUser is the same instance only in anonymous
        // mode. With the mode off, lookups by ANONYMOUS_USER_NAME return null, while the WebDAV
        // name in findByID still yields the user.
        if (anonEnabled) {
            anonUser = webdavAnonUser;
        } else {
            anonUser = null;
        }

        //
        // Construct internal special system user
        //
        UserImpl sysimpl = new UserImpl(SYSTEM_USER_NAME,
                                        SYSTEM_USER_NAME,
                                        SYSTEM_USER_NAME,
                                        "",
                                        SYSTEM_USER_NAME,
                                        "",
                                        startupTime,
                                        startupTime);
        map = new HashMap();
        map.put(DISPLAY_NAME, SYSTEM_DISPLAY_NAME);
        sysimpl.setMetaData(new MetaDataImpl(map));
        sysimpl.setOrder(-1);
        systemUser = sysimpl;

        if (DISPLAY_NAME_MAPPING_USER == null) {
            final String map_user = cfgSvc.getString ("com.ibm.mashups.user.displayName");
            if (map_user != null && map_user.length () > 0) {
                DISPLAY_NAME_MAPPING_USER = map_user.split (";");
            }
        }
        if (DISPLAY_NAME_MAPPING_GROUP == null) {
            final String map_grp =
                cfgSvc.getString (
                    "com.ibm.mashups.group.displayName");
            if (map_grp != null && map_grp.length () > 0) {
                DISPLAY_NAME_MAPPING_GROUP = map_grp.split (";");
            }
        }
        if (DEFAULT_USER_ATTRIBUTES == null) {
          final String dUserAttr =
              cfgSvc.getString (
                  "com.ibm.mashups.user.search.attributes");
          if (dUserAttr != null && dUserAttr.length () > 0) {
              DEFAULT_USER_ATTRIBUTES = dUserAttr.split (";");
          }
        }
        if (DEFAULT_GROUP_ATTRIBUTES == null) {
          final String dGroupAttr =
              cfgSvc.getString (
                  "com.ibm.mashups.group.search.attributes");
          if (dGroupAttr != null && dGroupAttr.length () > 0) {
              DEFAULT_GROUP_ATTRIBUTES = dGroupAttr.split (";");
          }
        }
        if (USER_PROFILE == null) {
            final String userProfile =
                cfgSvc.getString (
                 "com.ibm.mashups.user.userProfile");
            if (userProfile != null && userProfile.length () > 0) {
                USER_PROFILE = userProfile.split (";");
            } else {
                USER_PROFILE = new String[0];
            }
        }
        if (GROUP_PROFILE == null) {
            final String groupProfile =
                cfgSvc.getString (
                 "com.ibm.mashups.user.groupProfile");
            if (groupProfile != null && groupProfile.length () > 0) {
                GROUP_PROFILE = groupProfile.split (";");
            } else {
                GROUP_PROFILE = new String[0];
            }
        }

        // The display name mappings are always set to these attributes
        DISPLAY_NAME_MAPPING_USER = new String[] {PRINCIPAL_NAME};
        DISPLAY_NAME_MAPPING_GROUP = new String[] {CN};
        if (DEFAULT_USER_ATTRIBUTES == null) {
          DEFAULT_USER_ATTRIBUTES = new String[] {UID, CN};
        }
        if (DEFAULT_GROUP_ATTRIBUTES == null) {
          DEFAULT_GROUP_ATTRIBUTES = new String[] {CN};
        }

        // Defaults are 500 for the count and search limits and 5000 for the time limit.
        maxResultsCount =
            cfgSvc.getInteger ("com.ibm.mashups.user.MAX_COUNT", 500);
        maxResultsSearch =
            cfgSvc.getInteger ("com.ibm.mashups.user.MAX_SEARCH", 500);
        maxResultsTime =
            cfgSvc.getInteger ("com.ibm.mashups.user.MAX_TIME", 5000);

        // Off by default. When on, '*' is removed before the handler query, while likeMisMatch
        // still reflects it.
        stripWildcards = cfgSvc.getBoolean ("com.ibm.mashups.user.stripWildcards", false);

        if (trace) {
            LOGGER.exiting (LOG_CLASS, "UserServiceImpl ()");
        }
    }

    /**
     * Returns the set of groups which we are allowed to configure.
     * Normally, all the configurable groups are specified in the
     * com.ibm.mashups.widget.attributes.configure.groups
     * config service parameter. The special group "all authenticated portal users" can also be
     * specified here, although we cannot issue a group lookup for it.
     */
    protected Set retrieveAllowConfigureGroups () {

        final IConfigService cfg = Platform.getInstance ().getConfigService ();
        final String groupDisplayAttribute =
            cfg.getString ("com.ibm.mashups.group.displayName");

        final String groups[] =
            cfg.getStrings ("com.ibm.mashups.widget.attributes.configure.groups");
        final Set resultSet = new HashSet ();
        if (groups != null) {
            for (final String name : groups) {
                final String trimmedName = name.trim();
                // The all-authenticated group cannot be used in queries against the service.
                // Check to see if that is the one being added.
                // If so, add in the ALL_AUTH group without doing a lookup.
                if (allAuthGroup != null && trimmedName != null
                    && trimmedName.equals(allAuthGroup.getMetaData()
                        .getValue(groupDisplayAttribute))) {
                    // allAuthGroup's metadata holds only cn and displayName. This shortcut
                    // therefore fires only when the configured display attribute is one of those
                    // and the name equals its value. Other names are looked up normally.
                    resultSet.add(allAuthGroup);
                    continue;
                }
                // A failed lookup skips only this name, and the remaining configured groups are
                // still collected. The three-argument call searches transitively, limited to
                // maxResultsSearch.
                try {
                    resultSet
                        .addAll(findGroupsByAttribute(groupDisplayAttribute,
                                                      trimmedName,
                                                      null /* attributes */));
                }
                catch (CannotLoadUserException e1) {
                    // NOP
                }
            }
        }
        // Unmodifiable because this one set is cached and handed to every caller.
        return Collections.unmodifiableSet (resultSet);
    }

    private WASUserHandler getWASUserHandler() {
        return getWASUserHandler(false);
    }

    /**
     * The handler is fetched from the Activator on every call, kept in a local variable so that
     * concurrent calls cannot swap it, and given this instance each time. checkAnon selects the anonymous handler only when isAnonymousAccess
     * returns the string "true". A missing handler raises a RuntimeException, which the
     * CannotLoadUserException catch blocks of callers do not absorb.
     */
    private WASUserHandler getWASUserHandler(boolean checkAnon) {
        final WASUserHandler wasUserHandler;
        if (checkAnon && "true".equals(Platform.getInstance().isAnonymousAccess(null))) {
            wasUserHandler = Activator.getDefault().getWASUserAnonymousHandler();
        } else {
            wasUserHandler = Activator.getDefault().getWASUserHandler();
        }
        if (wasUserHandler == null) {
        	throw new RuntimeException("Cannot load a WASUserHandler");
        }
        wasUserHandler.setUserServiceImpl(this);
        return wasUserHandler;
    }

    public Set<? extends Entity> findByID (final Collection<String> attributes,
                                           final Collection<String> iDs) {
        return findByID (attributes, iDs, null);
    }

    private Set<? extends Entity> findByID (final Collection<String> attributes,
                                            final Collection<String> iDs,
                                            final HttpServletRequest req) {

        Set<? extends Entity> entities = null;
        try {
            // Failures are swallowed and a null result is replaced, so callers always get a set,
            // which is empty on failure.
            entities = getWASUserHandler().findByID (iDs, attributes, req);
        } catch (CannotLoadUserException e) {
        	// NOP
        }

        if (entities == null)
            entities = new HashSet<Entity> ();

        return entities;
    }

    /**
     * Looks up an entity by its unique ID, handling the built-in special entities first.
     *
     * @param identifier
     * @param atts
     * @param req
     * @return
     */
    private Entity findByUniqueID (final String identifier,
                                   final Collection<String> atts,
                                   final HttpServletRequest req) {

        // Check for special groups that are not in the system
        // and thus will NOT be found if queried for
        if (ALL_AUTH.equals (identifier)) {
            return allAuthGroup;
        }
        // Returns null when anonymous mode is off. The handler is never queried for this name.
        if (ANONYMOUS_USER_NAME.equals (identifier)) {
            return anonUser;
        }
        if (SYSTEM_USER_NAME.equals (identifier)) {
            return systemUser;
        }

        Entity entity = null;
        try {
            entity = getWASUserHandler().findByUniqueID (identifier, atts, req);
        } catch (CannotLoadUserException e) {
        	// NOP
        }

        return entity;
    }

    /**
     * Looks up an entity by its unique name, handling the built-in special entities first.
     *
     * @param identifier
     * @param atts
     * @param req
     * @return
     */
    private Entity findByUniqueName(final String identifier,
                                    final Collection<String> atts,
                                    final HttpServletRequest req) {

        // Check for special groups that are not in the system
        // and thus will NOT be found if queried for
        if (ALL_AUTH.equals (identifier)) {
            return allAuthGroup;
        }
        if (ANONYMOUS_USER_NAME.equals (identifier)) {
            return anonUser;
        }
        if (SYSTEM_USER_NAME.equals (identifier)) {
            return systemUser;
        }

        Entity entity = null;
        try {
            entity = getWASUserHandler().findByUniqueName (identifier, atts, req);
        } catch (CannotLoadUserException e) {
        	// NOP
        }

        return entity;
    }

    public Group findGroupByUniqueID (final String identifier,
                                      final Collection<String> atts) {
        return findGroupByUniqueID(identifier, atts, null);
    }

    public Group findGroupByUniqueID (final String identifier,
                                      final Collection<String> atts,
                                      final HttpServletRequest req) {

        // Check for special groups that are not in the system
        // and thus will NOT be found if queried for
        if (ALL_AUTH.equals (identifier)) {
        	return allAuthGroup;
        }

        Group group = null;
        try {
            group = getWASUserHandler().findGroupByUniqueID(identifier, atts, req);
        } catch (CannotLoadUserException e) {
        	// NOP
        }

        return group; // else null
    }

    public Group findGroupByUniqueName (final String name,
                                        final Collection<String> atts) {
        return findGroupByUniqueName(name, atts, null);
    }

    private Group findGroupByUniqueName (final String name,
                                         final Collection<String> atts,
                                         final HttpServletRequest req) {

        // Check for special groups that are not in the system
        // and thus will NOT be found if queried for
        if (ALL_AUTH.equals (name)) {
        	return allAuthGroup;
        }

        Group group = null;
        try {
            group = getWASUserHandler().findGroupByUniqueName(name, atts, req);
        } catch (CannotLoadUserException e) {
        	// NOP
        }

        return group;
    }

    public Group findGroupByDisplayName (final String name)
        throws CannotLoadUserException {
        return findGroupByDisplayName(name, null);
    }

    private Group findGroupByDisplayName (final String name,
                                          final HttpServletRequest req)
        throws CannotLoadUserException {

        // Check for special groups that are not in the system
        // and thus will NOT be found if queried for
        if (ALL_AUTH_DISPLAY_NAME.equals (name)) {
            // ALL_AUTH is matched here by its display name, not its internal name.
            return allAuthGroup;
        }
        Group group = null;
        // Searches cn with a limit of one and without transitivity. If several groups match, the
        // first in comparator order wins. Unlike the unique-name lookups, failures propagate.
        final Set<Group> groups =
            findGroupsByAttribute (CN, name, 1,
                                   null,
                                   false);
        if (groups != null && groups.size () > 0) {
            group = groups.iterator().next();
        }

        return group;
    }

    public Set<Group> findGroupsByAttribute (final String attName,
                                             final String attValue,
                                             final long limit,
                                             final Collection<String> atts)
    throws CannotLoadUserException {
        return findGroupsByAttribute(attName, attValue, limit, atts, true);
    }

    public Set<Group> findGroupsByAttribute (final String attName,
                                             final String attValue,
                                             final long limit,
                                             final Collection<String> atts,
                                             final boolean isTrans)
        throws  CannotLoadUserException {
        return findGroupsByAttribute(attName, attValue, limit, atts, isTrans, null);
    }

    private Set<Group> findGroupsByAttribute (final String attName,
                                              final String attValue,
                                              final long limit,
                                              final Collection<String> atts,
                                              final boolean isTrans,
                                              final HttpServletRequest req)
        throws  CannotLoadUserException {

        // likeMisMatch is true only when the value contains '*' and the attribute is "cn", in any
        // case. It is computed from the original value, so it still reflects the wildcard after
        // stripWildcards has removed it. attValue must not be null.
        boolean likeMisMatch = attValue.indexOf ('*') >= 0;
        if (likeMisMatch) {
        	likeMisMatch = "cn".equalsIgnoreCase( attName );
        }

        String newValue = attValue;
        if ( stripWildcards )
        	newValue = removeWildcards( attValue);

        final Set<Group> groups = getWASUserHandler().findGroupsByAttribute(
                    attName, newValue, limit, atts, isTrans, req, likeMisMatch);
        // Need to sort based upon the default comparator
        final Set<Group> sorted = new TreeSet<Group> (getEntityComparator ());
        // Results are re-sorted with the current entity comparator. Entities that it reports as
        // equal collapse into one.
        sorted.addAll (groups);

        return sorted;
    }

    private String removeWildcards (String attValue) {
        String temp = attValue;

        int wildcardPos = temp.indexOf('*');
        // Strips '*' so the handler never receives it. A value of exactly "*" or "**" becomes "".
        // Otherwise each pass drops one leading and one trailing '*' and then the first inner one.
        // For example "*ab*c*" gives "ab*c" and then "abc", "a**b" gives "ab", and "***" gives "".
        // A value with no '*', including "", is returned unchanged. The charAt(0) below cannot
        // fail, because the loop runs only while temp still contains a '*'.
        while (wildcardPos >= 0) {

            // check for only "*" or "**", which we don't allow "*" to be passed
            // to the UserServiceWorker (from the GUI), so strip that special work out
            if ('*' == temp.charAt(0) && (("*".equals(temp)) ||
                   ("**".equals(temp)))) {
                temp = "";
                wildcardPos = -1;
            }

            // Strip off any trailing or leading stuff
            else {
                if (temp.startsWith ("*")) {
                    temp = temp.substring(1);
                }

                if (temp.endsWith ("*")) {
                    temp = temp.substring (0, temp.length() - 1);
                }

                wildcardPos = temp.indexOf('*');

                // If there is a remaining "*", that means the user
                // typed it into the attribute fields, remove it

                if (wildcardPos >= 0) {
                    // Removes just the first inner '*'. The loop then starts again, so a value
                    // that still starts or ends with '*' is trimmed again on the next pass.
                    temp = temp.substring (0, wildcardPos) +
                    temp.substring (wildcardPos + 1);

                    // Reset the pattern
                    wildcardPos = temp.indexOf('*');

                }
            }
        }

        return temp;
    }

    @Override
    public Set<Group> findMembership (final String userIdentifier,
            final boolean isTrans, // handles groups of groups
            final Collection<String> atts)
        throws CannotLoadUserException {
        return findMembership(userIdentifier, isTrans, atts, null);
    }

    private Set<Group> findMembership (final String userIdentifier,
            final boolean isTrans, // handles groups of groups
            final Collection<String> atts,
            final HttpServletRequest req)
        throws CannotLoadUserException {

        if (logger.isTraceEntryExitEnabled ()) {
            logger.traceEntry("findMembership", new Object[] { userIdentifier,
                        isTrans, atts });
        }

        final Set<Group> set =
            findMembership (userIdentifier, isTrans, atts, false, req);

        if (logger.isTraceEntryExitEnabled ()) {
            logger.traceExit ("findMembership", set);
        }
        return set;
    }

    private Set<Group> findMembership(final String principalName,
                                      final boolean isTrans,
                                      final Collection<String> atts,
                                      final boolean withoutCache,
                                      final HttpServletRequest req)
            throws CannotLoadUserException {
        Set<Group> groups = null;
        // The built-in anonymous and system users have no groups. A fresh, mutable, empty set is
        // returned, without even allAuthGroup.
        if (ANONYMOUS_USER_NAME.equals (principalName)
        		|| SYSTEM_USER_NAME.equals (principalName)) {
            return new HashSet<Group>(); // anonymous user does not have any groups or system user
        }
        // A cached membership set is returned as stored. Only a freshly resolved set is made here
        // to contain allAuthGroup.
        if (!withoutCache) {
            UserEntityCache ue =
                UserCache.getInstance ().getUserByUniqueID (principalName);
            if (ue != null)
                groups = ue.getMembership ();
        }
        if (groups == null) {
            Set<Group> gset =
                getWASUserHandler().findMembership(principalName, isTrans, atts, req);
            // Need to sort based upon the default comparator and add the special group ALL_AUTH
            final Set<Group> sorted = new TreeSet<Group> (getEntityComparator ());
            // Every user resolved through the handler is placed in the all-authenticated group.
            // allAuthGroup is added first, so under the TreeSet's comparator a handler group
            // comparing equal to it is dropped in its favour.
            sorted.add(allAuthGroup);
            sorted.addAll (gset);
            groups = sorted;
      }
      return groups;
    }

    public User findUserByUniqueID (final String identifier,
                                    final Collection<String> atts)
        throws CannotLoadUserException {
        return findUserByUniqueID(identifier, atts, null);
    }

    public User findUserByUniqueID (final String identifier,
                                    final Collection<String> atts,
                                    final HttpServletRequest req)
        throws CannotLoadUserException {

        // Handle special internal built-in special users
        // However, the service should not query for this
        if (ANONYMOUS_USER_NAME.equals (identifier)) {
            return anonUser;
        }

        if (SYSTEM_USER_NAME.equals (identifier)) {
            return systemUser;
        }
        // This cache lookup is keyed by identifier. Unlike findUserByUniqueName, a user fetched
        // here on a miss is neither admin-checked nor cached.
        User user = null;
        // go to cache first
        UserEntityCache ue =
            UserCache.getInstance().getUserByUniqueID(identifier);
        if (ue != null)
            user = ue.getUser();

        if (user == null) {
            user = getWASUserHandler().findUserByUniqueID(identifier, atts, req);
        }

        return user; // else null
    }

    public User findUserByUniqueName (final String name,
                                      final Collection<String> atts)
    throws CannotLoadUserException {
        return findUserByUniqueName(name, atts, null);
    }

    public User findUserByUniqueName (final String name,
                                      final Collection<String> atts,
                                      final HttpServletRequest req)
        throws CannotLoadUserException {

        // Handle special internal built-in special users
        // However, the service should not query for this
        if (ANONYMOUS_USER_NAME.equals (name)) {
            return anonUser;
        }

        if (SYSTEM_USER_NAME.equals (name)) {
            return systemUser;
        }

        User user = null;
        // go to the user cache first
        UserEntityCache ue =
            UserCache.getInstance().getUserByUniqueName(name);
        if (ue != null)
            user = ue.getUser();

        if (user == null) {
            // not cached: look up the user and its membership, then cache both
            user = getWASUserHandler().findUserByUniqueName(name, atts, req);
            if (user != null) {
                final String uid = user.getObjectID().getIdentifier();
                // Membership is resolved transitively with the cache bypassed. The admin check and
                // the cached entry therefore use groups from the handler, not from an older cache
                // entry.
                final Set<Group> groups =
                    findMembership (uid, true, null, true, req);
                user = checkAdminUser (user, groups, req);
                // Caches under both the identifier and the unique name. The cached user may be the
                // admin wrapper, so later cache hits through either lookup keep admin status.
                // clearCache removes both keys.
                UserCache.getInstance().put(uid, name,
                                            new UserEntityCache(user, groups));
            }
        }

        return user; // else null
    }

    /**
     * Checks whether the user is an administrator and wraps it in an AdminUserImpl
     * when appropriate.
     *
     * @param user
     * @param groups
     * @param req
     */
    private User checkAdminUser(final User user,final Set<Group> groups,
            final HttpServletRequest req)
    {
        // With server security on, admin status comes from the configured admin group or role.
        // With it off, it comes only from one configured login name. If the relevant setting is
        // missing or empty, the user is returned unwrapped.
        if (WSSecurityHelper.isServerSecurityEnabled ()) {
            IConfigService cfg = Platform.getInstance().getConfigService();
            String adminGroup = cfg.getString ("com.ibm.mashups.adminGroupName");
            if (adminGroup != null && !adminGroup.equals("")) {

                // Check for admin groups
                // the admin group may be set to the J2EE Admin role
                if ("{com.ibm.mashups.J2EERole.Admin}".equals(adminGroup)) {
                    // With the J2EE role marker, admin status depends only on the request's
                    // "Admin" role, and no group is compared. A call without a request never
                    // yields an admin.
                    if ((req != null) && (req.isUserInRole("Admin"))) {
                        return  new AdminUserImpl(user);
                    }else {
                        return user;
                    }
                }

                String [] groupList = cfg.getStrings("com.ibm.mashups.adminGroupName");
                // When the admin setting yields several values, they are joined with commas and
                // the whole string is compared. For values "a" and "b", adminGroup becomes "a,b",
                // which matches only a group whose cn is exactly "a,b". With a single value, the
                // getString result is kept.
                if (groupList != null && groupList.length > 1) {
                    adminGroup = groupList[0];
                    for (int i = 1; i < groupList.length; i++) {
                        adminGroup += "," + groupList[i];
                    }
                }

                if (logger.isTraceDebugEnabled()) {
                    logger.traceDebug ("checkAdminUser()", "Secure admin group specified: "
                        + adminGroup);
                }

                // groups must be non-null on this path. Each group's cn is compared exactly and
                // case-sensitively, and the first match wraps the user.
                for (final Iterator<Group> it = groups.iterator(); it.hasNext();) {
                    Group g = it.next();
                    String groupCN = g.getMetaData().getValue(CN); //look for the group name in CN
                    if (logger.isTraceDebugEnabled()) {
                        logger.traceDebug("checkAdminUser()",
                            "Found group with cn: " + groupCN);
                    }
                    if (groupCN != null && groupCN.equals(adminGroup)) {
                        return new AdminUserImpl(user);  // found, wrap as admin
                    }
                }
            }
        }
        else{
            IConfigService cfg = Platform.getInstance().getConfigService();
            final String adminUser = cfg.getString("noSecurityAdminInternalUserOnly");
            if (adminUser != null && !adminUser.equals("")) {
                if (logger.isTraceDebugEnabled()) {
                    logger.traceDebug ("checkAdminUser()", "Non-secure admin user specified: "
                        + adminUser);
                    logger.traceDebug ("checkAdminUser()", "User login name: "
                        + user.getLoginName());
                }
                // Login names must match exactly, including case.
                if (adminUser.equals(user.getLoginName())){
                    return new AdminUserImpl(user);
                } else {
                    return user;
                }
            }
        }

        return user;
    }

    public Set<User> findUsersByAttribute (final String name,
                                           final String value,
                                           final long limit,
                                           final Collection<String> atts)
        throws CannotLoadUserException {
        return findUsersByAttribute(name, value, limit, atts, null);
    }

    public Set<User> findUsersByAttribute (final String name,
                                           final String value,
                                           final long limit,
                                           final Collection<String> atts,
                                           final HttpServletRequest req)
        throws  CannotLoadUserException {

        // Same rule as for groups, but keyed to the "uid" attribute. value must not be null.
        boolean likeMisMatch = value.indexOf ('*') >= 0;
        if (likeMisMatch) {
        	likeMisMatch = "uid".equalsIgnoreCase( name );
        }

        String newValue = value;
        if ( stripWildcards )
        	newValue = removeWildcards( value);

        final Set<User> users = getWASUserHandler().findUsersByAttribute(name, newValue, limit,
                                                        atts, req, likeMisMatch);
        final Set<User> sorted = new TreeSet<User> (getEntityComparator ());
        // resolve each user's membership to detect admin users
        for (final User user : users) {
            // Every returned user costs a transitive, uncached membership lookup so that admin
            // users come back wrapped. A search that reaches its limit makes that many extra
            // handler calls.
            final String userLoginName =
                user.getObjectID().getIdentifier();
            final Set<Group> groups =
                findMembership (userLoginName, true, null, true, req);
            sorted.add (checkAdminUser (user,groups, req));
        }

        return sorted;
    }

    public User getCurrentUser(HttpServletRequest req) throws CannotLoadUserException {

        // Catch all exceptions raised while reading the request-scoped user
        User mu = null;
        if (req != null) {
            try {
                // The request attribute serves as a per-request cache of the current user. Any
                // failure while reading or casting it, such as an attribute of another type, is
                // treated as absent, and the user is looked up again.
                mu = (User) req.getAttribute ("mashupsUser");
            } catch (Throwable t) {
                mu = null;
            }
        }

        if (mu == null) {
            // Passing true lets the anonymous handler serve the call when the platform reports
            // anonymous access.
            mu = getWASUserHandler(true).getCurrentUser(req);
        }

        // A null user is reported as an invalid user, so getCurrentUser never returns null.
        if (mu == null) {
            throw new InvalidUserException("");
        }

        if (req != null
            && USE_LOOKASIDE
            && mu != null
            && UserImpl.class.isInstance (mu)) {
            final UserImpl impl = (UserImpl) mu;
            // isLookedAside is set only once root fragment metadata has been found. Until then
            // every call repeats the lookaside and copies the metadata again.
            if (! impl.isLookedAside ()) {
                final MetaData md = mu.getMetaData ();
                if (md != null) {
                    final Map map = new HashMap ();
                    for (final String key : (Collection<String>) (Collection) md.getNames ()) {
                        map.put (key, md.getValue (key));
                    }

                    // addLookasideAttributes builds a DummyServletRequest for its own navigation
                    // lookup. Skipping lookaside for such a request stops a getCurrentUser call
                    // made with it from starting another lookaside. The metadata is still replaced
                    // with a copy in that case, but without the defaults.
                    if (! DummyServletRequest.class.isInstance (req)) {
                        addLookasideAttributes (impl, map);
                    }

                    impl.setMetaData (new MetaDataImpl (map));
                }
            }
        }

        if (req != null) {
            // Stores the user, enriched if lookaside ran, so later calls with the same request
            // skip the handler.
            req.setAttribute ("mashupsUser", mu);
        }

        return mu;
    }

    private void addLookasideAttributes (UserImpl impl, Map<String, String> map) throws CannotLoadUserException {
        if (USE_LOOKASIDE && impl != null && map != null) {
            // The dummy request carries this user as "mashupsUser", so the navigation model is
            // resolved in this user's context.
            final HttpServletRequest dreq = new DummyServletRequest(impl.getLoginName ());
            dreq.setAttribute("mashupsUser", impl);

            //get navigation model
            if (iNavigationModelProvider == null) {
                // Resolved on first use and kept. It is not synchronized, so concurrent first
                // calls may each resolve it, which only repeats the lookup.
                iNavigationModelProvider =
                    (com.ibm.mashups.model.provider.NavigationModelProvider)
                        com.ibm.mm.framework.model.Activator.getModelProvider (
                            "com.ibm.mashups.model.navigation");
             }

            // This call is outside the try block, so its failures propagate unwrapped. Only
            // failures after it become CannotLoadUserException.
            final NavigationModel model =
                iNavigationModelProvider.getNavigationModel (dreq);
            try {
                if (model != null) {
                    final NavigationNode root =
                        (NavigationNode) model.getRoot ();
                    if (root != null) {
                        // Copy the user attributes from the root fragment's metadata
                        final FragmentModel fm =
                            model.getFragmentModel (root.getObjectID ());
                        if (fm != null) {
                            final FragmentNode fnode = (FragmentNode) fm.getRoot ();
                            if (fnode != null) {
                                final MetaData md = fnode.getMetaData ();
                                if (md != null) {
                                    // Set before any key is copied. The user counts as looked
                                    // aside once root fragment metadata exists, even if no key
                                    // matches.
                                    impl.setLookedAside (true);
                                    for (final String key : (Collection<String>) (Collection) md.getNames ()) {
                                        // only user-scoped preferences are copied
                                        if (key.startsWith (
                                            "com.ibm.mashups.user"))
                                        {
                                            // Only keys starting with "com.ibm.mashups.user" are
                                            // copied, and they overwrite the same keys taken from
                                            // the user's own metadata.
                                            map.put (key, md.getValue (key));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                throw new CannotLoadUserException (t);
            }
        }

        // Defaults fill only keys still missing after the copy, so values from the user or the
        // root fragment win. They are applied even when impl is null, as long as map is not.
        if (USE_LOOKASIDE && map != null) {
            if (map.get ("com.ibm.mashups.user.AUTO_WIRE_ENABLED_NOTIFICATIONS") == null) {
                map.put ("com.ibm.mashups.user.AUTO_WIRE_ENABLED_NOTIFICATIONS", "false");
            }
            if (map.get ("com.ibm.mashups.user.AUTO_WIRE_DISABLED_NOTIFICATIONS") == null) {
                map.put ("com.ibm.mashups.user.AUTO_WIRE_DISABLED_NOTIFICATIONS", "true");
            }
            if (map.get ("com.ibm.mashups.user.DEFAULT_SPACE") == null) {
                map.put ("com.ibm.mashups.user.DEFAULT_SPACE", "-1");
            }
            if (map.get ("com.ibm.mashups.user.MODEL_SPACE_ID") == null) {
                map.put ("com.ibm.mashups.user.MODEL_SPACE_ID", "0");
            }
            if (map.get ("com.ibm.mashups.user.WHERE_TO_GO_WHEN_LOGIN") == null) {
                map.put ("com.ibm.mashups.user.WHERE_TO_GO_WHEN_LOGIN", "lastpage");
            }
        }
    }

    /**
     * Searches for groups matching the provided attribute.  Format for creating a query
     * string is a sequence of text values joined by the wildcard character "*".  The search
     * string consists of text values only.  Filter operators like "=" or "startswith" or
     * "substring" should NOT be part of the search string.  Attribute names are filtered by
     * service if unsupported.
     *
     * @param attName a string describing the name of the attribute
     * @param attValue a string the value of the attribute which is used to search with
     * 				wildcard characters
     * @param atts A collection of attributes supported by the API call which may return matches
     * @return A collection of groups which match
     * @throws CannotLoadUserException if any error occurs that prevents the search from being
     * 				performed
     */
    public Collection<Group> findGroupsByAttribute(final String attName,
                                                   final String attValue,
                                                   final Collection<String> atts)
            throws CannotLoadUserException {

        final boolean trace = logger.isTraceEntryExitEnabled ();
        if (trace) {
            logger.traceEntry("findGroupsByAttribute", new Object[] { attName,
                        attValue, atts });
        }
        // the maxResultsSearch is set based upon configuration attribute
        return findGroupsByAttribute(attName, attValue,
                                     maxResultsSearch, atts);
    }

    /**
     * Searches for users matching the provided attribute.  Format for creating a query
     * string is a sequence of text values joined by the wildcard character "*".  The search
     * string consists of text values only.  Filter operators like "=" or "startswith" or
     * "substring" should NOT be part of the search string.  Attribute names are filtered by
     * service if unsupported.
     *
     * @param attName a string describing the name of the attribute
     * @param attValue a string the value of the attribute which is used to search with
     * 				wildcard characters
     * @param atts A collection of attributes supported by the API call which may return matches
     * @return A collection of users which match
     * @throws CannotLoadUserException if any error occurs that prevents the search from being
     * 				performed
     */
    public Collection<User> findUsersByAttribute (String attName,
                                                  String attValue,
                                                  Collection<String> atts)
        throws CannotLoadUserException
    {
        final boolean trace = logger.isTraceEntryExitEnabled ();
        if (trace) {
            logger.traceEntry("findUsersByAttribute", new Object[] { attName,
                        attValue, atts });
        }
        // the maxResultsSearch is set based upon configuration attribute
        return findUsersByAttribute (attName, attValue, maxResultsSearch, atts);
    }

    /**
     * Finds the members of the given group.
     */
    public Collection<? extends Entity> findMembers(String identifier,
                                                    Collection<String> atts)
    throws CannotLoadUserException {
      // There is no built-in entity handling here. The identifier goes straight to the handler,
      // and failures propagate.
      return getWASUserHandler().findMembers (identifier, atts);
    }

    /**
     * If the user's name is associated with cached information, clear all cache associated
     * with this user.
     * @param user
     */
    public void clearCache (User user)
    {
        if (user != null) {
            // Removes both keys under which findUserByUniqueName caches a user.
            UserCache.getInstance().remove (user.getObjectID ().getIdentifier ());
            UserCache.getInstance().remove (user.getObjectID ().getUniqueName ());
        }
    }

    /**
     * Default comparator
     * @return
     */
    public Comparator<? super Entity> getEntityComparator () {
        return ENTITY_COMPARATOR;
    }

    /**
     * This is for setting the default comparator for sorting entity
     *
     * @param c A comparator that follows java.util.Comparator, all items are sorted based on
     * 			this implementation
     */
    public void setEntityComparator (Comparator<? super Entity> c) {
        // Applies only to sets built afterwards. Sets already returned keep their old ordering and
        // duplicate rule.
        ENTITY_COMPARATOR = c;
    }

    public String[] getDisplayNameMappingGroup() {
        return DISPLAY_NAME_MAPPING_GROUP;
    }

    public String[] getDisplayNameMappingUser() {
        return DISPLAY_NAME_MAPPING_USER;
    }

    public String[] getUserProfile(){
        return USER_PROFILE;
    }

    public String[] getGroupProfile(){
        return GROUP_PROFILE;
    }
    
    public int getMaxResultsSearch () {
        return this.maxResultsSearch;
    }

    public int getMaxResultsCount () {
        return this.maxResultsCount;
    }

    public int getMaxResultsTime () {
        return this.maxResultsTime;
    }

    public String[] getDefaultGroupAttributes () {
        return this.DEFAULT_GROUP_ATTRIBUTES;
    }

    public String[] getDefaultUserAttributes () {
        return this.DEFAULT_USER_ATTRIBUTES;
    }

    public Group getAllAuthenticatedGroup() {
        return allAuthGroup;
    }

    public User getAnonymousUser() {
        return this.anonUser;
    }

    public User getSystemUser() {
        return this.systemUser;
    }

    /**
     * Looks up an entity by its object ID, first by identifier and then by unique name.
     * Built-in special entities are returned directly.
     */
    public Entity findByID (final ObjectID objectid,
                            final Collection<String> attrs)
        throws CannotLoadUserException {

        //
        // Handle special internal built-in special groups
        // However, the service should not query for this
        //
        final String identifier = objectid.getIdentifier ();
        final String uniquename = objectid.getUniqueName ();
        // Both parts of the ObjectID are checked, so a built-in entity is recognised whichever
        // part carries its name.
        if (ALL_AUTH.equals (identifier) || ALL_AUTH.equals (uniquename)) {
        	return allAuthGroup;
        }

        if (ANONYMOUS_USER_NAME.equals (identifier) || ANONYMOUS_USER_NAME.equals (uniquename)) {
            return anonUser;
        }

        if (SYSTEM_USER_NAME.equals (identifier) || SYSTEM_USER_NAME.equals (uniquename)) {
            return systemUser;
        }

        // use webdavAnonUser instance for queries against the WebDAV anonymous user
        if (ANONYMOUS_USER_NAME_WEBDAV.equals (identifier) || ANONYMOUS_USER_NAME_WEBDAV.equals (uniquename)) {
            // Returned regardless of anonymous mode, unlike ANONYMOUS_USER_NAME lookups.
            return webdavAnonUser;
        }
        
        Entity entity = null;
        // The identifier is tried first. The unique name is used when the identifier is null or
        // finds nothing. Both lookups turn CannotLoadUserException into null.
        if (identifier != null) {
            entity = findByUniqueID(identifier, attrs, null);
        }
        if (entity == null) {
            entity = findByUniqueName(uniquename, attrs, null);
        }

        // Lookaside runs here for any UserImpl found, even though no request is involved.
        if (USE_LOOKASIDE && entity != null && entity instanceof UserImpl) {
            final UserImpl impl = (UserImpl) entity;
            if (! impl.isLookedAside ()) {
                final MetaData md = entity.getMetaData ();
                if (md != null) {
                    final Map map = new HashMap ();
                    for (final String key : (Collection<String>) (Collection) md.getNames ()) {
                        map.put (key, md.getValue (key));
                    }
                    // A failure here makes findByID throw CannotLoadUserException, even though the
                    // entity itself was found.
                    addLookasideAttributes (impl, map);
                    impl.setMetaData (new MetaDataImpl (map));
                }
            }
        }

        return entity;
    }

    /**
     * Returns the groups that are allowed to configure, retrieving them on first use.
     */
    public synchronized Set getAllowConfigureGroups () {
        final boolean trace = LOGGER.isLoggable (LOG_LEVEL);
        // Computed once and kept for the life of the service. Groups that failed to load on the
        // first call are never retried, and later configuration changes are not seen.
        if (allowConfigureGroups == null) {
            allowConfigureGroups = retrieveAllowConfigureGroups ();
        }
        if (trace) {
            LOGGER.entering (LOG_CLASS, "getAllowConfigureGroups ()", new Object[0]);
            LOGGER.exiting (LOG_CLASS, "getAllowConfigureGroups ()",
                            allowConfigureGroups);
        }
        return allowConfigureGroups;
    }
}
