/*
 * Group entity that adds nothing to EntityImpl; it implements the Group interface, with identity,
 * dates, metadata and order all inherited.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mashups.user.Group;

import java.util.Date;

public class GroupImpl extends EntityImpl implements Group {
	 private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
   ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
   " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
   "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
   "with IBM Corp."; //$NON-NLS-1$


	/**
	 * Dates follow the EntityImpl fallbacks: a null lastModified takes created, and a null created
	 * takes the service startup time.
	 */
	public GroupImpl(String uniqueID,String uniqueName,Date created, Date lastModified) {
		super(uniqueID,uniqueName,created, lastModified);
	}
	
}
