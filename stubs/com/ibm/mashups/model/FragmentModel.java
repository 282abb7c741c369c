/* Stand-in for the mashup server's API type: the fragments of one navigation node. */
package com.ibm.mashups.model;

public interface FragmentModel {
    Object getRoot();
}
