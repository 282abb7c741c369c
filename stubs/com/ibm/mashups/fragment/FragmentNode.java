/* Stand-in for the mashup server's API type: a fragment, holding metadata. */
package com.ibm.mashups.fragment;

import com.ibm.mashups.MetaData;

public interface FragmentNode {
    MetaData getMetaData();
}
