/* Stand-in for the mashup server's API type: a user's navigation tree and its fragments. */
package com.ibm.mashups.model;

import com.ibm.mashups.ObjectID;

public interface NavigationModel {
    Object getRoot();

    FragmentModel getFragmentModel(ObjectID navigationNodeID);
}
