/* Stand-in for the mashup server's account: the internal oid given to one external user ID. */
package com.ibm.mm.framework.persistence.account;

public class AccountInstance {
    private final String oid;
    private final String externalId;

    public AccountInstance(String oid, String externalId) {
        this.oid = oid;
        this.externalId = externalId;
    }

    public String getOid() {
        return oid;
    }

    public String getExternalId() {
        return externalId;
    }
}
