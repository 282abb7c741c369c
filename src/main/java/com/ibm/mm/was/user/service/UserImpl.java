/*
 * User entity: EntityImpl's identity, dates, metadata and order, plus fixed login name, email, cn
 * and sn values and two mutable flags, extendedAtts and lookedAside, that callers set after
 * construction. Equality is still by identifier only, so two users with the same identifier but
 * different attributes are equal.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mashups.user.User;

import java.util.Date;

public class UserImpl extends EntityImpl implements User {
	 private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
     ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
     " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
     "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
     "with IBM Corp."; //$NON-NLS-1$

	/**
	 * Unlike EntityImpl.toString it reads metadata through getMetaData, so unset metadata prints
	 * as an empty MetaDataImpl rather than null; loginName is not printed.
	 */
	public String toString() {
		final StringBuilder sb=new StringBuilder(this.getClass().getName());
		sb.append("[objectID=").append(getObjectID());//$NON-NLS-1$
		sb.append(",created=").append(getCreated());//$NON-NLS-1$
		sb.append(",lastModified=").append(getLastModified());//$NON-NLS-1$
		sb.append(",metadata=").append(getMetaData());//$NON-NLS-1$
		sb.append(",order=").append(getOrder());//$NON-NLS-1$
		sb.append(",email=").append(getEmail());//$NON-NLS-1$
		sb.append(",cn=").append(getCN());//$NON-NLS-1$
		sb.append(",sn=").append(getSN());//$NON-NLS-1$
		sb.append(",extendedAtts=").append(isExtendedAtts());//$NON-NLS-1$
		sb.append(",lookedAside=").append(isLookedAside());//$NON-NLS-1$
		sb.append("]");//$NON-NLS-1$
		return sb.toString();
	}
    private final String email;
    private final String loginName;
    private final String cn;
    private final String sn;
    private boolean extendedAtts;
    private boolean lookedAside=false;
	/**
	 * The userid parameter becomes loginName; both flags start false, and the dates follow the
	 * EntityImpl fallbacks.
	 */
	public UserImpl(String uniqueID,String uniqueName,String userid,String email,String cn,String sn,Date created, Date lastModified) {
		super(uniqueID,uniqueName,created, lastModified);
		this.email=email;
        this.loginName=userid;
        this.cn=cn;
        this.sn=sn;
        this.extendedAtts=false;
	}
	public String getEmail() {
		return this.email;
	}
	public String getLoginName() {
		return this.loginName;
	}
	public String getCN() {
		return this.cn;
	}
	public String getSN() {
		return this.sn;
	}
	public boolean isExtendedAtts() {
		return this.extendedAtts;
	}
	public void setExtendedAtts(boolean b) {
		this.extendedAtts=b;
	}
	public boolean isLookedAside() {
		return lookedAside;
	}
	public void setLookedAside(boolean lookedAside) {
		this.lookedAside=lookedAside;
	}
	
}
