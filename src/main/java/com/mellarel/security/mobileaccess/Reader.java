/*
 * Minimal identity of a reader: an id and a display name, both non-null.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * A reader the SDK can connect to.
 */
public interface Reader
{
    @NonNull
    String getId();

    @NonNull
    String getName();
}
