/* Stand-in for the application server's propagation helper. */
package com.ibm.wsspi.security.token;

public final class WSSecurityPropagationHelper {
    private WSSecurityPropagationHelper() {
    }

    /** The plain ID out of "user:realm/id" or "group:realm/id"; any other value as it is. */
    public static String getUserFromUniqueID(String uniqueID) {
        if (uniqueID != null && (uniqueID.startsWith("user:") || uniqueID.startsWith("group:"))) {
            return uniqueID.substring(uniqueID.indexOf('/') + 1);
        }
        return uniqueID;
    }
}
