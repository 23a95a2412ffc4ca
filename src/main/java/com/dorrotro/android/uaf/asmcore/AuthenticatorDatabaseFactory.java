/*
 * Chooses the database class for an authenticator: a roaming one gets the plain
 * AuthenticatorDatabase, any other gets a BoundAuthenticatorDatabase with named values. Both open
 * the same AAID-named file.
 */
package com.dorrotro.android.uaf.asmcore;

import android.content.Context;

import com.garletra.android.framework.tm.core.prov.CryptoModule;

/**
 * Opens the database of an authenticator: a bound authenticator gets a BoundAuthenticatorDatabase.
 */
public class AuthenticatorDatabaseFactory {

    /**
     * @param akProcessor the authenticator's processor; may be null when only the stored data is
     *                    needed
     */
    public static AuthenticatorDatabase createAuthenticatorStore(boolean roaming, String aaid, CryptoModule cryptoModule, Context context, AKProcessor akProcessor) {
        // Only the bound subclass has getValue and addKeyValue.
        if (roaming) {
            return new AuthenticatorDatabase(aaid, cryptoModule, context);
        }
        return new BoundAuthenticatorDatabase(aaid, cryptoModule, context);
    }
}
