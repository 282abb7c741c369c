/* Stand-in for the mashup server's persistence provider: hands out its resource home. */
package com.ibm.mm.framework.persistence;

public class PersistenceProvider {
    private final Object resourceHome;

    public PersistenceProvider(Object resourceHome) {
        this.resourceHome = resourceHome;
    }

    public Object getResourceHome() {
        return resourceHome;
    }
}
