/*
 * Immutable pair of a unique identifier and a unique name that serves as an entity's ObjectID;
 * EntityImpl's equals and hashCode use only the identifier.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mashups.ObjectID;

public class ObjectIDImpl implements ObjectID {
	 private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
     ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
     " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
     "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
     "with IBM Corp."; //$NON-NLS-1$
	private final String uniqueID;
	private final String uniqueName;
	/**
	 * Both values are stored as given; null is accepted for either.
	 */
	public ObjectIDImpl(String uid,String uname) {
		super();
		this.uniqueID=uid;
		this.uniqueName=uname;
	}
	public String getIdentifier() {
		return this.uniqueID;
	}
	public String getUniqueName() {
		return this.uniqueName;
	}
	
	@Override
	public String toString() {
		// Produces the runtime class name followed by both fields, e.g. u1 and n1 give
		// com.ibm.mm.was.user.service.ObjectIDImpl[uniqueID=u1,uniqueName=n1].
		final StringBuilder sb=new StringBuilder(getClass().getName()).append("[");//$NON-NLS-1$
		sb.append("uniqueID=").append(this.uniqueID);//$NON-NLS-1$
		sb.append(",uniqueName=").append(this.uniqueName);//$NON-NLS-1$
		sb.append("]");//$NON-NLS-1$
		return sb.toString();
	}
	
	
}
