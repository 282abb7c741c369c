/* Stand-in for the mashup server's configuration service: named settings, read as the callers need them. */
package com.ibm.mm.framework.services;

public interface IConfigService {
    /** The value, or null when it is not set. */
    String getString(String key);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    int getInteger(String key, int defaultValue);

    /** The comma-separated values, each trimmed, or null when the key is not set. */
    String[] getStrings(String key);
}
