/* Stand-in for the application server's security helper: server security follows platform.securityEnabled. */
package com.ibm.websphere.security;

import com.ibm.mm.framework.Platform;

public final class WSSecurityHelper {
    private WSSecurityHelper() {
    }

    public static boolean isServerSecurityEnabled() {
        return Platform.getInstance().isSecurityEnabled();
    }
}
