/* Stand-in for the mashup server's API type: the identifier and unique name of an object. */
package com.ibm.mashups;

public interface ObjectID {
    String getIdentifier();

    String getUniqueName();
}
