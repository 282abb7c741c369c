/*
 * Stand-in for the mashup server's persistence bundle: it serves the account provider, whose
 * accounts are kept in accounts.properties under the platform's space root.
 */
package com.ibm.mm.framework.persistence;

import com.ibm.mm.framework.Platform;
import com.ibm.mm.framework.persistence.account.AccountInstanceHome;

import java.io.File;

public final class Activator {
    private Activator() {
    }

    /** The provider of that name, or null when there is none or no space root is set. */
    public static PersistenceProvider getPersistenceHandlerProvider(String name) {
        String spaceRoot = Platform.getInstance().getSpaceRootDir();
        if (!"com.ibm.mm.framework.model.account".equals(name) || spaceRoot == null) {
            return null;
        }
        return new PersistenceProvider(new AccountInstanceHome(new File(spaceRoot, "accounts.properties")));
    }
}
