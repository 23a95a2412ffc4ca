/*
 * Keeps registered credentials in two tables of the SDK database, MobileCredential and
 * SharedCredentials, linked by the raw credential id. addMobileCredential parses the cloud's
 * registration JSON fully before writing and stores rows in both tables in one transaction. It
 * then reads the row back through getMobileCredential, which scans the full list from
 * getMobileCredentials. Every method opens its own database through the opener and closes it
 * before returning, so no connection is held between calls. Deletion is deferred into a
 * Completable and clears the credential's rows from every dependent table before its own row.
 */
package com.mellarel.security.mobileaccess;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;

/**
 * Stores, reads and deletes the credentials registered on this device, which are kept in the SDK
 * database.
 */
class MobileCredentialService {
    /**
     * Supplies a fresh database for each operation; each caller closes it with try-with-resources.
     */
    @NonNull private final DatabaseOpener mDatabaseOpener;

    MobileCredentialService(@NonNull FidoService fidoService, @NonNull DatabaseOpener databaseOpener) {
        mDatabaseOpener = databaseOpener;
    }

    /**
     * Stores the credential the cloud returned on registration, with its shared credentials, in
     * one transaction, and gives it as stored.
     */
    @NonNull
    MobileCredential addMobileCredential(@NonNull JSONObject json) throws JSONException, ParseException {
        // The JSON id is Base64 text; the database stores and compares the decoded bytes.
        byte[] credentialId = Base64.decode(json.getString("credentialId"), Base64.NO_WRAP);
        // An ISO-8601 instant in UTC, to the second
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this the parser would use the device's time zone and shift every stored instant
        // by its offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Stored as epoch milliseconds. Text that does not match the pattern, such as seconds with
        // a fraction, throws ParseException before anything is written.
        long registeredDate = format.parse(json.getString("registeredDate")).getTime();
        int facilityId = json.getInt("facilityId");
        String facilityName = json.getString("facilityName");
        String sessionUri = json.getJSONObject("session").getString("href");
        // All JSON is read before the database is opened, so a missing field throws JSONException
        // and leaves the tables untouched.
        JSONArray shared = json.getJSONArray("sharedCredentials");
        List<String> sharedNames = new ArrayList<>();
        for (int i = 0; i < shared.length(); i++) {
            sharedNames.add(shared.getJSONObject(i).getString("facilityName"));
        }
        try (Database database = mDatabaseOpener.openDatabase()) {
            // Inside the transaction the credential row is written first, then one
            // SharedCredentials row per shared site name; a repeated name gets a row each time.
            database.runInTransaction(() -> {
                // The two flags are optional in the JSON: optBoolean gives false when a flag is
                // absent, and false is stored as 0.
                database.execute("INSERT INTO MobileCredential(CredentialID, FacilityId, FacilityName, RegisteredDate, SecondFactor, Revoked, SessionUri) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?)",
                        credentialId, facilityId, facilityName, registeredDate,
                        json.optBoolean("secondFactor") ? 1 : 0, json.optBoolean("revoked") ? 1 : 0, sessionUri);
                for (String name : sharedNames) {
                    database.execute("INSERT INTO SharedCredentials(CredentialID, FacilityName) VALUES (?, ?)", credentialId, name);
                }
            });
        }
        // Reads the row back so the caller gets the stored form; requireNonNull throws only if the
        // row written above cannot be found again.
        return Objects.requireNonNull(getMobileCredential(credentialId));
    }

    /**
     * The credentials in the order they were registered.
     */
    @NonNull
    Collection<MobileCredential> getMobileCredentials() {
        // Two queries on one open database: shared rows are grouped first so that each credential
        // row picks up its list with a single map lookup.
        try (Database database = mDatabaseOpener.openDatabase()) {
            // The shared credentials are keyed by the Base64 credential id, since arrays do not
            // compare by content.
            Map<String, List<SharedCredential>> sharedCredentials = new HashMap<>();
            try (Cursor cursor = database.query("SELECT CredentialID, FacilityName FROM SharedCredentials")) {
                while (cursor.moveToNext()) {
                    // For example the bytes 01 02 03 become the key "AQID", the same string the
                    // credential loop builds below.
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
            // Ordered by the stored millisecond value, so the list runs from the oldest
            // registration to the newest.
            try (Cursor cursor = database.query("SELECT CredentialID, FacilityId, FacilityName, RegisteredDate, SecondFactor, Revoked, SessionUri " +
                    "FROM MobileCredential ORDER BY RegisteredDate")) {
                while (cursor.moveToNext()) {
                    byte[] credentialId = cursor.getBlob(0);
                    // Null when the credential has no shared rows; such credentials get an empty
                    // list below.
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
        // A linear scan that loads every credential and all shared rows, so its cost grows with
        // the number stored.
        for (MobileCredential credential : getMobileCredentials()) {
            // Byte arrays are compared by content here; the cast holds because
            // getMobileCredentials builds only DefaultMobileCredential objects.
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
        // Nothing is deleted until subscription, and each subscription repeats the deletes;
        // failures, such as an id that is not valid Base64, arrive as the Completable's error.
        return Completable.fromAction(() -> {
            byte[] credentialId = Base64.decode(mobileCredential.getId(), Base64.NO_WRAP);
            try (Database database = mDatabaseOpener.openDatabase()) {
                database.runInTransaction(() -> {
                    // Dependent rows go before the credential row itself; a table with no rows for
                    // this id is simply not matched.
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
