/*
 * Stand-in for the application server's subject access. The host logs a user in by running the
 * request under a JAAS subject (Subject.doAs) whose public credentials hold a WSCredential.
 */
package com.ibm.websphere.security.auth;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class WSSubject {
    private WSSubject() {
    }

    /** The subject of the current access control context, or null. */
    @SuppressWarnings("removal")
    public static Subject getCallerSubject() {
        return Subject.getSubject(AccessController.getContext());
    }

    /** No separate run-as identity is kept: the run-as subject is the caller's. */
    public static Subject getRunAsSubject() {
        return getCallerSubject();
    }
}
