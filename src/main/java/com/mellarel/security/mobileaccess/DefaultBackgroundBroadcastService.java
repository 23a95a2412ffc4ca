/*
 * Keeps one listener list per kind of event. The add methods register a listener and hand back a
 * Subscription that undoes the registration, and each send method walks its list, calling the
 * listeners synchronously with the stored Context. Nothing is queued or replayed, so a listener
 * added after a send never sees it.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * Delivers the events within the process, to each listener in turn on the sender's thread.
 */
class DefaultBackgroundBroadcastService implements BackgroundBroadcastService {
    /**
     * Passed as the first argument of every callback.
     */
    @NonNull private final Context mContext;
    /**
     * Copy-on-write lists: a send iterates a snapshot, so a listener may unsubscribe or add others
     * during delivery without a ConcurrentModificationException, and the change takes effect from
     * the next send.
     */
    @NonNull private final List<ConnectionStateListener> mConnectionStateListeners = new CopyOnWriteArrayList<>();
    @NonNull private final List<ReaderAttributesListener> mReaderUpdateListeners = new CopyOnWriteArrayList<>();
    /**
     * Update and unavailable events share a listener type but not a list, so a listener hears only
     * what it registered for.
     */
    @NonNull private final List<ReaderAttributesListener> mReaderUnavailableListeners = new CopyOnWriteArrayList<>();
    @NonNull private final List<ReaderListener> mNfcReturnToReaderRequiredListeners = new CopyOnWriteArrayList<>();
    @NonNull private final List<ReaderListener> mNfcReturnedToReaderListeners = new CopyOnWriteArrayList<>();
    @NonNull private final List<ConnectionManagerStateListener> mConnectionManagerStateListeners = new CopyOnWriteArrayList<>();

    DefaultBackgroundBroadcastService(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    private static <T> Subscription add(@NonNull List<T> listeners, @NonNull T listener) {
        listeners.add(listener);
        return Subscriptions.create(() -> listeners.remove(listener));
    }

    @NonNull
    @Override
    public Subscription addConnectionStateListener(@NonNull ConnectionStateListener listener) {
        return add(mConnectionStateListeners, listener);
    }

    @NonNull
    @Override
    public Subscription addReaderUpdateListener(@NonNull ReaderAttributesListener listener) {
        return add(mReaderUpdateListeners, listener);
    }

    @NonNull
    @Override
    public Subscription addReaderUnavailableListener(@NonNull ReaderAttributesListener listener) {
        return add(mReaderUnavailableListeners, listener);
    }

    @NonNull
    @Override
    public Subscription addNfcReturnToReaderRequiredListener(@NonNull ReaderListener listener) {
        return add(mNfcReturnToReaderRequiredListeners, listener);
    }

    @NonNull
    @Override
    public Subscription addNfcReturnedToReaderListener(@NonNull ReaderListener listener) {
        return add(mNfcReturnedToReaderListeners, listener);
    }

    @NonNull
    @Override
    public Subscription addConnectionManagerStateListener(@NonNull ConnectionManagerStateListener listener) {
        return add(mConnectionManagerStateListeners, listener);
    }

    /**
     * The state strings are whatever the sender passes; the Bluetooth manager sends "ENABLED" and
     * "DISABLED".
     */
    @Override
    public void sendConnectionManagerState(@NonNull String state) {
        for (ConnectionManagerStateListener listener : mConnectionManagerStateListeners) {
            listener.onConnectionManagerStateChanged(mContext, state);
        }
    }

    /**
     * The manager passes null with INITIALISING, and the result or the error with DISCONNECTED.
     */
    @Override
    public void sendConnectionState(@NonNull Reader reader, @NonNull ConnectReason connectReason,
                                    @NonNull ConnectionState connectionState, @Nullable Object value) {
        // An exception thrown by a listener propagates to the sender and skips the listeners after
        // it in the list.
        for (ConnectionStateListener listener : mConnectionStateListeners) {
            listener.onConnectionStateChanged(mContext, reader, connectReason, connectionState, value);
        }
    }

    @Override
    public void sendReaderUpdate(@NonNull ReaderAttributes readerAttributes) {
        for (ReaderAttributesListener listener : mReaderUpdateListeners) {
            listener.onReaderAttributes(mContext, readerAttributes);
        }
    }

    @Override
    public void sendReaderUnavailable(@NonNull ReaderAttributes readerAttributes) {
        for (ReaderAttributesListener listener : mReaderUnavailableListeners) {
            listener.onReaderAttributes(mContext, readerAttributes);
        }
    }

    @Override
    public void sendNfcReturnToReaderRequired(@NonNull Reader reader) {
        for (ReaderListener listener : mNfcReturnToReaderRequiredListeners) {
            listener.onReader(mContext, reader);
        }
    }

    @Override
    public void sendNfcReturnedToReader(@NonNull Reader reader) {
        for (ReaderListener listener : mNfcReturnedToReaderListeners) {
            listener.onReader(mContext, reader);
        }
    }
}
