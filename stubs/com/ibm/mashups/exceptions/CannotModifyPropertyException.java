/* Stand-in for the mashup server's API exception: a metadata property cannot be changed. */
package com.ibm.mashups.exceptions;

public class CannotModifyPropertyException extends Exception {
    private static final long serialVersionUID = 1L;

    public CannotModifyPropertyException(String message) {
        super(message);
    }
}
