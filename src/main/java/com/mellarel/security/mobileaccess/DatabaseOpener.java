/*
 * A single factory method; every call yields an independent connection that the caller must close.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Gives the services access to the SDK database. Each call opens a new connection, which the
 * caller closes when done.
 */
interface DatabaseOpener {
    @NonNull
    Database openDatabase();
}
