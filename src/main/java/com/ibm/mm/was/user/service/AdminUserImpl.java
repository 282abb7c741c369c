/*
 * An administrator user that keeps all its state in UserImpl, built either from raw identity
 * fields or from another User's identity fields, dates and metadata.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mashups.user.AdminUser;
import com.ibm.mashups.user.User;

import java.util.Date;

public class AdminUserImpl extends UserImpl implements AdminUser {
	
	public AdminUserImpl(String objectIDStr, String uniqueNameStr, String loginName, String email,
			String cn, String sn, Date created, Date modified) {
		super(objectIDStr, uniqueNameStr, loginName, email, cn, sn, created, modified);
	}
	
	public AdminUserImpl(User user) {
		super(user.getObjectID().getIdentifier(), user.getObjectID().getUniqueName(), user.getLoginName(), user.getEmail(), user.getCN(), user.getSN(),
				user.getCreated(), user.getLastModified());
		// Metadata is not a super constructor argument, so it is carried over separately after
		// super.
		this.setMetaData(user.getMetaData());
	}

}
