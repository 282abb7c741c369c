/* Stand-in for the mashup server's exception: a bundle or provider that is needed is not there. */
package com.ibm.mm.server.model.catalog.exceptions;

public class ActivatorIsNullException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
