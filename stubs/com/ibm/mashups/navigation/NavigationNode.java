/* Stand-in for the mashup server's API type: a node of the navigation tree. */
package com.ibm.mashups.navigation;

import com.ibm.mashups.ObjectID;

public interface NavigationNode {
    ObjectID getObjectID();
}
