package com.ibm.mm.was.user.service.handler;

import com.ibm.mashups.user.Entity;
import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;
import com.ibm.mm.framework.log.Log;
import com.ibm.mm.framework.log.LogMgr;
import com.ibm.mm.framework.rest.next.user.Attribute;
import com.ibm.mm.framework.rest.next.user.exception.InvalidUserException;
import com.ibm.mm.server.model.user.exception.CannotLoadUserException;
import com.ibm.mm.was.user.service.GroupImpl;
import com.ibm.mm.was.user.service.MetaDataImpl;
import com.ibm.mm.was.user.service.UserImpl;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.websphere.wim.SchemaConstants;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.exception.WIMException;
import com.ibm.websphere.wim.util.SDOHelper;
import com.ibm.websphere.wim.util.SDOUtils;
import com.ibm.ws.security.core.ContextManager;
import com.ibm.ws.security.core.ContextManagerFactory;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

/**
 * This class is for the Standard WebSphere environment and uses WIM to
 * retrieve all the information. The WIM calls are run in the system
 * security context.
 */
public class StandardSecureWIMHandler extends AbstractUnsecureWASUserHandler
		implements WASUserHandler, SchemaConstants {
	private static final String COPYRIGHT = "Licensed Materials - Property of Acme Vendor, "
			+ ", "
			+ "(C) 5724-U69 Copyright Acme Vendor 2008, 2010 "
			+ "- All Rights reserved. US Government Users Restricted Rights - Use, "
			+ "duplication or disclosure restricted by GSA ADP Schedule Contract "
			+ "with Acme Vendor";
	
	private final LogMgr logger = Log.get(StandardSecureWIMHandler.class);
	
	protected final Service service;
	
	/**
	 * Expression prefix that limits a WIM search to Group entities. Attribute terms are appended
	 * after it with AND.
	 */
	protected static final String GROUP_SEARCH_STRING = "@xsi:type='Group'";
	
	/**
	 * Expression prefix that limits a WIM search to PersonAccount entities. Attribute terms are
	 * appended after it with AND.
	 */
	protected static final String USER_SEARCH_STRING = "@xsi:type='PersonAccount'";
	
	private static final String AND = " and";
	
	private static final String OR = " or ";

	/**
	 * Default constructor
	 */
	public StandardSecureWIMHandler() {
		// create service
		Service service;
		try {
			service = new LocalServiceProvider();
		} catch (WIMException e) {
			if (logger.isErrorEnabled()) {
				logger.error("UserServiceImpl", e.getMessage(), null, e); //$NON-NLS-1$
			}
			service = null;
		}

		// If the provider cannot be created, the error is only logged. service stays null, and the
		// request-building methods that use it fail inside their try blocks as
		// CannotLoadUserException.
		this.service = service;
	}

	public Set<Attribute> getAttributes(boolean isGroup,
			final String attributeName) throws CannotLoadUserException {
		try {
			// call WIM getSchema method
			DataObject request = SDOHelper.createRootDataObject();
			DataObject controlData = SDOHelper.createControlDataObject(request,
					null, "PropertyDefinitionControl"); //$NON-NLS-1$
			String entityName = "PersonAccount"; //$NON-NLS-1$
			if (isGroup) {
				entityName = "Group"; //$NON-NLS-1$
			}

			controlData.setString("entityTypeName", entityName); //$NON-NLS-1$
			DataObject response = runWimGetSchema(request);

			// traverse through property list to extract info
			List propertyList = response.getDataObject("schema").getList(
					"propertySchema"); //$NON-NLS-1$
			Set attributes = new HashSet(propertyList.size());
			for (Iterator i = propertyList.iterator(); i.hasNext();) {
				DataObject dataObject = (DataObject) i.next();
				String name = dataObject.getString("propertyName"); //$NON-NLS-1$
				// A null attributeName collects every schema property. A non-null name returns a
				// one-element set at the first match, or an empty set if nothing matches.
				if ((attributeName == null) || (attributeName.equals(name))) {
					String type = dataObject.getString("dataType"); //$NON-NLS-1$
					boolean mult = dataObject.getBoolean("multiValued"); //$NON-NLS-1$

					// create attribute
					Attribute attribute = new Attribute();
					attribute.setMultiValue(mult);
					attribute.setAttributeName(name);
					attribute.setType(type);
					attributes.add(attribute);

					if ((attributeName != null)
							&& (attributeName.equals(name))) {
						return attributes;
					}
				}
			}
			return attributes;
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}
	}

	/**
	 * Generic method to run the WIM getSchema operation.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private DataObject runWimGetSchema(final DataObject request)
			throws CannotLoadUserException {
		final String methodName = "runWimGetSchema";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// create service
		Service service;
		try {
			service = new LocalServiceProvider();
		} catch (WIMException e) {
			if (logger.isErrorEnabled()) {
				logger.error(methodName, e.getMessage(), null, e); //$NON-NLS-1$
			}
			return null;
		}

		// prepare action
		DataObject dataObject = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.getSchema(request);
			}
		};

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			// runAsSystem runs the lookup under the server's system identity, so the caller's own
			// rights do not limit what WIM returns. A checked exception from run arrives wrapped
			// in PrivilegedActionException.
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, SDOUtils.getDataGraphAsString(dataObject));
		}
		return dataObject;
	}

	/**
	 * Generic method to run the WIM get operation.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private Entity runWimGetEntity(final DataObject request,
								   HttpServletRequest httpRequest)
			throws CannotLoadUserException {
		final String methodName = "runWimGetEntity";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// prepare action
		Entity user = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.get(request);
			}
		};

		DataObject dataObject = null;

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		// handler response
		if (dataObject != null) {
			List entityList = dataObject.getList("entities"); //$NON-NLS-1$
			if (entityList != null) {
				int count = 0;
				// Every entity in the response is processed, and the last Group or PersonAccount
				// wins. Entities of any other type leave the previous result in place but still
				// advance count.
				for (Iterator i = entityList.iterator(); i.hasNext();) {
					DataObject obj = (DataObject) i.next();
					if ("Group".equals(obj.getType().getName())) {
						user = processGroup(obj, count, httpRequest);
					} else if ("PersonAccount".equals(obj.getType().getName())) {
						user = processUser(obj, count, httpRequest);
					}
					count++;
				}
			}
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, user);
		}
		return user;
	}

	/**
	 * Generic method to run the WIM get operation.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private Set<User> runWimGetUsers(final DataObject request,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "runWimGetUsers";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// prepare action
		DataObject dataObject = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.get(request);
			}
		};

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		Set result = processUserEntities(dataObject.getList("entities"), httpRequest);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}
		return result;
	}

	/**
	 * Generic method to run the WIM search operation for users.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private Set<User> runWimSearchUsers(final DataObject request,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "runWimSearchUsers";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// prepare action
		DataObject dataObject = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.search(request);
			}
		};

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		Set result = processUserEntities(dataObject.getList("entities"), httpRequest);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}
		return result;
	}

	/**
	 * Generic method to run the WIM search operation for groups.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private Set<Group> runWimSearchGroups(final DataObject request,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "runWimSearchGroups";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// prepare action
		DataObject dataObject = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.search(request);
			}
		};

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		Set result = processGroupEntities(dataObject.getList("entities"), httpRequest);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}
		return result;
	}

	/**
	 * Processes users
	 * 
	 * @param entityList
	 * @return
	 * @throws CannotLoadUserException 
	 */
	private Set<User> processUserEntities(List entityList,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "processUserEntities";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { entityList });
		}

		Set result = null;

		// parse entity information
		if (entityList != null) {
			int count = 0;
			// The set is ordered by the entity comparator, so entities that the comparator treats
			// as equal collapse into one entry.
			result = new TreeSet(this.userServiceImpl.getEntityComparator());
			for (Iterator i = entityList.iterator(); i.hasNext();) {
				DataObject obj = (DataObject) i.next();
				User user = processUser(obj, count, httpRequest);
				count++;
				if (user != null)
					result.add(user);
			}
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}

		return result;
	}

	/**
	 * Generic method to run the WIM get operation for groups.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private Set<Group> runWimGetGroups(final DataObject request,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "runWimGetGroups";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// prepare action
		DataObject dataObject = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.get(request);
			}
		};

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		Set result = processGroupEntities(dataObject.getList("entities"), httpRequest);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}
		return result;
	}

	/**
	 * Generic method to run the WIM get operation.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private Set<Group> runWimGetMembership(final DataObject request,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "runWimGetMembership";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// prepare action
		DataObject dataObject = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.get(request);
			}
		};

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		// handler response
		Set result = null;
		List entityList = dataObject.getList("entities"); //$NON-NLS-1$
		// Only the first returned entity, the user whose membership was requested, is read.
		if (entityList != null && entityList.size() > 0) {
			DataObject object = (DataObject) entityList.get(0);
			result = processGroupMembership(object.getList("groups"), httpRequest); //$NON-NLS-1$
		}
		// An empty response returns the shared immutable empty set, and no exit trace is written.
		if (result == null) {
			return Collections.EMPTY_SET;
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}
		return result;
	}

	/**
	 * Processes group membership
	 * 
	 * @param groupList
	 * @return
	 * @throws CannotLoadUserException 
	 */
	private Set<Group> processGroupMembership(List groupList,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "processGroupMembership";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { groupList });
		}

		Set result = null;

		// parse group information
		if (groupList != null) {
			int count = 0;
			result = new TreeSet(this.userServiceImpl.getEntityComparator());
			for (Iterator i = groupList.iterator(); i.hasNext();) {
				DataObject obj = (DataObject) i.next();
				Group group = processGroup(obj, count, httpRequest);
				count++;
				if (group != null)
					result.add(group);
			}
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}

		return result;
	}

	/**
	 * Generic method to run the WIM get operation.
	 * 
	 * @param request
	 * @return
	 * @throws CannotLoadUserException
	 */
	private Set<? extends Entity> runWimGetEntities(final DataObject request,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "runWimGetEntities";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { request });
		}

		// prepare action
		DataObject dataObject = null;
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return service.get(request);
			}
		};

		// get privileged data object
		ContextManager contextManager = ContextManagerFactory.getInstance();
		try {
			dataObject = (DataObject) contextManager.runAsSystem(action);
		} catch (PrivilegedActionException e) {
			throw new CannotLoadUserException(e);
		}

		Set result = processEntities(dataObject.getList("entities"), httpRequest);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}
		return result;
	}

	/**
	 * Parse entities.
	 * 
	 * @param entities
	 * @return
	 * @throws CannotLoadUserException 
	 */
	private Set<? extends Entity> processEntities(List entities,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "processEntities";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { entities });
		}

		int count = 0;
		Set result = new TreeSet(this.userServiceImpl.getEntityComparator());
		if (entities != null) {
			// Each entity is a requested group. Its members list holds the users and groups, and
			// entities of other types are dropped.
			for (Iterator e = entities.iterator(); e.hasNext();) {
			DataObject entity = (DataObject) e.next();
			List entityList = entity.getList("members"); //$NON-NLS-1$
			if (entityList != null) {
				for (Iterator i = entityList.iterator(); i.hasNext();) {
					Entity info = null;
					DataObject obj = (DataObject) i.next();
					if ("Group".equals(obj.getType().getName())) {
						info = processGroup(obj, count, httpRequest);
					} else if ("PersonAccount".equals(obj.getType().getName())) {
						info = processUser(obj, count, httpRequest);
					}
					count++;
					if (info != null)
						result.add(info);
				}
			}
			}
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}

		return result;
	}

	/**
	 * Process the group information from the WIM data object.
	 * 
	 * @param obj
	 * @return
	 * @throws CannotLoadUserException 
	 */
	private Group processGroup(DataObject obj, int count,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "processGroup"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { obj });
		}

		Group group = null;
		String uniqueID = null;
		String uniqueName = null;
		String displayName = null;

		try {
			DataObject identifier = (DataObject) obj.get("identifier"); //$NON-NLS-1$
			Date createTimestamp = null;
			Date modifyTimestamp = null;

			if (identifier != null) {
				uniqueID = identifier.getString("uniqueId"); //$NON-NLS-1$
				uniqueName = identifier.getString("uniqueName"); //$NON-NLS-1$
			}

			List properties = obj.getType().getProperties();

			Set attributes = new HashSet(properties.size());
			Map map = null;

			for (Iterator i = properties.iterator(); i.hasNext();) {
				Property p = (Property) i.next();
				// Containment properties such as identifier are nested data objects, not plain
				// attributes. The identifier is read separately above.
				if (p.isContainment())
					continue;

				String propertyName = p.getName();
				// The password is never copied into the group's attributes or metadata.
				if ("password".equals(propertyName))
					continue; // Do not display password for group

				if (p.isMany()) {
					// create attribute
					List values = obj.getList(p);
					// A multi-valued property with no values produces no attribute. Every value is
					// stored as its toString and the type is always "String", whatever the schema
					// type.
					if ((values != null) && (values.size() > 0)) {
						Attribute attribute = new Attribute();
						attribute.setAttributeName(propertyName);
						attribute.setType("String"); //$NON-NLS-1$
						attribute.setMultiValue(true);
						Collection valueList = new ArrayList(values.size());
						for (Iterator j = values.iterator(); j.hasNext();) {
							Object value = j.next();
							valueList.add(value.toString());
						}
						attribute.setAttributeValues(valueList);
						attributes.add(attribute);
					}
				} else {
					// create attribute
					Object value = obj.get(p);
					if (value != null) {
						// Timestamps are kept out of the attribute set. A value that fails to
						// parse as a date leaves the timestamp null and is still skipped.
						if ("createTimestamp".equals(propertyName)) {
							try {
								createTimestamp = obj.getDate(p);
							} catch (Exception e) {
								// Ignore
							}
							continue; // skip this property
						}
						if ("modifyTimestamp".equals(propertyName)) {
							try {
								modifyTimestamp = obj.getDate(p);
							} catch (Exception e) {
								// Ignore
							}
							continue; // skip this property
						}
						if ("displayName".equals(propertyName)) {
							displayName = value.toString();
						}
						Attribute attribute = new Attribute();
						attribute.setAttributeName(propertyName);
						attribute.setType("String"); //$NON-NLS-1$
						attribute.setMultiValue(false);
						Collection valueList = new ArrayList(1);
						valueList.add(value.toString());
						attribute.setAttributeValues(valueList);
						attributes.add(attribute);
					}
				}
			}

			group = new GroupImpl(uniqueID, uniqueName, createTimestamp,
					modifyTimestamp);
			// Add count value for display sequence
			((GroupImpl) group).setOrder(count);

			// Attach all attributes to metadata
			MetaDataImpl metaData;
			if (attributes != null) {
				map = new HashMap(attributes.size() + 1);
				for (Iterator i = attributes.iterator(); i.hasNext();) {
					Attribute a = (Attribute) i.next();
					for (Iterator j = a.getAttributeValues().iterator(); j
							.hasNext();) {
						// Only the first value of each attribute goes into the metadata map,
						// because of the break. A multi-valued attribute keeps its full list only
						// in the Attribute object.
						map.put(a.getAttributeName(), (String) j.next());
						break;
					}
				}
				// If the display name is missing, create it based on the
				// configured display name mapping
				if (displayName == null
						&& this.userServiceImpl.getDisplayNameMappingGroup() != null) {
					String displayNamePart = null;
					displayName = null;
					for (String attName : this.userServiceImpl
							.getDisplayNameMappingGroup()) {
						displayNamePart = (String) map.get(attName);
						if (displayName == null)
							displayName = displayNamePart;
						else if (displayNamePart != null)
							displayName += " " + displayNamePart; //$NON-NLS-1$
					}
					if (displayName != null)
						map.put("displayName", displayName); //$NON-NLS-1$
				}
				metaData = new MetaDataImpl(map);
			} else {
				metaData = new MetaDataImpl();
			}
			// Set meta data
			((GroupImpl) group).setMetaData(metaData);

		} catch (Throwable e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, group);
		}

		return group;
	}

	/**
	 * Process the user information from the WIM data object.
	 * 
	 * @param obj
	 * @return
	 * @throws CannotLoadUserException 
	 */
	private User processUser(DataObject obj, int count,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "processUser"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { obj });
		}

		UserImpl user = null;

		try {
			DataObject identifier = (DataObject) obj.get("identifier"); //$NON-NLS-1$
			String uniqueID = null;
			String uniqueName = null;
			String principalName = null;
			String emailAddress = null;
			String commonName = null;
			String surName = null;
			String displayName = null;

			if (identifier != null) {
				uniqueID = identifier.getString("uniqueId"); //$NON-NLS-1$
				uniqueName = identifier.getString("uniqueName"); //$NON-NLS-1$
			}

			List properties = obj.getType().getProperties();

			Set attributes = new HashSet(properties.size());
			Map map = null;

			for (Iterator i = properties.iterator(); i.hasNext();) {
				Property p = (Property) i.next();
				if (p.isContainment())
					continue;

				String propertyName = p.getName();
				// The password is never copied into the user's attributes or metadata.
				if ("password".equals(propertyName))
					continue; // Do not display password for user

				if (p.isMany()) {
					// create attribute
					List values = obj.getList(p);
					if ((values != null) && (values.size() > 0)) {
						Attribute attribute = new Attribute();
						attribute.setAttributeName(propertyName);
						attribute.setType("String"); //$NON-NLS-1$
						attribute.setMultiValue(true);
						Collection valueList = new ArrayList(values.size());
						for (Iterator j = values.iterator(); j.hasNext();) {
							Object value = j.next();
							valueList.add(value.toString());
						}
						attribute.setAttributeValues(valueList);
						attributes.add(attribute);
					}
				} else {
					// create attribute
					Object value = obj.get(p);
					if (value != null) {
						// Create and modify timestamps are never added to a user's attributes or
						// metadata.
						if ("createTimestamp".equals(propertyName)) {
							try {
								obj.getDate(p);
							} catch (Exception e) {
								// Ignore
							}
							continue; // skip this property
						}
						if ("modifyTimestamp".equals(propertyName)) {
							try {
								obj.getDate(p);
							} catch (Exception e) {
								// Ignore
							}
							continue; // skip this property
						}
						Attribute attribute = new Attribute();
						attribute.setAttributeName(propertyName);
						attribute.setType("String"); //$NON-NLS-1$
						attribute.setMultiValue(false);
						Collection valueList = new ArrayList(1);
						valueList.add(value.toString());
						if ("principalName".equals(propertyName))
							principalName = value.toString();
						if ("mail".equals(propertyName))
							emailAddress = value.toString();
						if ("cn".equals(propertyName))
							commonName = value.toString();
						if ("sn".equals(propertyName))
							surName = value.toString();
						if ("displayName".equals(propertyName))
							displayName = value.toString();
						attribute.setAttributeValues(valueList);
						attributes.add(attribute);
					}
				}
			}

			// The user carries the internal form of the WIM uniqueId. Callers convert it back with
			// getExternalUniqueID before it is used in a WIM request.
			user = new UserImpl(
					this.getInternalUniqueID(uniqueID),
					uniqueName, principalName,
					emailAddress, commonName, surName, null, null);
			// Add count value for display sequence
			user.setOrder(count);

			// Attach all attributes to metadata
			MetaDataImpl metaData;
			if (attributes != null) {
				map = new HashMap(attributes.size() + 1);
				for (Iterator i = attributes.iterator(); i.hasNext();) {
					Attribute a = (Attribute) i.next();
					for (Iterator j = a.getAttributeValues().iterator(); j
							.hasNext();) {
						map.put(a.getAttributeName(), (String) j.next());
						break;
					}
				}
				// If the display name is missing, create it based on the
				// configured display name mapping
				if (displayName == null
						&& this.userServiceImpl.getDisplayNameMappingUser() != null) {
					String displayNamePart = null;
					displayName = null;
					for (String attName : this.userServiceImpl
							.getDisplayNameMappingUser()) {
						displayNamePart = (String) map.get(attName);
						if (displayName == null)
							displayName = displayNamePart;
						else if (displayNamePart != null)
							displayName += " " + displayNamePart; //$NON-NLS-1$
					}
					if (displayName != null)
						map.put("displayName", displayName); //$NON-NLS-1$
				}
				metaData = new MetaDataImpl(map);
			} else {
				metaData = new MetaDataImpl();
			}
			// Set meta data
			user.setMetaData(metaData);

		} catch (Throwable e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, user);
		}

		return user;
	}

	/**
	 * Processes groups
	 * 
	 * @param entityList
	 * @return
	 * @throws CannotLoadUserException 
	 */
	private Set<Group> processGroupEntities(List entityList,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "processGroupEntities";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { entityList });
		}

		Set result = null;

		// parse group information
		if (entityList != null) {
			int count = 0;
			result = new TreeSet(this.userServiceImpl.getEntityComparator());
			for (Iterator i = entityList.iterator(); i.hasNext();) {
				DataObject obj = (DataObject) i.next();
				Group group = processGroup(obj, count, httpRequest);
				count++;
				if (group != null)
					result.add(group);
			}
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}

		return result;
	}

	/**
	 * Set the user properties for a WIM request.
	 * 
	 * @param control
	 * @param attributes
	 */
	private void addUserResultProperties(DataObject control, Collection<String> attributes) {
		final String methodName = "addUserResultProperties";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] {control, attributes});
		}

		// Display name information
		List list = control.getList("properties"); //$NON-NLS-1$
		list.add("principalName"); //$NON-NLS-1$
		list.add("cn"); //$NON-NLS-1$
		list.add("sn"); //$NON-NLS-1$
		list.add("mail"); //$NON-NLS-1$
		list.add("uid"); //$NON-NLS-1$
		list.add("displayName"); //$NON-NLS-1$
		if (this.userServiceImpl.getDisplayNameMappingUser() != null)
			for (String property : this.userServiceImpl
					.getDisplayNameMappingUser())
				list.add(property);

		list.add("createTimestamp"); //$NON-NLS-1$
		list.add("modifyTimestamp"); //$NON-NLS-1$

		// Add attribute list
		if (attributes != null) {
			for (Iterator i = attributes.iterator(); i.hasNext();) {
				String property = (String) i.next();
				// A caller-supplied list replaces the profile entirely, but the fixed display-name
				// and timestamp properties are always requested too.
				list.add(property);
			}
		} else {
			// With no caller-supplied list, the profile decides what is requested. A null or empty
			// profile, or one whose first entry is ALL (any case), requests every property with
			// "*". LIMITED as the first entry requests only the fixed properties above. Any other
			// profile requests the listed properties.
			if (this.userServiceImpl.getUserProfile() == null
					|| this.userServiceImpl.getUserProfile().length < 1
					|| this.userServiceImpl.getUserProfile()[0]
							.equalsIgnoreCase("ALL")) {
				list.add("*");
			} else {
				if (!this.userServiceImpl.getUserProfile()[0]
						.equalsIgnoreCase("LIMITED")) {
					for (String property : this.userServiceImpl
							.getUserProfile())
						list.add(property);
				}
			}
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName);
		}
	}

	/**
	 * Set the group properties for a WIM request.
	 * 
	 * @param control
	 * @param attributes
	 */
	private void addGroupResultProperties(DataObject control, Collection<String> attributes) {
		final String methodName = "addGroupResultProperties";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] {control, attributes});
		}

		// Display name information
		List list = control.getList("properties"); //$NON-NLS-1$
		// Unlike the user list, principalName is not requested for groups.
		list.add("cn"); //$NON-NLS-1$
		list.add("sn"); //$NON-NLS-1$
		list.add("mail"); //$NON-NLS-1$
		list.add("uid"); //$NON-NLS-1$
		list.add("displayName"); //$NON-NLS-1$
		if (this.userServiceImpl.getDisplayNameMappingGroup() != null)
			for (String property : this.userServiceImpl
					.getDisplayNameMappingGroup())
				list.add(property);

		list.add("createTimestamp"); //$NON-NLS-1$
		list.add("modifyTimestamp"); //$NON-NLS-1$

		// Add attribute list
		if (attributes != null) {
			for (Iterator i = attributes.iterator(); i.hasNext();) {
				String property = (String) i.next();
				list.add(property);
			}
		} else {
			if (this.userServiceImpl.getGroupProfile() == null
					|| this.userServiceImpl.getGroupProfile().length < 1
					|| this.userServiceImpl.getGroupProfile()[0]
							.equalsIgnoreCase("ALL")) {
				list.add("*");
			} else {
				if (!this.userServiceImpl.getGroupProfile()[0]
						.equalsIgnoreCase("LIMITED")) {
					for (String property : this.userServiceImpl
							.getGroupProfile())
						list.add(property);
				}
			}
		}
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName);
		}
	}

	public User getCurrentUser(HttpServletRequest httpRequest)
			throws CannotLoadUserException {
		final String methodName = "getCurrentUser"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { httpRequest });
		}

		User user = null;
		try {
			// The caller subject takes precedence. The run-as subject is used only when there is
			// no caller subject.
			Subject subject = WSSubject.getCallerSubject();
			if (subject == null) {
				subject = WSSubject.getRunAsSubject();
			}

			if (subject == null) {
				// This exception is thrown inside the try, so the catch below rewraps it as a
				// CannotLoadUserException. Only the check after the try throws
				// InvalidUserException directly.
				throw new InvalidUserException("Not a valid user");
			}

			Set wsCredentials = subject.getPublicCredentials(WSCredential.class);
			if (wsCredentials != null) {
				for (Iterator i = wsCredentials.iterator(); i.hasNext();) {
					WSCredential credential = (WSCredential) i.next();
					String userID = credential.getUniqueSecurityName();
					// Credentials whose unique security name ends in UNAUTHENTICATED are passed
					// over. The first other credential decides the user, and the loop stops there.
					if (userID != null && !userID.endsWith("UNAUTHENTICATED")) {
						user = this.userServiceImpl.findUserByUniqueName(userID, null, httpRequest);
						break;
					}
				}
			}
		} catch (Throwable e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, user);
		}
		// A missing subject credential or an unknown unique name ends here as
		// InvalidUserException, never as a null return.
		if (user == null) {
			throw new InvalidUserException("Invalid user");
		}
		return user;
	}

	public User findUserByUniqueName(String userID, Collection<String> attributes,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "findUserByUniqueName"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { userID, attributes });
		}

		// A null userID returns null without calling WIM. A blank userID still calls WIM, but with
		// no uniqueName set.
		if (userID == null) {
			return null;
		}

		// call WIM get method
		User results = null;
		try {
			DataObject entities = null;
			DataObject identifier = null;
			DataObject request = service.createRootDataObject();
			entities = request.createDataObject("entities"); //$NON-NLS-1$
			identifier = entities.createDataObject("identifier"); //$NON-NLS-1$
			// set unique name if provided
			if ((userID != null) && (userID.trim().length() > 0)) {
				identifier.setString("uniqueName", userID); //$NON-NLS-1$
			}

			// create controls
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "PropertyControl"); //$NON-NLS-1$ //$NON-NLS-2$
			this.addUserResultProperties(control, attributes);

			// create users
			Set users = runWimGetUsers(request, httpRequest);
			// Only the first user in comparator order is returned. An empty result gives null.
			for (Iterator i = users.iterator(); i.hasNext();) {
				results = (User) i.next();
				break;
			}

		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, results);
		}

		return results;
	}

	public Set<Group> findMembership(String userID, boolean nested,
			Collection<String> attributes, HttpServletRequest httpRequest)
			throws CannotLoadUserException {
		final String methodName = "findMembership"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { userID, nested,
					attributes });
		}
		// WIM is queried with the external form of the id. The entry trace is repeated so both the
		// incoming and the converted id are logged.
		userID = this.getExternalUniqueID(userID);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { userID, nested,
					attributes });
		}

		Set results = null;
		if (results == null) {
			// call WIM get method for the group membership
			try {
				DataObject entities = null;
				DataObject identifier = null;
				DataObject request = service.createRootDataObject();
				entities = request.createDataObject("entities"); //$NON-NLS-1$
				identifier = entities.createDataObject("identifier"); //$NON-NLS-1$
				// set unique ID if provided
				if ((userID != null) && (userID.trim().length() > 0)) {
					identifier.setString("uniqueId", userID); //$NON-NLS-1$
				}

				// create controls
				DataObject control = request.createDataObject("controls",//$NON-NLS-1$
						"http://www.ibm.com/websphere/wim",//$NON-NLS-1$ 
						"GroupMembershipControl"); //$NON-NLS-1$

				if (nested) {
					control.setInt("level", 0); //$NON-NLS-1$ 
				} else {
					control.setInt("level", 1); //$NON-NLS-1$
				}

				this.addGroupResultProperties(control, attributes);

				// find group membership
				results = this.runWimGetMembership(request, httpRequest);
			} catch (Exception e) {
				throw new CannotLoadUserException(e);
			}
		}

		// Callers always get a set, never null.
		if (results == null) {
			results = new TreeSet(this.userServiceImpl.getEntityComparator());
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, results);
		}

		return results;
	}

	public Set<? extends Entity> findByID(Collection<String> ids, Collection<String> attributes,
										  HttpServletRequest httpRequest)
			throws CannotLoadUserException {
		final String methodName = "findByID"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { ids, attributes });
		}

		Set result = null;

		try {
			// create request
			DataObject entities = null;
			DataObject identifier = null;
			DataObject request = service.createRootDataObject();
			// One entity with an identifier is added per id. A null or blank id still adds one,
			// just with no uniqueId set.
			for (Iterator i = ids.iterator(); i.hasNext();) {
				String id = (String) i.next();
				id = this.getExternalUniqueID(id);
				entities = request.createDataObject("entities"); //$NON-NLS-1$
				identifier = entities.createDataObject("identifier"); //$NON-NLS-1$
				// set unique id if provided
				if ((id != null) && (id.trim().length() > 0)) {
					identifier.setString("uniqueId", id); //$NON-NLS-1$
				}
			}

			// create controls
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "PropertyControl"); //$NON-NLS-1$ //$NON-NLS-2$
			// User result properties are requested for every id, whether it names a user or a
			// group.
			this.addUserResultProperties(control, attributes);
			this.addUserResultProperties(request.createDataObject("controls", "http://www.ibm.com/websphere/wim", "GroupMemberControl"), attributes);

			// run service
			result = runWimGetEntities(request, null);
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}

		return result;
	}

	/**
	 * Standard method to find a user or group by a unique id or unique name.
	 * 
	 * @param id
	 *            The unique id.
	 * @param uniqueKey
	 *            Either uniqueId or name (uniqueName).
	 * @param attributes
	 *            A list of case sensitive attributes to return with the search
	 *            results.
	 * @param httpRequest
	 *            The current HTTP request.
	 * @return The Entity implementation for the result.
	 * @throws CannotLoadUserException
	 */
	public Entity findByID(String id, String uniqueKey, Collection<String> attributes, HttpServletRequest httpRequest)
			throws CannotLoadUserException {
		final String methodName = "findByID"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { id, uniqueKey, attributes });
		}

		id = this.getExternalUniqueID(id);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { id, uniqueKey, attributes });
		}

		Entity entity = null;
		try {
			// create request
			DataObject entities = null;
			DataObject identifier = null;
			DataObject request = service.createRootDataObject();
			entities = request.createDataObject("entities"); //$NON-NLS-1$
			identifier = entities.createDataObject("identifier"); //$NON-NLS-1$
			// set unique id if provided
			if ((id != null) && (id.trim().length() > 0)) {
				// uniqueKey is used directly as the identifier property name. findByUniqueID
				// passes "uniqueId" and findByUniqueName passes "uniqueName".
				identifier.setString(uniqueKey, id);
			}

			// create controls
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "PropertyControl"); //$NON-NLS-1$ //$NON-NLS-2$
			this.addUserResultProperties(control, attributes);

			// run service
			entity = runWimGetEntity(request, httpRequest);
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, entity);
		}

		return entity;
	}

	public Group findGroupByUniqueID(String groupID, Collection<String> attributes,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "findGroupByUniqueID"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { groupID, attributes });
		}

		// call WIM get method
		Group results = null;
		try {
			DataObject entities = null;
			DataObject identifier = null;
			DataObject request = service.createRootDataObject();
			entities = request.createDataObject("entities"); //$NON-NLS-1$
			identifier = entities.createDataObject("identifier"); //$NON-NLS-1$
			// set unique id if provided
			if ((groupID != null) && (groupID.trim().length() > 0)) {
				// The group id goes to WIM as given, with no external-id conversion, matching the
				// unconverted uniqueId that processGroup stores.
				identifier.setString("uniqueId", groupID); //$NON-NLS-1$
			}

			// create controls
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "PropertyControl"); //$NON-NLS-1$ //$NON-NLS-2$
			this.addGroupResultProperties(control, attributes);

			// run service
			Set result = runWimGetGroups(request, httpRequest);
			for (Iterator i = result.iterator(); i.hasNext();) {
				results = (Group) i.next();
				break;
			}
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, results);
		}

		return results;
	}

	public Group findGroupByUniqueName(String groupName, Collection<String> attributes,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "findGroupByUniqueName"; //$NON-NLS-1$
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { groupName, attributes });
		}

		// call WIM get method
		Group results = null;
		try {
			DataObject entities = null;
			DataObject identifier = null;
			DataObject request = service.createRootDataObject();
			entities = request.createDataObject("entities"); //$NON-NLS-1$
			identifier = entities.createDataObject("identifier"); //$NON-NLS-1$
			// set unique name if provided
			if ((groupName != null) && (groupName.trim().length() > 0)) {
				identifier.setString("uniqueName", groupName); //$NON-NLS-1$
			}

			// create controls
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "PropertyControl"); //$NON-NLS-1$ //$NON-NLS-2$
			this.addGroupResultProperties(control, attributes);

			// run service
			Set result = runWimGetGroups(request, httpRequest);
			for (Iterator i = result.iterator(); i.hasNext();) {
				results = (Group) i.next();
				break;
			}
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, results);
		}

		return results;
	}

	public Set<Group> findGroupsByAttribute(String attributeName,
			String value, long pageSize, Collection<String> attributes,
			boolean includeInherited, HttpServletRequest httpRequest,
			boolean defaultAttributesOnly) throws CannotLoadUserException {
		final String methodName = "findGroupsByAttribute";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { attributeName, value,
					pageSize, attributes });
		}

		// A protected attribute returns null, not an empty set. This return comes before the
		// empty-set fallback further down, so callers must handle null here.
		if (isProtectedAttribute(attributeName, "Group"))
			return null; // Not allowed to search the protected attributes

		Set result = null;
		try {
			// create request
			DataObject request = service.createRootDataObject();
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "SearchControl"); //$NON-NLS-1$ //$NON-NLS-2$
			this.addGroupResultProperties(control, attributes);

			// Build search expression
			StringBuilder searchExpression = null;
			if (attributeName != null && value != null) {
				// In this mode the value is matched against every configured default group
				// attribute. attributeName is only checked for null and takes no part in the
				// expression.
				if (defaultAttributesOnly) {
					Map attributeMap = new HashMap(1);
					for (String att : this.userServiceImpl
							.getDefaultGroupAttributes())
						attributeMap.put(att, value);
					searchExpression = new StringBuilder(
							32 + attributeMap.size() * 20);
					searchExpression.append(GROUP_SEARCH_STRING);
					// Check if there is at least one search term
					if (attributeMap.size() > 0)
						searchExpression.append(AND);
					int attCount = attributeMap.size();
					// AND has no trailing space. This append supplies it, as " (" before several
					// OR-joined terms or as a single space before one term. For example, two
					// default attributes with value x give @xsi:type='Group' and (cn="x" or
					// displayName="x"). If the default attribute list is empty, nothing follows,
					// and the expression is just the type filter with a trailing space.
					if (attCount > 1)
						searchExpression.append(" ("); //$NON-NLS-1$
					else
						searchExpression.append(' ');
					// Iterate through attribute map to build search terms
					int count = 0;
					for (Iterator<Map.Entry<String, String>> i = attributeMap
							.entrySet().iterator(); i.hasNext(); count++) {
						Map.Entry<String, String> e = i.next();
						String att = e.getKey();
						String val = e.getValue();
						searchExpression.append(att);
						searchExpression.append("=\"");
						// Each double quote in the value is doubled so it stays inside the quoted
						// term. For example, ab"c is written as cn="ab""c".
						searchExpression.append(val.replaceAll("\"", "\"\""));
						searchExpression.append("\"");
						// Build search terms using OR mapping
						if (attCount > 1 && count < (attCount - 1))
							searchExpression
							.append(OR);
					}
					if (attCount > 1)
						searchExpression.append(")"); //$NON-NLS-1$
				} else {
					Map attributeMap = new HashMap(1);
					attributeMap.put(attributeName, value);
					searchExpression = new StringBuilder(
							32 + attributeMap.size() * 20);
					searchExpression.append(GROUP_SEARCH_STRING);
					// Check if there is at least one search term
					if (attributeMap.size() > 0)
						searchExpression.append(AND);
					int attCount = attributeMap.size();
					if (attCount > 1)
						searchExpression.append(" ("); //$NON-NLS-1$
					else
						searchExpression.append(' ');
					// Iterate through attribute map to build search terms
					int count = 0;
					for (Iterator<Map.Entry<String, String>> i = attributeMap
							.entrySet().iterator(); i.hasNext(); count++) {
						Map.Entry<String, String> e = i.next();
						String att = e.getKey();
						String val = e.getValue();
						searchExpression.append(att);
						searchExpression.append("=\"");
						searchExpression.append(val.replaceAll("\"", "\"\""));
						searchExpression.append("\"");
						// Build search terms using OR mapping
						if (attCount > 1 && count < (attCount - 1))
							searchExpression
							.append(OR);
					}
					if (attCount > 1)
						searchExpression.append(")");
				}
			}

			if (searchExpression == null) {
				// Search all group objects and return them
				searchExpression = new StringBuilder(GROUP_SEARCH_STRING); //$NON-NLS-1$
			}
			control.setString("expression", searchExpression.toString());

			// Set maximum result limits
			if (this.userServiceImpl.getMaxResultsCount() > 0)
				control.setInt("countLimit", this.userServiceImpl
						.getMaxResultsCount());
			if (this.userServiceImpl.getMaxResultsSearch() > 0)
				control.setInt("searchLimit", this.userServiceImpl
						.getMaxResultsSearch());
			if (this.userServiceImpl.getMaxResultsTime() > 0)
				control.setInt("timeLimit", this.userServiceImpl
						.getMaxResultsTime());

			// Set sort control
			control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "SortControl"); //$NON-NLS-1$ //$NON-NLS-2$
			DataObject sortControl = control.createDataObject("sortKeys", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "SortKeyType"); //$NON-NLS-1$ //$NON-NLS-2$
			// Results are sorted ascending by the first group display-name mapping attribute, or
			// by cn when no mapping is configured.
			String sortAttribute = "cn"; //$NON-NLS-1$
			if (this.userServiceImpl.getDisplayNameMappingGroup() != null
					&& this.userServiceImpl.getDisplayNameMappingGroup().length > 0)
				sortAttribute = this.userServiceImpl
						.getDisplayNameMappingGroup()[0];
			sortControl.setString("propertyName", sortAttribute); //$NON-NLS-1$
			sortControl.setBoolean("ascendingOrder", true); //$NON-NLS-1$

			// run service
			result = runWimSearchGroups(request, httpRequest);
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		// A search that yields no entity list comes back as an empty sorted set. This does not
		// apply to the protected-attribute return above.
		if (result == null)
			result = new TreeSet(this.userServiceImpl.getEntityComparator());

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}

		return result;
	}

	public User findUserByUniqueID(String uniqueID, Collection<String> attributes,
			HttpServletRequest httpRequest) throws CannotLoadUserException {
		final String methodName = "findUserByUniqueID";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { uniqueID, attributes });
		}
		uniqueID = this.getExternalUniqueID(uniqueID);

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { uniqueID, attributes });
		}

		User results = null;

		// call WIM get method
		try {
			DataObject entities = null;
			DataObject identifier = null;
			DataObject request = service.createRootDataObject();
			entities = request.createDataObject("entities"); // $NON-NLS-1$
			identifier = entities.createDataObject("identifier"); // $NON-NLS-1$
			// set unique id if provided
			if ((uniqueID != null) && (uniqueID.trim().length() > 0)) {
				identifier.setString("uniqueId", uniqueID); // $NON-NLS-1$
			}

			// create controls
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "PropertyControl"); // $NON-NLS-1$ //$NON-NLS-2$
			this.addUserResultProperties(control, attributes);

			// run service
			Set result = runWimGetUsers(request, httpRequest);
			for (Iterator i = result.iterator(); i.hasNext();) {
				results = (User) i.next();
				break;
			}

		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, results);
		}

		return results;
	}

	public Set<User> findUsersByAttribute(String attributeName, String value,
			long pageSize, Collection<String> attributes,
			HttpServletRequest httpRequest, boolean defaultAttributesOnly)
			throws CannotLoadUserException {
		final String methodName = "findUsersByAttribute";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { attributeName, value,
					pageSize, attributes });
		}

		if (isProtectedAttribute(attributeName, "User"))
			return null; // Not allowed to search the protected attributes

		Set result = null;
		try {
			// create request
			DataObject request = service.createRootDataObject();
			DataObject control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "SearchControl"); //$NON-NLS-1$ //$NON-NLS-2$
			this.addUserResultProperties(control, attributes);

			// Build search expression
			StringBuilder searchExpression = null;
			if (attributeName != null && value != null) {
				if (defaultAttributesOnly) {
					Map attributeMap = new HashMap(1);
					for (String att : this.userServiceImpl
							.getDefaultUserAttributes())
						attributeMap.put(att, value);
					searchExpression = new StringBuilder(
							32 + attributeMap.size() * 20);
					searchExpression.append(USER_SEARCH_STRING);
					// Check if there is at least one search term
					if (attributeMap.size() > 0)
						searchExpression.append(AND);
					int attCount = attributeMap.size();
					if (attCount > 1)
						searchExpression.append(" ("); //$NON-NLS-1$
					else
						searchExpression.append(' ');
					// Iterate through attribute map to build search terms
					int count = 0;
					for (Iterator<Map.Entry<String, String>> i = attributeMap
							.entrySet().iterator(); i.hasNext(); count++) {
						Map.Entry<String, String> e = i.next();
						String att = e.getKey();
						String val = e.getValue();
						searchExpression.append(att);
						searchExpression.append("=\"");
						searchExpression.append(val.replaceAll("\"", "\"\""));
						searchExpression.append("\"");
						// Build search terms using OR mapping
						if (attCount > 1 && count < (attCount - 1))
							searchExpression
							.append(OR);
					}
					if (attCount > 1)
						searchExpression.append(")"); //$NON-NLS-1$
				} else {
					Map attributeMap = new HashMap(1);
					attributeMap.put(attributeName, value);
					searchExpression = new StringBuilder(
							32 + attributeMap.size() * 20);
					searchExpression.append(USER_SEARCH_STRING);
					// Check if there is at least one search term
					if (attributeMap.size() > 0)
						searchExpression.append(AND);
					int attCount = attributeMap.size();
					if (attCount > 1)
						searchExpression.append(" ("); //$NON-NLS-1$
					else
						searchExpression.append(' ');
					// Iterate through attribute map to build search terms
					int count = 0;
					for (Iterator<Map.Entry<String, String>> i = attributeMap
							.entrySet().iterator(); i.hasNext(); count++) {
						Map.Entry<String, String> e = i.next();
						String att = e.getKey();
						String val = e.getValue();
						searchExpression.append(att);
						searchExpression.append("=\"");
						searchExpression.append(val.replaceAll("\"", "\"\""));
						searchExpression.append("\"");

						// Build search terms using OR mapping
						if (attCount > 1 && count < (attCount - 1))
							searchExpression.append(OR);
					}
					if (attCount > 1)
						searchExpression.append(")"); //$NON-NLS-1$
				}
			}
			// Without both attributeName and value, every PersonAccount is searched, bounded only
			// by the limits set below.
			if (searchExpression == null) {
				// Search all user objects and return them
				searchExpression = new StringBuilder(USER_SEARCH_STRING); //$NON-NLS-1$
			}
			control.setString("expression", searchExpression.toString());

			// Set maximum result limits
			if (this.userServiceImpl.getMaxResultsCount() > 0)
				control.setInt("countLimit", this.userServiceImpl
						.getMaxResultsCount());
			if (this.userServiceImpl.getMaxResultsSearch() > 0)
				control.setInt("searchLimit", this.userServiceImpl
						.getMaxResultsSearch());
			if (this.userServiceImpl.getMaxResultsTime() > 0)
				control.setInt("timeLimit", this.userServiceImpl
						.getMaxResultsTime());

			// Set sort control
			control = request.createDataObject("controls", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "SortControl"); //$NON-NLS-1$ //$NON-NLS-2$
			DataObject sortControl = control.createDataObject("sortKeys", //$NON-NLS-1$
					"http://www.ibm.com/websphere/wim", "SortKeyType"); //$NON-NLS-1$ //$NON-NLS-2$
			String sortAttribute = "cn"; //$NON-NLS-1$
			if (this.userServiceImpl.getDisplayNameMappingUser() != null
					&& this.userServiceImpl.getDisplayNameMappingUser().length > 0)
				sortAttribute = this.userServiceImpl.getDisplayNameMappingUser()[0];
			sortControl.setString("propertyName", sortAttribute); //$NON-NLS-1$
			sortControl.setBoolean("ascendingOrder", true); //$NON-NLS-1$

			// run service
			result = runWimSearchUsers(request, httpRequest);
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, result);
		}

		// Unlike the group search, there is no empty-set fallback, so a null from
		// processUserEntities reaches the caller unchanged.
		return result;
	}

	/**
	 * @param attributeName
	 * @param entityType
	 * @return
	 */
	private boolean isProtectedAttribute(String attributeName, String entityType) {
		final String methodName = "isProtectedAttribute";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { attributeName, entityType });
		}

		boolean isProtectedAttribute = false;
			// Only the exact, case-sensitive name "password" is protected. A null name is not
			// protected.
			if ("password".equals(attributeName)) //$NON-NLS-1$
				isProtectedAttribute = true;

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, isProtectedAttribute);
		}

		return isProtectedAttribute;
	}

	public Collection<? extends Entity> findMembers(String groupID, Collection<String> attributes)
			throws CannotLoadUserException {
		final String methodName = "findMembers";
		if (logger.isTraceEntryExitEnabled()) {
			logger.traceEntry(methodName, new Object[] { groupID, attributes });
		}

		// The empty set is returned only if the assignment below is never reached. An exception is
		// rethrown rather than falling back to it.
		Collection members = Collections.EMPTY_SET;

		try {
			// Build request
			DataObject request = SDOHelper.createRootDataObject();
			DataObject entity = SDOHelper.createEntityDataObject(request, null, "Group"); //$NON-NLS-1$
			DataObject identifier = entity.createDataObject("identifier"); //$NON-NLS-1$
			identifier.set("uniqueId", groupID); //$NON-NLS-1$
			DataObject control = SDOHelper.createControlDataObject(request, null, "PropertyControl"); //$NON-NLS-1$

			List list = control.getList("properties"); //$NON-NLS-1$
			list.add("cn"); //$NON-NLS-1$

			// Set group member controls
			control = SDOHelper.createControlDataObject(request, null, "GroupMemberControl"); //$NON-NLS-1$
			addGroupResultProperties(control, null);
			// Level 0 is passed with GroupMemberControl. The PropertyControl asks only for cn of
			// the group itself, while the member properties come from the group result properties
			// with no caller list.
			control.setInt("level", 0); //$NON-NLS-1$

			// run service
			members = runWimGetEntities(request, null);
		} catch (Exception e) {
			throw new CannotLoadUserException(e);
		}

		if (logger.isTraceEntryExitEnabled()) {
			logger.traceExit(methodName, members);
		}

		return members;
	}

	public Entity findByUniqueID(String id, Collection<String> attributes, HttpServletRequest httpRequest)
			throws CannotLoadUserException {
		return this.findByID(id, "uniqueId", attributes, httpRequest);
	}

	public Entity findByUniqueName(String id, Collection<String> attributes, HttpServletRequest httpRequest)
			throws CannotLoadUserException {
		return this.findByID(id, "uniqueName", attributes, httpRequest);
	}
}
