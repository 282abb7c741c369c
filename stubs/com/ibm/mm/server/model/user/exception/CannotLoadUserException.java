/* Stand-in for the mashup server's exception: a user or group cannot be loaded. */
package com.ibm.mm.server.model.user.exception;

public class CannotLoadUserException extends Exception {
    private static final long serialVersionUID = 1L;

    public CannotLoadUserException(String message) {
        super(message);
    }

    public CannotLoadUserException(Throwable cause) {
        super(cause);
    }
}
