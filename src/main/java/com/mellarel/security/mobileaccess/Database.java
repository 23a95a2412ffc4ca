/*
 * Wraps SQL access in three calls. query binds only strings, while execute also binds blobs and
 * numbers, which is why blob keys are matched through hex() in queries.
 */
package com.mellarel.security.mobileaccess;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.io.Closeable;

/**
 * A connection to the SDK database. Values are always passed as parameters.
 */
interface Database extends Closeable {
    /**
     * Runs a query; the caller closes the cursor.
     */
    @NonNull
    Cursor query(@NonNull String sql, @NonNull String... args);

    /**
     * Runs a statement that returns no rows. The arguments may be strings, numbers, byte arrays
     * or null.
     */
    void execute(@NonNull String sql, @NonNull Object... args);

    /**
     * Runs the work in a transaction, which is committed only if the work returns normally.
     */
    void runInTransaction(@NonNull Runnable work);

    /**
     * Redeclared without IOException, so try-with-resources blocks need no catch.
     */
    @Override
    void close();
}
