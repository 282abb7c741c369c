/* Stand-in for the mashup server's API type: read access to name/value metadata. */
package com.ibm.mashups;

import java.util.Collection;

public interface MetaData {
    Collection<String> getNames();

    String getValue(String name);
}
