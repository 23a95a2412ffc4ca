/*
 * Stores one authenticator's registrations, ASMToken, AK configuration and named values as a
 * single Content object, which is serialized to JSON, encrypted with the CryptoModule and kept in
 * one app file. read() decrypts and parses the whole file, and write() replaces the whole file.
 * Every getter therefore sees the current file, and every change is a read-modify-write done under
 * the static LOCK. LOCK is shared by all instances in the process, so two databases over the same
 * file cannot interleave their updates.
 */
package com.dorrotro.android.uaf.asmcore;

import android.content.Context;
import android.util.Base64;

import com.garletra.android.framework.tm.core.prov.CryptoModule;
import com.google.gson.Gson;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ASM database of one authenticator: its registrations, the ASMToken and the AK configuration.
 * It is kept encrypted (CryptoModule) in the application file named by the AAID. Every call reads
 * or writes the file, so several instances over the same AAID (the ASM's and the PIN matcher's)
 * always see the same data.
 */
public class AuthenticatorDatabase {
    private static final String TAG = AuthenticatorDatabase.class.getSimpleName();
    /**
     * Static, so one monitor covers every instance and every AAID in the process. The mutators
     * hold it across read() and write(), which take it again; Java monitors are reentrant, so that
     * nesting works.
     */
    protected static final Object LOCK = new Object();

    public static class RegistrationRecord {
        public String appID;
        public String keyID;
        public String keyHandle;
        public String callerID;
        public String userID;
        public long timeStamp;
    }

    /**
     * The stored content of the file.
     */
    protected static class Content {
        String asmToken;
        String akConfig;
        List<RegistrationRecord> registrations = new ArrayList<>();
        /**
         * Filled only through BoundAuthenticatorDatabase.addKeyValue.
         */
        Map<String, String> values = new HashMap<>();
    }

    private final File mFile;
    private final CryptoModule mCryptoModule;
    private final Gson mGson = new Gson();
    private short mAuthenticatorIndex;

    protected AuthenticatorDatabase(String aaid, CryptoModule cryptoModule, Context context) {
        // getFileStreamPath resolves the AAID as a file name in the app's private files directory.
        mFile = context.getFileStreamPath(aaid);
        mCryptoModule = cryptoModule;
    }

    protected Content read() {
        synchronized (LOCK) {
            // A missing file reads as empty content: a null token and config, no registrations and
            // no values. Nothing is created until the first write.
            if (!mFile.exists()) {
                return new Content();
            }
            try (RandomAccessFile file = new RandomAccessFile(mFile, "r")) {
                // Reads the whole encrypted file at once; the decrypted bytes are UTF-8 JSON of
                // Content.
                byte[] data = new byte[(int) file.length()];
                file.readFully(data);
                return mGson.fromJson(new String(mCryptoModule.decrypt(data), Charsets.utf8Charset), Content.class);
            } catch (Exception e) {
                // Any I/O, decryption or JSON error becomes an AsmException with FAILURE, so
                // callers see one failure type.
                throw new AsmException(Outcome.FAILURE, "Failed to read the authenticator database", e);
            }
        }
    }

    protected void write(Content content) {
        synchronized (LOCK) {
            // FileOutputStream truncates the file, so the whole Content is re-encrypted and
            // rewritten on every change.
            try (FileOutputStream output = new FileOutputStream(mFile)) {
                output.write(mCryptoModule.encrypt(mGson.toJson(content).getBytes(Charsets.utf8Charset)));
            } catch (Exception e) {
                throw new AsmException(Outcome.FAILURE, "Failed to write the authenticator database", e);
            }
        }
    }

    public boolean hasRegistrations() {
        return !read().registrations.isEmpty();
    }

    public String getAKConfig() {
        return read().akConfig;
    }

    public void storeAKConfig(String akConfig) {
        synchronized (LOCK) {
            // Holding LOCK around both read and write stops another thread's update from being
            // lost between them.
            Content content = read();
            content.akConfig = akConfig;
            write(content);
        }
    }

    public String getASMToken() {
        return read().asmToken;
    }

    public void storeASMToken(String asmToken) {
        synchronized (LOCK) {
            Content content = read();
            content.asmToken = asmToken;
            write(content);
        }
    }

    public void eraseDatabase() {
        synchronized (LOCK) {
            // A missing file counts as already erased; only a failed delete of an existing file
            // throws.
            if (mFile.exists() && !mFile.delete()) {
                throw new AsmException(Outcome.FAILURE, "Failed to erase the authenticator database");
            }
        }
    }

    /**
     * The index of the authenticator in its kernel, for the commands sent on behalf of this
     * database.
     */
    public void setAuthenticatorIndex(short authenticatorIndex) {
        mAuthenticatorIndex = authenticatorIndex;
    }

    /**
     * Removes the registrations whose user the matcher no longer knows. Registrations without a
     * user ID are kept.
     */
    public void validateUserRegistrations(IMatcher matcher) {
        synchronized (LOCK) {
            Content content = read();
            boolean changed = false;
            // Iterator.remove drops records while the list is walked, without a
            // ConcurrentModificationException.
            for (Iterator<RegistrationRecord> it = content.registrations.iterator(); it.hasNext(); ) {
                RegistrationRecord record = it.next();
                if (record.userID == null) {
                    continue;
                }
                try {
                    if (!matcher.isUserIDValid(Base64.decode(record.userID, Base64.DEFAULT))) {
                        Logger.w(TAG, "Removing the registration of a user the matcher does not know: " + record.keyID);
                        it.remove();
                        changed = true;
                    }
                } catch (AuthenticatorException e) {
                    // A matcher error keeps the record, so only a definite "not valid" answer
                    // removes it.
                    Logger.e(TAG, "Failed to validate the user of registration " + record.keyID, e);
                }
            }
            // The file is rewritten only when something was removed.
            if (changed) {
                write(content);
            }
        }
    }

    public void addRegistration(RegistrationRecord record) {
        synchronized (LOCK) {
            Content content = read();
            content.registrations.add(record);
            write(content);
        }
    }

    /**
     * The list comes from a fresh read(), so changing it does not change the stored data; use
     * addRegistration or removeRegistration for that.
     */
    public List<RegistrationRecord> getRegistrations() {
        return read().registrations;
    }

    public List<RegistrationRecord> getRegistrations(String callerID) {
        List<RegistrationRecord> result = new ArrayList<>();
        for (RegistrationRecord record : read().registrations) {
            // Exact, case-sensitive match on the caller ID.
            if (record.callerID.equals(callerID)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * The registrations of the caller for the AppID; with a non-empty keyIDs list only those with
     * one of the key IDs.
     */
    public List<RegistrationRecord> getRegistrations(String callerID, String appID, List<String> keyIDs) {
        List<RegistrationRecord> result = new ArrayList<>();
        // Filters the caller's records by AppID and key ID. For example, keyIDs ["k1"] keeps only
        // records whose keyID is "k1", while null or [] keeps every record of that AppID.
        for (RegistrationRecord record : getRegistrations(callerID)) {
            if (record.appID.equals(appID) && (keyIDs == null || keyIDs.isEmpty() || keyIDs.contains(record.keyID))) {
                result.add(record);
            }
        }
        return result;
    }

    public void removeRegistration(String callerID, String appID, String keyID) {
        synchronized (LOCK) {
            Content content = read();
            for (Iterator<RegistrationRecord> it = content.registrations.iterator(); it.hasNext(); ) {
                RegistrationRecord record = it.next();
                // All three fields must match; every matching record is removed, duplicates
                // included.
                if (record.callerID.equals(callerID) && record.appID.equals(appID) && record.keyID.equals(keyID)) {
                    it.remove();
                }
            }
            // The file is rewritten even when no record matched.
            write(content);
        }
    }
}
