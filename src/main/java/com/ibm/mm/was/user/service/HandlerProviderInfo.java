/*
 * Plain record for one handler extension: its id, title, security flag and handler instance,
 * filled field by field by HandlerManager. When several extensions share an id, the first record
 * keeps the later ones in hInfoList.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mm.was.user.service.handler.WASUserHandler;

import java.util.ArrayList;
import java.util.List;

class HandlerProviderInfo {
	 private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
     ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
     " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
     "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
     "with IBM Corp."; //$NON-NLS-1$
	 public String title;
	 public String handlerid;
	 public WASUserHandler handlerProvider;
	 /**
	  * Null until the first duplicate arrives; add creates the list lazily.
	  */
	 public List<HandlerProviderInfo> hInfoList=null;
	 public boolean security;
	 public void add(HandlerProviderInfo info) {
		 if (hInfoList == null)
			 hInfoList = new ArrayList<HandlerProviderInfo>();
		 hInfoList.add(info);
	 }
}
