/* Stand-in for the mashup server's persistence exception: the data store failed. */
package com.ibm.mm.framework.persistence.exceptions;

public class DataBackendException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataBackendException(String message, Throwable cause) {
        super(message, cause);
    }
}
