/* Stand-in for the mashup server's API type: a group. */
package com.ibm.mashups.user;

public interface Group extends Entity {
}
