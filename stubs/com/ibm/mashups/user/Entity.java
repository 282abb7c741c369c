/* Stand-in for the mashup server's API type: a user or a group. */
package com.ibm.mashups.user;

import com.ibm.mashups.MetaData;
import com.ibm.mashups.ObjectID;

import java.util.Date;

public interface Entity {
    ObjectID getObjectID();

    Date getCreated();

    Date getLastModified();

    MetaData getMetaData();
}
