/*
 * Opens the SDK's SQLite file and, on first open, creates every table in one transaction and
 * stamps the schema version. Queries, statements and transactions then pass straight to Android's
 * SQLiteDatabase, and close ends the connection.
 */
package com.mellarel.security.mobileaccess;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * The SDK database, an SQLite file. Opening it creates the tables it lacks, so the schema is in
 * place as soon as the SDK is configured.
 */
class DefaultDatabase implements Database {
    /**
     * Compared with SQLite's stored user version, which is 0 in a new file, so only a database
     * that has not yet reached this version gets the tables created.
     */
    private static final int CURRENT_VERSION = 1;

    @NonNull private final SQLiteDatabase mDatabase;

    DefaultDatabase(@NonNull File databaseFile) {
        // Creates the file if it is absent; the null argument means the default cursor factory.
        mDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        createSchema();
    }

    private void createSchema() {
        // An existing database at version 1 skips every statement below, so a change to these
        // table definitions never reaches a phone that already has the file.
        if (mDatabase.getVersion() >= CURRENT_VERSION) {
            return;
        }
        // The tables and the version are committed together: if any statement throws, all of it
        // rolls back, the version stays below 1, and the next open tries again.
        runInTransaction(() -> {
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS MobileCredential(" +
                    "CredentialID BLOB PRIMARY KEY, " +
                    "FacilityId INTEGER NOT NULL, " +
                    "FacilityName TEXT NOT NULL, " +
                    "RegisteredDate INTEGER NOT NULL, " +
                    "SecondFactor INTEGER NOT NULL, " +
                    "Revoked INTEGER NOT NULL, " +
                    "SessionUri TEXT NOT NULL, " +
                    "LastUpdateUri TEXT NULL)");
            // Has no key, so the same credential and facility name pair can be stored more than
            // once.
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS SharedCredentials(" +
                    "CredentialID BLOB NOT NULL, " +
                    "FacilityName TEXT NOT NULL)");
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS Notifications(" +
                    "Id INTEGER PRIMARY KEY, " +
                    "CredentialID BLOB NOT NULL, " +
                    "Title TEXT, " +
                    "Body TEXT, " +
                    "OccurrenceTime INTEGER, " +
                    "Status INTEGER)");
            // One row per credential and server id; inserting the same pair twice breaks the
            // primary key.
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS SaltoKeys(" +
                    "CredentialID BLOB NOT NULL, " +
                    "SaltoServerId TEXT NOT NULL, " +
                    "Name TEXT, " +
                    "Value TEXT, " +
                    "IssueTime INTEGER NULL, " +
                    "ExpiryTime INTEGER NULL, " +
                    "PRIMARY KEY (CredentialID, SaltoServerId))");
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS SiteE2eKeys(" +
                    "CredentialID BLOB NOT NULL, " +
                    "SiteE2eKey BLOB NOT NULL, " +
                    "PRIMARY KEY (CredentialID))");
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS DigitalIds(" +
                    "CredentialID BLOB NOT NULL, " +
                    "DigitalId BLOB NOT NULL, " +
                    "Name TEXT NOT NULL, " +
                    "ActivationTime INTEGER NULL, " +
                    "ExpiryTime INTEGER NULL, " +
                    "StatusValue TEXT NOT NULL, " +
                    "StatusType TEXT NOT NULL, " +
                    "FrontSide BLOB NOT NULL, " +
                    "RearSide BLOB NULL, " +
                    "PRIMARY KEY (CredentialID, DigitalId))");
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS TotpSecrets(" +
                    "CredentialID BLOB PRIMARY KEY, " +
                    "Secret BLOB NOT NULL)");
            // Set last inside the transaction, so the version only says the schema exists when
            // every table was created.
            mDatabase.setVersion(CURRENT_VERSION);
        });
    }

    @NonNull
    @Override
    public Cursor query(@NonNull String sql, @NonNull String... args) {
        // Each arg binds to one "?" placeholder, in order; the caller owns the cursor and must
        // close it.
        return mDatabase.rawQuery(sql, args);
    }

    @Override
    public void execute(@NonNull String sql, @NonNull Object... args) {
        mDatabase.execSQL(sql, args);
    }

    @Override
    public void runInTransaction(@NonNull Runnable work) {
        mDatabase.beginTransaction();
        // If work throws, the transaction is never marked successful, so endTransaction rolls it
        // back and the exception still reaches the caller.
        try {
            work.run();
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    @Override
    public void close() {
        mDatabase.close();
    }
}
