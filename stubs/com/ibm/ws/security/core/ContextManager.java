/* Stand-in for the application server's security context manager. */
package com.ibm.ws.security.core;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class ContextManager {
    /** Runs the action privileged; a checked exception it throws comes back as PrivilegedActionException. */
    public Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
        return AccessController.doPrivileged(action);
    }
}
