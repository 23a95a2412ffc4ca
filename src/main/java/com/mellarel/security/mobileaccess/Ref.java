/*
 * Holds one nullable value behind the holder's own lock, so set and let can be called from
 * different threads.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import rx.functions.Action1;

/**
 * A mutable holder, so that a lambda can reach a value assigned after the lambda was created.
 */
class Ref<T> {
    @Nullable private T mValue;

    Ref(@Nullable T value) {
        mValue = value;
    }

    synchronized void set(@Nullable T value) {
        mValue = value;
    }

    /**
     * Runs the action with the value; does nothing while the value is null.
     */
    void let(@NonNull Action1<T> action) {
        T value;
        // The value is copied under the lock and the action runs outside it, so a slow action
        // never blocks set.
        synchronized (this) {
            value = mValue;
        }
        if (value != null) {
            action.call(value);
        }
    }
}
