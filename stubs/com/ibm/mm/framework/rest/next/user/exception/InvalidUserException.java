/* Stand-in for the mashup server's exception: the request has no valid user. */
package com.ibm.mm.framework.rest.next.user.exception;

import com.ibm.mm.server.model.user.exception.CannotLoadUserException;

public class InvalidUserException extends CannotLoadUserException {
    private static final long serialVersionUID = 1L;

    public InvalidUserException(String message) {
        super(message);
    }
}
