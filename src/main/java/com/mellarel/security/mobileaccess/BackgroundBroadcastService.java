/*
 * Acts as an event bus between the SDK's Bluetooth and NFC code and its listeners. Each send
 * method delivers to the listeners added with the matching add method. Each add returns an rx
 * Subscription, and calling unsubscribe on it removes that listener. The listeners are
 * single-method interfaces, so lambdas fit, and each callback is given a Context along with the
 * event data.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import rx.Subscription;

/**
 * Carries the events of the connection manager and the reader services to whoever listens.
 * Each add method returns the subscription that removes the listener again.
 */
interface BackgroundBroadcastService {
    @NonNull
    Subscription addConnectionStateListener(@NonNull ConnectionStateListener listener);

    @NonNull
    Subscription addReaderUpdateListener(@NonNull ReaderAttributesListener listener);

    /**
     * Uses the same ReaderAttributesListener type as the update listener, so the add method used
     * decides whether a callback means an update or that the reader became unavailable.
     */
    @NonNull
    Subscription addReaderUnavailableListener(@NonNull ReaderAttributesListener listener);

    /**
     * Return-to-reader events carry only the Reader, so they use the plain ReaderListener.
     */
    @NonNull
    Subscription addNfcReturnToReaderRequiredListener(@NonNull ReaderListener listener);

    @NonNull
    Subscription addNfcReturnedToReaderListener(@NonNull ReaderListener listener);

    @NonNull
    Subscription addConnectionManagerStateListener(@NonNull ConnectionManagerStateListener listener);

    /**
     * Tells the connection manager state listeners the new state, e.g. "ENABLED" or "DISABLED".
     */
    void sendConnectionManagerState(@NonNull String state);

    void sendConnectionState(@NonNull Reader reader, @NonNull ConnectReason connectReason,
                             @NonNull ConnectionState connectionState, @Nullable Object value);

    void sendReaderUpdate(@NonNull ReaderAttributes readerAttributes);

    void sendReaderUnavailable(@NonNull ReaderAttributes readerAttributes);

    void sendNfcReturnToReaderRequired(@NonNull Reader reader);

    void sendNfcReturnedToReader(@NonNull Reader reader);

    @FunctionalInterface
    interface ConnectionStateListener {
        /**
         * @param value on DISCONNECTED, the outcome: a result, a ReaderConnectionError or another
         *              Throwable
         */
        void onConnectionStateChanged(@NonNull Context context, @NonNull Reader reader, @NonNull ConnectReason connectReason,
                                      @NonNull ConnectionState connectionState, @Nullable Object value);
    }

    @FunctionalInterface
    interface ReaderAttributesListener {
        void onReaderAttributes(@NonNull Context context, @NonNull ReaderAttributes readerAttributes);
    }

    @FunctionalInterface
    interface ReaderListener {
        void onReader(@NonNull Context context, @NonNull Reader reader);
    }

    @FunctionalInterface
    interface ConnectionManagerStateListener {
        void onConnectionManagerStateChanged(@NonNull Context context, @NonNull String state);
    }
}
