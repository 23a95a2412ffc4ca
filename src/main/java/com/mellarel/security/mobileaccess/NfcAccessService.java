/*
 * Answers reader commands one APDU at a time from processCommandApdu, which routes SELECT,
 * AUTHENTICATE and DECISION by their header bytes. A static Session carries the access across
 * fields and service instances. The first AUTHENTICATE starts the signature and returns pending; a
 * repeat with the same challenge returns pending until the signature arrives; DECISION then
 * finishes the session. Signing results are posted to the main looper. onDeactivated marks the
 * session so that the user is told to return, and later polls report the return.
 */
package com.mellarel.security.mobileaccess;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The SDK's NFC service: a reader's field runs the access of {@link ReaderProtocol} by host card
 * emulation, as an automatic access, when NFC is preferred. The reader selects {@link #AID}, then
 * sends AUTHENTICATE (80 01 00 00) with its challenge, site and name (TLV 0x900B holding 0x8002,
 * 0x8005 and 0x800C). The phone answers 91 00 while the user verifies the signature over the
 * challenge, which outlasts the field, so the user is asked to return to the reader; once signed,
 * the same command gets the access request and the authentication response. The reader then sends
 * DECISION (80 02 00 00) with its reply.
 */
public class NfcAccessService extends HostApduService {
    /**
     * Compared by content with the SELECT data, so its length must match exactly as well.
     */
    static final byte[] AID = {(byte) 0xF0, 0x4D, 0x41, 0x43, 0x43, 0x45, 0x53};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_PENDING = {(byte) 0x91, 0x00};
    private static final byte[] SW_WRONG_DATA = {0x6A, (byte) 0x80};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_NO_CREDENTIAL = {0x6A, (byte) 0x88};
    private static final byte[] SW_UNKNOWN = {0x6D, 0x00};

    /**
     * The access in progress, which outlives the fields and the service.
     */
    @Nullable private static Session sSession;

    /**
     * Moves signing results onto the main looper so that they change the session on the same
     * thread as the command handling.
     */
    @NonNull private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        // configure must have run before a reader's field reaches this service; otherwise this
        // value is null.
        MobileAccessImpl mobileAccess = (MobileAccessImpl) MobileAccessProvider.getInstance();
        // Five bytes are the header plus the length byte; anything shorter is answered as an
        // unknown command.
        if (apdu.length < 5) {
            return SW_UNKNOWN;
        }
        // Byte 4 is the data length, read unsigned and clipped to what actually arrived; for
        // example a 10-byte APDU with length 0x07 gives the 5 bytes from offset 5.
        byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)));
        if (apdu[0] == 0x00 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            // The AID is accepted only while the application prefers NFC; otherwise the reader
            // gets the not-found status.
            return Arrays.equals(data, AID) && mobileAccess.getApplicationState().getPreferredConnectionType() == ConnectionType.NFC
                    ? SW_OK : SW_NOT_FOUND;
        }
        // Only the class and instruction bytes are matched; P1 and P2 are not checked.
        if (apdu[0] == (byte) 0x80 && apdu[1] == 0x01) {
            return authenticate(mobileAccess, data);
        }
        if (apdu[0] == (byte) 0x80 && apdu[1] == 0x02) {
            return decide(mobileAccess, data);
        }
        return SW_UNKNOWN;
    }

    @NonNull
    private byte[] authenticate(@NonNull MobileAccessImpl mobileAccess, @NonNull byte[] data) {
        TLVWrapper reader;
        try {
            reader = new TLVWrapper(data);
        } catch (RuntimeException e) {
            // Malformed TLV data is answered with the wrong-data status instead of letting the
            // exception escape.
            return SW_WRONG_DATA;
        }
        byte[] challenge = reader.getValueForKey(ReaderProtocol.TAG_CHALLENGE);
        byte[] facility = reader.getValueForKey(ReaderProtocol.TAG_FACILITY);
        String name = reader.getUtf8StringValueForKey((short) 0x800C);
        // The outer tag must be the reader tag, and the site field must be exactly four bytes, the
        // width decoded below.
        if (reader.getTag() != ReaderProtocol.TAG_READER || challenge == null || facility == null || facility.length != 4 || name == null) {
            return SW_WRONG_DATA;
        }
        Session session = sSession;
        // A repeat with the same challenge is the reader polling the session that is already
        // running, not a new access.
        if (session != null && Arrays.equals(session.challenge, challenge)) {
            if (session.response == null) {
                return SW_PENDING;
            }
            // Sent on every answered poll while the flag is set, since nothing clears it.
            if (session.returnRequired) {
                mobileAccess.getBroadcastService().sendNfcReturnedToReader(session.reader);
            }
            // The reply is the access message for the credential, then the signed response, then
            // the OK status word.
            return ArrayUtils.concat(ArrayUtils.concat(session.action.getMessageBytes(session.credential), session.response), SW_OK);
        }

        // Read as little-endian, so site bytes 01 00 00 00 give facility 1.
        int facilityId = ByteBuffer.wrap(facility).order(ByteOrder.LITTLE_ENDIAN).getInt();
        DefaultMobileCredential credential = null;
        // Keeps the last non-revoked match; the list runs in registration order, so when several
        // credentials share a site the latest one is used.
        for (MobileCredential candidate : mobileAccess.getMobileCredentials()) {
            if (candidate.getFacilityId() == facilityId && !candidate.isRevoked()) {
                credential = (DefaultMobileCredential) candidate;
            }
        }
        if (credential == null) {
            return SW_NO_CREDENTIAL;
        }
        // A new challenge replaces any earlier session; results that arrive later for the old
        // session fail the identity check in completed and are dropped.
        Session started = new Session(challenge, credential, ReaderAttributesImpl.forNfc("nfc", name, false));
        sSession = started;
        BackgroundBroadcastService broadcastService = mobileAccess.getBroadcastService();
        broadcastService.sendConnectionState(started.reader, ConnectReason.AUTOMATIC, ConnectionState.INITIALISING, null);
        // Success only stores the response, which the next AUTHENTICATE poll returns; a failure
        // ends the session with the error as its outcome.
        ReaderProtocol.sign(mobileAccess.getFidoService(), facilityId, name, challenge, started.action)
                .subscribe(response -> mHandler.post(() -> started.response = response),
                        error -> mHandler.post(() -> completed(broadcastService, started, error)));
        return SW_PENDING;
    }

    @NonNull
    private byte[] decide(@NonNull MobileAccessImpl mobileAccess, @NonNull byte[] data) {
        Session session = sSession;
        // DECISION is valid only once the signature exists, that is after the reader could have
        // collected the response.
        if (session == null || session.response == null) {
            return SW_NOT_FOUND;
        }
        try {
            // The reader's reply is checked against the session's action and the credential's
            // Base64 id, and the result becomes the session's outcome.
            completed(mobileAccess.getBroadcastService(), session, ReaderProtocol.result(data, session.action,
                    Base64.encodeToString(session.credential.getCredentialId(), Base64.NO_WRAP)));
            return SW_OK;
        } catch (ProtocolViolationException e) {
            // A malformed reply still ends the session, with the exception as its outcome.
            completed(mobileAccess.getBroadcastService(), session, e);
            return SW_WRONG_DATA;
        }
    }

    private static void completed(@NonNull BackgroundBroadcastService broadcastService, @NonNull Session session, @NonNull Object value) {
        // Identity check: a session that has been replaced or has already finished is ignored, so
        // each session sends its disconnect state once.
        if (sSession == session) {
            sSession = null;
            broadcastService.sendConnectionState(session.reader, ConnectReason.AUTOMATIC, ConnectionState.DISCONNECTED, value);
        }
    }

    /**
     * The field went before the reader had the phone's answer: the user has to return to it.
     */
    @Override
    public void onDeactivated(int reason) {
        Session session = sSession;
        // The prompt is sent once per session, however many fields are lost.
        if (session != null && !session.returnRequired) {
            session.returnRequired = true;
            ((MobileAccessImpl) MobileAccessProvider.getInstance()).getBroadcastService().sendNfcReturnToReaderRequired(session.reader);
        }
    }

    private static class Session {
        @NonNull final byte[] challenge;
        @NonNull final DefaultMobileCredential credential;
        @NonNull final Reader reader;
        /**
         * Every NFC session performs a plain access action.
         */
        @NonNull final AuthenticationAction action = AuthenticationAction.access();
        /**
         * Null until the signature arrives; AUTHENTICATE and DECISION both test it to learn
         * whether signing is done.
         */
        @Nullable volatile byte[] response;
        boolean returnRequired;

        Session(@NonNull byte[] challenge, @NonNull DefaultMobileCredential credential, @NonNull Reader reader) {
            this.challenge = challenge;
            this.credential = credential;
            this.reader = reader;
        }
    }
}
