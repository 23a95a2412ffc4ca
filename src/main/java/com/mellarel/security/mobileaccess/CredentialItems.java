/*
 * Pulls each credential's items from the cloud into the local database and serves them back. sync
 * picks a start URI: the stored LastUpdateUri, or else the session's updates link found through
 * link. It then loops: request fetches a page with the cached token, signing in through signIn
 * when needed, and store writes the page's rows plus its next link. The getters read those tables
 * without any network access, and getTotpCodes derives codes from the stored secrets through totp.
 * The token map is shared by every request, while the rows and AndroidKeyStore entries made by
 * store are what the getters and getDevicePublicKeyHex later read.
 */
package com.mellarel.security.mobileaccess;

import android.database.Cursor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import rx.Observable;
import rx.functions.Func1;

/**
 * The items the cloud issues to each credential, kept in step with the session's updates pages
 * (broadcast notifications, digital IDs, Salto keys, the site's E2E key and the TOTP secret), and
 * the push token posted to the session's notificationToken link. The calls block, so they run on
 * the one thread of {@link #mExecutor}, one at a time. A credential signs in (a FIDO prompt) when
 * it has no token yet, and once more when a request answers 401.
 *
 * Page: {"broadcastNotifications":[{"title","body","occurrenceTime"}], "digitalIds":[{"id",
 * "name","statusValue","statusType","frontSide","rearSide"?}], "saltoKeys":[{"saltoServerId",
 * "name","value","expiryTime"?}], "siteE2eKey", "totpSecret", "next":{"href"}}: binary values in
 * Base64, times "yyyy-MM-dd'T'HH:mm:ss" in UTC, members left out when the page has none.
 */
class CredentialItems {
    /**
     * Passed as the timeout to each network service and to authenticateCredential.
     */
    private static final int TIMEOUT_SECS = 60;
    /**
     * RFC 6238 with its defaults: HMAC-SHA1 over 30 s steps counted from the epoch, 6 digits.
     */
    static final long TOTP_PERIOD_MILLIS = 30_000;

    /**
     * A single thread, so the tasks queued here run strictly in order, one at a time.
     */
    @NonNull final Executor mExecutor = Executors.newSingleThreadExecutor();
    @NonNull private final MobileAccessImpl mSdk;
    /**
     * Cached JWTs keyed by the credential's Base64 id as getId returns it; signIn puts each new
     * token here, replacing the one that drew a 401.
     */
    @NonNull private final Map<String, Jwt> mTokens = new ConcurrentHashMap<>();

    CredentialItems(@NonNull MobileAccessImpl sdk) {
        mSdk = sdk;
    }

    /**
     * Follows the credential's pages from the stored next link (the session's updates link the
     * first time) until a page with no items, storing each page with its next link in one
     * transaction. Gives the ids of the notifications added.
     */
    @NonNull
    List<Long> sync(@NonNull MobileCredential credential) throws Exception {
        // The id arrives as Base64 text while the tables hold it as a blob, so it is decoded once
        // and reused for every statement.
        byte[] credentialId = Base64.decode(credential.getId(), Base64.NO_WRAP);
        String lastUpdateUri = null;
        // Query arguments are strings only, so the blob is matched through SQLite's hex(), which
        // yields uppercase; this class's hex() gives lowercase, hence toUpperCase. Example: bytes
        // 0x0a 0xff give "0AFF" on both sides.
        try (Database database = mSdk.openDatabase();
             Cursor cursor = database.query("SELECT LastUpdateUri FROM MobileCredential WHERE hex(CredentialID) = ?", hex(credentialId).toUpperCase(Locale.ROOT))) {
            if (cursor.moveToNext()) {
                lastUpdateUri = cursor.getString(0);
            }
        }
        // A stored link resumes where the last sync stopped; with none, one extra session GET
        // finds the updates link.
        URI uri = lastUpdateUri != null ? URI.create(lastUpdateUri) : link(credential, "updates");
        List<Long> added = new ArrayList<>();
        boolean more = true;
        while (more) {
            // Copied to a fresh local on each pass because the lambda may only capture effectively
            // final variables, and uri is reassigned below.
            URI page = uri;
            JSONObject json = request(credential, service -> service.get(page), 200);
            // Every page, the last one included, must carry a next link; getJSONObject throws a
            // JSONException when it is missing, which ends the sync with nothing stored for that
            // page.
            uri = URI.create(json.getJSONObject("next").getString("href"));
            // The empty page still stores its next link, so the following sync asks from there
            // rather than replaying old pages. Example: pages A (items), B (items) and C (empty)
            // mean three requests, three transactions, and LastUpdateUri set to C's next link.
            more = store(credentialId, json, uri, added);
        }
        return added;
    }

    /**
     * Posts the push token to the credential's notificationToken link.
     */
    void sendToken(@NonNull MobileCredential credential, @NonNull String token) throws Exception {
        URI uri = link(credential, "notificationToken");
        JSONObject body = new JSONObject().put("token", token);
        // Only a 204 is accepted; any other status except 404 raises
        // InvalidHttpStatusCodeException.
        request(credential, service -> service.post(uri, body), 204);
    }

    /**
     * Stores what the page carries and its next link; false when it carried no items.
     */
    private boolean store(@NonNull byte[] credentialId, @NonNull JSONObject page, @NonNull URI next, @NonNull List<Long> added) throws Exception {
        // Statements and their arguments are collected in parallel lists first, so every parse
        // error (missing member, bad Base64, unknown status type, malformed UUID or time) is
        // thrown before the database is touched.
        List<String> statements = new ArrayList<>();
        List<Object[]> arguments = new ArrayList<>();
        JSONArray notifications = page.optJSONArray("broadcastNotifications");
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            // A plain INSERT, so a notification sent twice yields two rows; each new row starts
            // with Status 0.
            statements.add("INSERT INTO Notifications(CredentialID, Title, Body, OccurrenceTime, Status) VALUES(?, ?, ?, ?, 0)");
            arguments.add(new Object[]{credentialId, notification.optString("title"), notification.optString("body"),
                    parseTime(notification.getString("occurrenceTime"))});
        }
        JSONArray digitalIds = page.optJSONArray("digitalIds");
        for (int i = 0; digitalIds != null && i < digitalIds.length(); i++) {
            JSONObject digitalId = digitalIds.getJSONObject(i);
            String rearSide = digitalId.optString("rearSide", null);
            statements.add("INSERT OR REPLACE INTO DigitalIds(CredentialID, DigitalId, Name, StatusValue, StatusType, FrontSide, RearSide) VALUES(?, ?, ?, ?, ?, ?, ?)");
            // valueOf(...).name() rejects an unknown status type with IllegalArgumentException and
            // stores the constant's exact name, which getDigitalIds parses back the same way.
            arguments.add(new Object[]{credentialId, decode(digitalId.getString("id")), digitalId.getString("name"), digitalId.getString("statusValue"),
                    DigitalIdStatusType.valueOf(digitalId.getString("statusType")).name(), decode(digitalId.getString("frontSide")),
                    rearSide == null ? null : decode(rearSide)});
        }
        JSONArray saltoKeys = page.optJSONArray("saltoKeys");
        for (int i = 0; saltoKeys != null && i < saltoKeys.length(); i++) {
            JSONObject saltoKey = saltoKeys.getJSONObject(i);
            // optString with a null fallback tells an absent expiry, stored as NULL, from a
            // present one; rearSide, siteE2eKey and totpSecret use the same pattern.
            String expiryTime = saltoKey.optString("expiryTime", null);
            statements.add("INSERT OR REPLACE INTO SaltoKeys(CredentialID, SaltoServerId, Name, Value, ExpiryTime) VALUES(?, ?, ?, ?, ?)");
            // The UUID round trip rejects a malformed server id and stores it in the canonical
            // lowercase form that getSaltoKeys parses back.
            arguments.add(new Object[]{credentialId, UUID.fromString(saltoKey.getString("saltoServerId")).toString(), saltoKey.optString("name"),
                    saltoKey.getString("value"), expiryTime == null ? null : parseTime(expiryTime)});
        }
        String siteE2eKey = page.optString("siteE2eKey", null);
        if (siteE2eKey != null) {
            statements.add("INSERT OR REPLACE INTO SiteE2eKeys(CredentialID, SiteE2eKey) VALUES(?, ?)");
            arguments.add(new Object[]{credentialId, decode(siteE2eKey)});
            // Runs at once, before the transaction: the key pair is made in the key store even if
            // the page's writes later roll back, and an existing pair for the alias is kept.
            makeDeviceKey(credentialId);
        }
        String totpSecret = page.optString("totpSecret", null);
        if (totpSecret != null) {
            statements.add("INSERT OR REPLACE INTO TotpSecrets(CredentialID, Secret) VALUES(?, ?)");
            arguments.add(new Object[]{credentialId, decode(totpSecret)});
        }
        // Measured before the UPDATE below is appended, so the link update alone does not count as
        // an item.
        boolean hasItems = !statements.isEmpty();
        statements.add("UPDATE MobileCredential SET LastUpdateUri = ? WHERE CredentialID = ?");
        arguments.add(new Object[]{next.toString(), credentialId});

        // One transaction per page, so the items and the next link commit together. If any
        // statement throws, none of them apply, and the old LastUpdateUri makes the next sync
        // fetch this page again.
        try (Database database = mSdk.openDatabase()) {
            database.runInTransaction(() -> {
                for (int i = 0; i < statements.size(); i++) {
                    database.execute(statements.get(i), arguments.get(i));
                    if (statements.get(i).startsWith("INSERT INTO Notifications")) {
                        // last_insert_rowid() is per connection, so it is read on this same
                        // connection right after each notification insert, before a later insert
                        // moves it.
                        try (Cursor cursor = database.query("SELECT last_insert_rowid()")) {
                            cursor.moveToNext();
                            added.add(cursor.getLong(0));
                        }
                    }
                }
            });
        }
        return hasItems;
    }

    /**
     * The href of the session's link of that name.
     */
    @NonNull
    private URI link(@NonNull MobileCredential credential, @NonNull String name) throws Exception {
        // Fetches the session document afresh on every call; a missing link name makes
        // getJSONObject throw a JSONException.
        return URI.create(request(credential, service -> service.get(credential.getSessionUri()), 200).getJSONObject(name).getString("href"));
    }

    /**
     * Makes the request with the credential's token, signing in first when it has none, and once
     * more on a 401. A 404 means the cloud no longer knows the credential.
     */
    @NonNull
    private JSONObject request(@NonNull MobileCredential credential, @NonNull Func1<NetworkService, Observable<JsonHttpResponse>> call, int expectedStatusCode) throws Exception {
        // Example: with no cached token, signIn runs before the first try and a 401 is final. A
        // cached token that draws a 401 leads to one sign-in and one retry, and a second 401 then
        // fails the status check.
        Jwt jwt = mTokens.get(credential.getId());
        boolean signedIn = jwt == null;
        JsonHttpResponse response = call.call(mSdk.getNetworkServiceFactory().create(signedIn ? signIn(credential) : jwt, TIMEOUT_SECS)).toBlocking().single();
        if (response.getStatusCode() == 401 && !signedIn) {
            response = call.call(mSdk.getNetworkServiceFactory().create(signIn(credential), TIMEOUT_SECS)).toBlocking().single();
        }
        if (response.getStatusCode() == 404) {
            throw new NotificationUpdateError.MobileCredentialNotFound(credential.getId());
        }
        if (response.getStatusCode() != expectedStatusCode) {
            throw new InvalidHttpStatusCodeException(expectedStatusCode, response.getStatusCode());
        }
        // Bodiless replies, such as the 204 from sendToken, give an empty object, so callers
        // always get a non-null result.
        return response.getJson() != null ? response.getJson() : new JSONObject();
    }

    @NonNull
    private Jwt signIn(@NonNull MobileCredential credential) throws Exception {
        // The callback may run on another thread, so the outcome comes back through this one-slot
        // array and the latch; await itself sets no time limit.
        Object[] result = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        mSdk.authenticateCredential(credential, TIMEOUT_SECS, (jwt, error) -> {
            result[0] = jwt != null ? jwt : error;
            done.countDown();
        });
        done.await();
        if (result[0] instanceof AuthenticationTokenError) {
            // A credential the cloud no longer knows surfaces as the same MobileCredentialNotFound
            // as a 404 in request, so callers handle one exception for both.
            if (((AuthenticationTokenError) result[0]).getCode() == AuthenticationTokenError.Code.CREDENTIAL_NOT_FOUND) {
                throw new NotificationUpdateError.MobileCredentialNotFound(credential.getId());
            }
            throw (AuthenticationTokenError) result[0];
        }
        // Cached before returning, so later requests for this credential reuse it until one
        // answers 401.
        mTokens.put(credential.getId(), (Jwt) result[0]);
        return (Jwt) result[0];
    }

    @NonNull
    List<DigitalId> getDigitalIds() {
        List<DigitalId> digitalIds = new ArrayList<>();
        try (Database database = mSdk.openDatabase();
             Cursor cursor = database.query("SELECT DigitalId, CredentialID, FrontSide, RearSide, StatusValue, StatusType FROM DigitalIds")) {
            while (cursor.moveToNext()) {
                // The blob id is re-encoded as Base64 without line breaks, the form sync decodes
                // from getId, so callers can match items to credentials.
                digitalIds.add(new DigitalId(cursor.getBlob(0), Base64.encodeToString(cursor.getBlob(1), Base64.NO_WRAP), cursor.getBlob(2),
                        cursor.isNull(3) ? null : cursor.getBlob(3), cursor.getString(4), DigitalIdStatusType.valueOf(cursor.getString(5))));
            }
        }
        return digitalIds;
    }

    @NonNull
    List<SaltoKeyIdentifier> getSaltoKeys() {
        List<SaltoKeyIdentifier> saltoKeys = new ArrayList<>();
        try (Database database = mSdk.openDatabase();
             Cursor cursor = database.query("SELECT CredentialID, SaltoServerId, Name, ExpiryTime FROM SaltoKeys")) {
            while (cursor.moveToNext()) {
                // ExpiryTime holds the epoch milliseconds from parseTime, turned back into a Date;
                // NULL means no expiry was sent.
                saltoKeys.add(new SaltoKeyIdentifier(Base64.encodeToString(cursor.getBlob(0), Base64.NO_WRAP), UUID.fromString(cursor.getString(1)),
                        cursor.getString(2), cursor.isNull(3) ? null : new Date(cursor.getLong(3))));
            }
        }
        return saltoKeys;
    }

    @NonNull
    List<SiteE2eKey> getSiteE2eKeys() {
        List<SiteE2eKey> siteKeys = new ArrayList<>();
        try (Database database = mSdk.openDatabase();
             Cursor cursor = database.query("SELECT CredentialID FROM SiteE2eKeys")) {
            while (cursor.moveToNext()) {
                siteKeys.add(new SiteE2eKey());
            }
        }
        return siteKeys;
    }

    /**
     * The code of each credential holding a TOTP secret, for the period that holds the time.
     */
    @NonNull
    List<TotpCode> getTotpCodes(long timeMillis) {
        // Integer division floors to the step. Example: timeMillis 65_000 gives step 2, a code
        // valid from 60_000 up to 90_000 ms.
        long step = timeMillis / TOTP_PERIOD_MILLIS;
        List<TotpCode> codes = new ArrayList<>();
        // The inner join drops secrets whose credential has no MobileCredential row, and supplies
        // the facility name given with each code.
        try (Database database = mSdk.openDatabase();
             Cursor cursor = database.query("SELECT t.CredentialID, m.FacilityName, t.Secret FROM TotpSecrets t JOIN MobileCredential m ON m.CredentialID = t.CredentialID")) {
            while (cursor.moveToNext()) {
                codes.add(new TotpCode(Base64.encodeToString(cursor.getBlob(0), Base64.NO_WRAP), cursor.getString(1), totp(cursor.getBlob(2), step),
                        step * TOTP_PERIOD_MILLIS, (step + 1) * TOTP_PERIOD_MILLIS));
            }
        }
        return codes;
    }

    /**
     * RFC 6238 (RFC 4226 truncation) of the step's counter.
     */
    @NonNull
    private static String totp(@NonNull byte[] secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            // The counter is the step as 8 bytes, big-endian because that is ByteBuffer's default
            // order, as RFC 4226 requires.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low 4 bits of the last byte pick an offset from 0 to 15; HMAC-SHA1 gives 20
            // bytes, so the four bytes read from the offset stay within the hash.
            int offset = hash[hash.length - 1] & 0xf;
            // The top bit is masked off, so the 31-bit value is non-negative and the modulo below
            // never yields a minus sign.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // Keeps the last six decimal digits, padded with zeros: a value of 1234 gives
            // "001234".
            return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is a standard algorithm, so a failure is raised unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's E2E key pair for the credential's site, made in the key store when the site's
     * key first arrives.
     */
    private static void makeDeviceKey(@NonNull byte[] credentialId) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) initialises the AndroidKeyStore instance, which needs no stream or password.
        keyStore.load(null);
        String alias = deviceKeyAlias(credentialId);
        // Generates only when the alias is absent, so repeated siteE2eKey pages keep the first key
        // pair and its public key stays the same.
        if (!keyStore.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // An EC P-256 pair usable only for key agreement, with the private key held inside the
            // key store.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_AGREE_KEY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .build());
            generator.generateKeyPair();
        }
    }

    /**
     * The public key of the device's E2E key pair as hex X9.62 (the last 65 bytes of a P-256
     * SubjectPublicKeyInfo), or null if there is none.
     */
    @Nullable
    static String getDevicePublicKeyHex(@NonNull byte[] credentialId) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key store keeps a self-signed certificate for each generated pair; a null
        // certificate means makeDeviceKey has not run for this credential.
        Certificate certificate = keyStore.getCertificate(deviceKeyAlias(credentialId));
        if (certificate == null) {
            return null;
        }
        byte[] encoded = certificate.getPublicKey().getEncoded();
        // An uncompressed P-256 point is 0x04 followed by 32-byte X and Y, 65 bytes in all, and
        // ends the X.509 encoding, so slicing the tail drops the algorithm header.
        return hex(Arrays.copyOfRange(encoded, encoded.length - 65, encoded.length));
    }

    @NonNull
    private static String deviceKeyAlias(@NonNull byte[] credentialId) {
        // Uses lowercase hex from hex(), so each credential has exactly one alias; sync's
        // uppercase form is for SQL only.
        return "e2e-" + hex(credentialId);
    }

    @NonNull
    static String hex(@NonNull byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints its unsigned value as two lowercase digits: -1 gives "ff" and
            // 10 gives "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @NonNull
    private static byte[] decode(@NonNull String base64) {
        // NO_WRAP matches how ids and keys are encoded elsewhere in this class; malformed input
        // throws IllegalArgumentException.
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    private static long parseTime(@NonNull String time) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // pattern carries no zone, so UTC is set explicitly and the result is in epoch
        // milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }
}
