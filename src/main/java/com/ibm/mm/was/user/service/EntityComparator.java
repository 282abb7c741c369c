/*
 * Orders Entity objects by the integer order held in EntityImpl, so lists of users and groups can
 * be sorted by that value.
 */
package com.ibm.mm.was.user.service;

import com.ibm.mashups.user.Entity;

import java.util.Comparator;

public class EntityComparator implements Comparator<Entity> {
  private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
                                               ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
                                               " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
                                               "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
                                               "with IBM Corp."; //$NON-NLS-1$

  /**
   * Both arguments are cast to EntityImpl, so any other Entity type throws ClassCastException; the
   * result is the difference of the two orders, e.g. orders 3 and 5 give -2, putting the first
   * ahead.
   */
  public int compare(Entity o1, Entity o2) {
    final EntityImpl e1=(EntityImpl)o1;
    final EntityImpl e2=(EntityImpl)o2;
    return e1.getOrder()-e2.getOrder();
  }

}
