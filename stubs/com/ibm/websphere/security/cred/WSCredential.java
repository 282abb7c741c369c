/* Stand-in for the application server's credential: the security names of a logged-in user. */
package com.ibm.websphere.security.cred;

public class WSCredential {
    private final String securityName;
    private final String uniqueSecurityName;

    public WSCredential(String securityName, String uniqueSecurityName) {
        this.securityName = securityName;
        this.uniqueSecurityName = uniqueSecurityName;
    }

    public String getSecurityName() {
        return securityName;
    }

    public String getUniqueSecurityName() {
        return uniqueSecurityName;
    }
}
