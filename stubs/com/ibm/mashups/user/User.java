/* Stand-in for the mashup server's API type: a user. */
package com.ibm.mashups.user;

public interface User extends Entity {
    String getEmail();

    String getLoginName();

    String getCN();

    String getSN();
}
