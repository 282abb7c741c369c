/*
 * Stand-in for the mashup server's user cache: entries kept under a unique ID and a unique name.
 * One cache lives as long as the platform set up by the host; a new platform starts an empty one.
 */
package com.ibm.mm.server.model.user.persist;

import com.ibm.mm.framework.Platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserCache {
    private static UserCache instance;

    private final Platform platform;
    private final Map<String, UserEntityCache> byID = new ConcurrentHashMap<String, UserEntityCache>();
    private final Map<String, UserEntityCache> byName = new ConcurrentHashMap<String, UserEntityCache>();

    private UserCache(Platform platform) {
        this.platform = platform;
    }

    public static synchronized UserCache getInstance() {
        if (instance == null || instance.platform != Platform.getInstance()) {
            instance = new UserCache(Platform.getInstance());
        }
        return instance;
    }

    public UserEntityCache getUserByUniqueID(String uniqueID) {
        return uniqueID == null ? null : byID.get(uniqueID);
    }

    public UserEntityCache getUserByUniqueName(String uniqueName) {
        return uniqueName == null ? null : byName.get(uniqueName);
    }

    public void put(String uniqueID, String uniqueName, UserEntityCache entry) {
        if (uniqueID != null) {
            byID.put(uniqueID, entry);
        }
        if (uniqueName != null) {
            byName.put(uniqueName, entry);
        }
    }

    /** Drops the entry held under that key, as unique ID or as unique name. */
    public void remove(String key) {
        if (key != null) {
            byID.remove(key);
            byName.remove(key);
        }
    }
}
