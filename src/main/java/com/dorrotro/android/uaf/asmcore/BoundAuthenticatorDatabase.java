/*
 * Adds named string values to the stored Content of a bound authenticator. They are read and
 * written through the same encrypted file and LOCK as the rest of the database.
 */
package com.dorrotro.android.uaf.asmcore;

import android.content.Context;

import com.garletra.android.framework.tm.core.prov.CryptoModule;

/**
 * Database of a bound (not roaming) authenticator. Besides the registrations it keeps named
 * values for the authenticator's own use (PIN enrolment, failed attempt count).
 */
public class BoundAuthenticatorDatabase extends AuthenticatorDatabase {

    protected BoundAuthenticatorDatabase(String aaid, CryptoModule cryptoModule, Context context) {
        super(aaid, cryptoModule, context);
    }

    /**
     * Null when the key was never stored.
     */
    public String getValue(String key) {
        return read().values.get(key);
    }

    public void addKeyValue(String key, String value) {
        synchronized (LOCK) {
            Content content = read();
            // Put replaces any earlier value stored under the same key.
            content.values.put(key, value);
            write(content);
        }
    }
}
