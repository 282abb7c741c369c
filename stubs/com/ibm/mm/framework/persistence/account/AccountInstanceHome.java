/*
 * Stand-in for the mashup server's account store. Each external ID gets one oid, kept in a
 * properties file (oid=externalId), so it lasts across starts and every holder of the file sees it.
 */
package com.ibm.mm.framework.persistence.account;

import com.ibm.mm.framework.persistence.exceptions.DataBackendException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class AccountInstanceHome {
    private final File store;

    public AccountInstanceHome(File store) {
        this.store = store;
    }

    /** The account of that external ID, made on first use. */
    public AccountInstance provisionAccount(String externalId) throws DataBackendException {
        synchronized (AccountInstanceHome.class) {
            try {
                Properties accounts = load();
                for (Map.Entry<Object, Object> e : accounts.entrySet()) {
                    if (e.getValue().equals(externalId)) {
                        return new AccountInstance((String) e.getKey(), externalId);
                    }
                }
                String oid = String.valueOf(accounts.size() + 1);
                accounts.setProperty(oid, externalId);
                store.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(store)) {
                    accounts.store(out, "account oid = external ID");
                }
                return new AccountInstance(oid, externalId);
            } catch (IOException | RuntimeException e) {
                throw new DataBackendException("Cannot provision the account of " + externalId, e);
            }
        }
    }

    /** The account of that oid, or null. */
    public AccountInstance getAccountByOid(String oid) throws DataBackendException {
        synchronized (AccountInstanceHome.class) {
            try {
                String externalId = load().getProperty(oid);
                return externalId == null ? null : new AccountInstance(oid, externalId);
            } catch (IOException e) {
                throw new DataBackendException("Cannot read the account " + oid, e);
            }
        }
    }

    private Properties load() throws IOException {
        Properties accounts = new Properties();
        if (store.exists()) {
            try (InputStream in = new FileInputStream(store)) {
                accounts.load(in);
            }
        }
        return accounts;
    }
}
