/* Stand-in for the application server's registry exception: no such user or group. */
package com.ibm.websphere.security;

public class EntryNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntryNotFoundException(String message) {
        super(message);
    }
}
