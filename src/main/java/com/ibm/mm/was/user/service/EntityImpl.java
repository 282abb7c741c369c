/*
 * Base value object for user-service entities: an identity built from a unique ID and name,
 * creation and modification dates with fallbacks, optional metadata and an integer sort order.
 * Equality and hashing rest only on the identifier, while compareTo and EntityComparator sort by
 * order, so equal order does not mean equal entities. UserImpl and GroupImpl extend it and pass
 * their dates through its constructor.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.ModifiableMetaData;
import com.ibm.mashups.ObjectID;
import com.ibm.mashups.user.Entity;

import java.util.Date;

public class EntityImpl implements Entity, Comparable<Entity> {
	 private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
     ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
     " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
     "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
     "with IBM Corp."; //$NON-NLS-1$

	public String toString() {
		final StringBuilder sb=new StringBuilder(this.getClass().getName());
		sb.append("[objectID=").append(objectID);//$NON-NLS-1$
		sb.append(",created=").append(getCreated());//$NON-NLS-1$
		sb.append(",lastModified=").append(getLastModified());//$NON-NLS-1$
		sb.append(",metadata=").append(metadata);//$NON-NLS-1$
		sb.append(",order=").append(order);//$NON-NLS-1$
		sb.append("]");//$NON-NLS-1$
		return sb.toString();
	}
	/**
	 * Entities that are not EntityImpl compare as 0, i.e. as tied with this one, rather than
	 * throwing.
	 */
	public int compareTo(Entity entity) {
		if (EntityImpl.class.isInstance(entity))
			return this.getOrder()-((EntityImpl) entity).getOrder();
		return 0;
	}
	public int getOrder() {
		return this.order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
    private final ObjectID objectID;
    private final Date created;
    private final Date lastModified;
    private MetaData metadata;
    private int order;

	
	/**
	 * Date fallbacks: a null lastModified takes created; a null created takes
	 * UserServiceImpl.startupTime, and if lastModified is still null it becomes the current time.
	 * For example, created=null and lastModified=null yield created=startupTime but
	 * lastModified=now, so the two differ.
	 */
	public EntityImpl(String uniqueID,String uniqueName,Date created, Date lastModified) {
		super();
		objectID = new ObjectIDImpl(uniqueID,uniqueName);
		Date modifiedDate = lastModified;
		if (modifiedDate == null)
			modifiedDate = created;

		if (created != null)
			this.created = created;
		else
			this.created = UserServiceImpl.startupTime;

		if (modifiedDate != null)
			this.lastModified = modifiedDate;
		else
			this.lastModified = new Date(System.currentTimeMillis());
	}
	
	public ObjectID getObjectID() {
        return objectID;
	}

	public Date getCreated() {
		return created;
	}

	public Date getLastModified() {

		return lastModified;
	}

	/**
	 * With no metadata set, returns a new empty MetaDataImpl on each call; it is not stored, so
	 * nothing written to it is kept.
	 */
	public MetaData getMetaData() {
		if (this.metadata==null)
			return new MetaDataImpl();
		return this.metadata;
	}

	/**
	 * Same fallback, but set metadata is cast, so a MetaData that is not also ModifiableMetaData
	 * throws ClassCastException.
	 */
	public ModifiableMetaData getModifiableMetaData(){
		if (this.metadata==null)
			return new MetaDataImpl();
		return (ModifiableMetaData)this.metadata;
	}
	
	public void setMetaData(MetaData m) {
		this.metadata=m;
	}

	public int hashCode() {
		if (objectID!=null)
			return objectID.getIdentifier().hashCode();
		return 0;
	}

	/**
	 * Matches on identifier alone and accepts any EntityImpl subclass, so a UserImpl and a
	 * GroupImpl with the same identifier are equal; this agrees with hashCode.
	 */
	public boolean equals(Object o) {
		if (o==null || !(EntityImpl.class.isInstance(o)))
			return false;
		final EntityImpl other=(EntityImpl)o;
		if (this.objectID==null || other.objectID==null)
			return false;
		return (this.objectID.getIdentifier().equals(other.objectID.getIdentifier()));
	}

}
