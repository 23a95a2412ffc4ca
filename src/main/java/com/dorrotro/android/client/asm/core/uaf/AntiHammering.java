/*
 * Keeps the count of failed user verifications as a string under a fixed key in the bound
 * authenticator's database. Every read and write goes to the database, so nothing is cached in
 * this object. Each failure increments the count, and a reset stores zero.
 */
package com.dorrotro.android.client.asm.core.uaf;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.BoundAuthenticatorDatabase;

/**
 * Counts failed user verifications of a bound authenticator in its database, so the count
 * survives the matcher's screens and restarts. Reaching the limit locks the user out: the
 * registrations are removed when deregisterOnLockout is set.
 */
public class AntiHammering implements IMatcher.IAntiHammeringCallback {
    private static final String TAG = AntiHammering.class.getSimpleName();
    private static final String FAILED_COUNT_KEY = "ANTIHAMMERING_FAILED_COUNT";
    private static final int DEFAULT_MAX_FAILED_ATTEMPTS = 10;

    private final BoundAuthenticatorDatabase mDatabase;
    private final int mMaxFailedAttempts;
    private final boolean mDeregisterOnLockout;
    private final AuthenticatorCore mAuthenticator;

    /**
     * @param maxFailedAttempts the limit, or null for the default of 10
     */
    public AntiHammering(AuthenticatorDatabase database, Integer maxFailedAttempts, boolean deregisterOnLockout, AuthenticatorCore authenticator) {
        // The cast throws ClassCastException unless the database is a BoundAuthenticatorDatabase.
        mDatabase = (BoundAuthenticatorDatabase) database;
        // A limit of 0 or 1 locks the user out on the first failure, because a count of 1 already
        // fails the check below.
        mMaxFailedAttempts = (maxFailedAttempts != null) ? maxFailedAttempts : DEFAULT_MAX_FAILED_ATTEMPTS;
        mDeregisterOnLockout = deregisterOnLockout;
        mAuthenticator = authenticator;
    }

    @Override
    public int getFailedCount() {
        String count = mDatabase.getValue(FAILED_COUNT_KEY);
        // A missing value means there have been no failures yet; a stored value that is not a
        // number throws NumberFormatException.
        return (count != null) ? Integer.parseInt(count) : 0;
    }

    /**
     * @return true when this failure reaches the limit (the user is locked out)
     */
    @Override
    public boolean incrementFailedCount() {
        int count = getFailedCount() + 1;
        mDatabase.addKeyValue(FAILED_COUNT_KEY, Integer.toString(count));

        // With the default limit of 10, failures one to nine return false. The tenth stores 10 and
        // locks the user out. Every later failure locks out again, because the count keeps
        // growing.
        if (count < mMaxFailedAttempts) {
            return false;
        }

        Logger.w(TAG, "Too many failed attempts: " + count);
        if (mDeregisterOnLockout) {
            mAuthenticator.deregisterAll();
        }
        return true;
    }

    @Override
    public boolean resetFailedCount() {
        // Stores the string 0 instead of removing the key; getFailedCount reads both as zero.
        mDatabase.addKeyValue(FAILED_COUNT_KEY, "0");
        return true;
    }
}
