/* Stand-in for the mashup server's cache entry: a user with its groups. */
package com.ibm.mm.server.model.user.persist;

import com.ibm.mashups.user.Group;
import com.ibm.mashups.user.User;

import java.util.Set;

public class UserEntityCache {
    private final User user;
    private final Set<Group> membership;

    public UserEntityCache(User user, Set<Group> membership) {
        this.user = user;
        this.membership = membership;
    }

    public User getUser() {
        return user;
    }

    public Set<Group> getMembership() {
        return membership;
    }
}
