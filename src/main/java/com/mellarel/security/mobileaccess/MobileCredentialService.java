package com.mellarel.security.mobileaccess;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Completable;

/**
 * Reads and deletes the credentials registered on this device, which are kept in the SDK
 * database.
 */
class MobileCredentialService {
    @NonNull private final DatabaseOpener mDatabaseOpener;

    MobileCredentialService(@NonNull FidoService fidoService, @NonNull DatabaseOpener databaseOpener) {
        mDatabaseOpener = databaseOpener;
    }

    /**
     * The credentials in the order they were registered.
     */
    @NonNull
    Collection<MobileCredential> getMobileCredentials() {
        try (Database database = mDatabaseOpener.openDatabase()) {
            // The shared credentials are keyed by the Base64 credential id, since arrays do not
            // compare by content.
            Map<String, List<SharedCredential>> sharedCredentials = new HashMap<>();
            try (Cursor cursor = database.query("SELECT CredentialID, FacilityName FROM SharedCredentials")) {
                while (cursor.moveToNext()) {
                    String id = Base64.encodeToString(cursor.getBlob(0), Base64.NO_WRAP);
                    List<SharedCredential> list = sharedCredentials.get(id);
                    if (list == null) {
                        list = new ArrayList<>();
                        sharedCredentials.put(id, list);
                    }
                    list.add(new SharedCredential(cursor.getString(1)));
                }
            }

            List<MobileCredential> credentials = new ArrayList<>();
            try (Cursor cursor = database.query("SELECT CredentialID, FacilityId, FacilityName, RegisteredDate, SecondFactor, Revoked, SessionUri " +
                    "FROM MobileCredential ORDER BY RegisteredDate")) {
                while (cursor.moveToNext()) {
                    byte[] credentialId = cursor.getBlob(0);
                    List<SharedCredential> shared = sharedCredentials.get(Base64.encodeToString(credentialId, Base64.NO_WRAP));
                    credentials.add(new DefaultMobileCredential(credentialId,
                            cursor.getInt(1),
                            cursor.getString(2),
                            new Date(cursor.getLong(3)),
                            cursor.getInt(4) != 0,
                            cursor.getInt(5) != 0,
                            URI.create(cursor.getString(6)),
                            shared == null ? Collections.emptyList() : shared));
                }
            }
            return credentials;
        }
    }

    /**
     * The credential with this raw id, or null if there is none.
     */
    @Nullable
    MobileCredential getMobileCredential(@NonNull byte[] credentialId) {
        for (MobileCredential credential : getMobileCredentials()) {
            if (Arrays.equals(((DefaultMobileCredential) credential).getCredentialId(), credentialId)) {
                return credential;
            }
        }
        return null;
    }

    /**
     * Deletes the credential and everything the SDK keeps for it, in one transaction, when
     * subscribed.
     */
    @NonNull
    Completable deleteMobileCredential(@NonNull MobileCredential mobileCredential) {
        return Completable.fromAction(() -> {
            byte[] credentialId = Base64.decode(mobileCredential.getId(), Base64.NO_WRAP);
            try (Database database = mDatabaseOpener.openDatabase()) {
                database.runInTransaction(() -> {
                    database.execute("DELETE FROM SharedCredentials WHERE CredentialID = ?", credentialId);
                    database.execute("DELETE FROM Notifications WHERE CredentialID = ?", credentialId);
                    database.execute("DELETE FROM SaltoKeys WHERE CredentialID = ?", credentialId);
                    database.execute("DELETE FROM SiteE2eKeys WHERE CredentialID = ?", credentialId);
                    database.execute("DELETE FROM DigitalIds WHERE CredentialID = ?", credentialId);
                    database.execute("DELETE FROM TotpSecrets WHERE CredentialID = ?", credentialId);
                    database.execute("DELETE FROM MobileCredential WHERE CredentialID = ?", credentialId);
                });
            }
        });
    }
}
