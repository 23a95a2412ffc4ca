/*
 * Describes one action a reader offers: its display name, one-byte id and type.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * An action a reader can perform, such as arming an alarm zone.
 */
public interface ReaderAction
{
    @NonNull
    String getName();

    byte getId();

    @NonNull
    ReaderActionType getType();
}
