/* Stand-in for the mashup server's interface that describes the attributes of users and groups. */
package com.ibm.mm.framework.rest.next.user;

import com.ibm.mm.server.model.user.exception.CannotLoadUserException;

import java.util.Set;

public interface AttributeHandler {
    Set<Attribute> getAttributes(String uniqueName, String realm) throws CannotLoadUserException;
}
