/* Stand-in for the mashup server's API type: marks a user with administrator rights. */
package com.ibm.mashups.user;

public interface AdminUser extends User {
}
