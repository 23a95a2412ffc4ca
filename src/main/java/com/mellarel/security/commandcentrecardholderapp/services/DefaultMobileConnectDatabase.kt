/*
 * Keeps the app's own SQLite file in the no-backup directory, but serves notification and
 * last-update-link reads and writes from a second SQLite file passed in by the caller.
 * Construction opens the own file and runs upgrade. Upgrade creates tables step by step; at step 6
 * it copies their rows into the second file and drops them. Transactions on either file are
 * SqliteTransaction savepoints, whose SAVEPOINT and RELEASE statements are serialized on one
 * shared lock, and callers must call complete before close for changes to be kept.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import com.mellarel.security.commandcentrecardholderapp.toHexString
import com.mellarel.security.mobileaccess.FatalError
import java.io.File
import java.net.URI
import java.util.Date
import java.util.UUID

/**
 * The second file is opened lazily by sdkDatabase for normal queries, and opened separately inside
 * upgrade for the copy step.
 */
class DefaultMobileConnectDatabase(context: Context, private val mobileAccessDatabaseFile: File) :
        MobileConnectDatabase {
    /**
     * Kept in noBackupFilesDir, so the platform's automatic backup leaves this file out.
     */
    private val databaseFile = File(context.noBackupFilesDir, "mobileconnect.db")
    private val database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null)

    /**
     * Target schema step: upgrade only runs steps numbered up to this value, so raising it needs a
     * matching if block in upgrade.
     */
    private val CURRENT_DB_VERSION = 6

    init {
        // version is SQLite's user_version, which is 0 for a newly created file, so a fresh
        // install runs every step from 1 to 6.
        val oldVersion = database.version
        val newVersion = CURRENT_DB_VERSION
        upgrade(database, oldVersion, newVersion)
    }

    /**
     * Each call opens a new, uniquely named savepoint on the own file, not on the sdk file.
     */
    override fun beginTransaction(): Transaction = SqliteTransaction(database)

    /**
     * Since schema step 6 the notifications and the last update links live in the sdk database.
     */
    private val sdkDatabase by lazy { SQLiteDatabase.openOrCreateDatabase(mobileAccessDatabaseFile, null) }

    /**
     * Looks up the link for one credential by its raw id bytes in the sdk file.
     */
    override fun getLastUpdateUri(credentialId: CredentialId): URI? {
        return sdkDatabase.compileStatement("SELECT LastUpdateUri FROM MobileCredential WHERE CredentialID = ?").use {
            it.bindBlob(1, credentialId.bytes)
            try {
                // simpleQueryForString reads the first column of the first row; a NULL value gives
                // null through ?.let, and a malformed stored string makes the URI constructor
                // throw.
                it.simpleQueryForString()?.let { uri -> URI(uri) }
            } catch (e: SQLiteDoneException) {
                // SQLiteDoneException is thrown when no row matches, and is mapped to null just
                // like a missing link.
                null
            }
        }
    }

    override fun setLastUpdateUri(credentialId: CredentialId, lastUpdateUri: URI) {
        // Only updates an existing credential row; if no row has this id, nothing is written and
        // no error is raised.
        sdkDatabase.execSQL("UPDATE MobileCredential SET LastUpdateUri = ? WHERE CredentialID = ?", arrayOf(lastUpdateUri.toString(), credentialId.bytes))
    }

    override fun getNotifications(): Collection<DbNotification> {
        // Reads every row with no ordering clause, so the result keeps whatever order SQLite
        // returns.
        return sdkDatabase.rawQuery("SELECT Id, CredentialID, Title, Body, OccurrenceTime, Status FROM Notifications", null).use { row ->
            val notifications = mutableListOf<DbNotification>()
            while (row.moveToNext()) {
                // OccurrenceTime holds epoch milliseconds, as written by addNotification from
                // Date.time, and Status holds the integer that NotificationStatus.from maps back.
                notifications.add(DbNotification(
                        row.getLong(0),
                        CredentialId(row.getBlob(1)),
                        row.getString(2),
                        row.getString(3),
                        Date(row.getLong(4)),
                        NotificationStatus.from(row.getInt(5))
                ))
            }
            notifications
        }
    }

    override fun addNotification(notification: DbNotification): DbNotification {
        // Id is left out of the insert so SQLite assigns it; executeInsert returns that row id, or
        // -1 if the insert failed.
        val id = sdkDatabase.compileStatement("INSERT INTO Notifications(CredentialID, Title, Body, OccurrenceTime, Status) VALUES(?,?,?,?,?)").use {
            it.bindBlob(1, notification.credentialId.bytes)
            it.bindString(2, notification.title)
            it.bindString(3, notification.body)
            it.bindLong(4, notification.occurrenceTime.time)
            it.bindLong(5, notification.status.getValue().toLong())
            it.executeInsert()
        }
        // Returns a copy carrying the new id; the passed-in object keeps its old id.
        return notification.copy(id = id)
    }

    override fun deleteNotifications(notificationIds: List<Long>) {
        // Runs one DELETE per id, with no transaction opened here; an empty list does nothing, and
        // ids with no matching row are passed over.
        for (notificationId in notificationIds) {
            sdkDatabase.execSQL("DELETE FROM Notifications WHERE Id = ?", arrayOf(notificationId))
        }
    }

    override fun setNotificationStatus(notificationId: Long, status: NotificationStatus) {
        // arrayOf<Any> is needed because the array mixes the status Int with the Long id.
        sdkDatabase.execSQL("UPDATE Notifications SET Status = ? WHERE Id = ?", arrayOf<Any>(status.getValue(), notificationId))
    }

    /**
     * Applies, in ascending order, each schema step numbered above oldVersion and at most
     * newVersion; for example, a file at version 3 runs steps 4, 5 and 6. The version is written
     * inside the same transaction. If any step throws, tx is closed without complete and the
     * savepoint is rolled back, so the next construction repeats the same steps.
     */
    private fun upgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Schema migrations should be executed in a transaction under a common lock.
        synchronized(SqliteMutex) {
            // SqliteTransaction also synchronizes on SqliteMutex; Kotlin's synchronized is
            // reentrant for the same thread, so taking the lock again here does not deadlock.
            beginTransaction().use { tx ->
                if (oldVersion < 1 && newVersion >= 1) {
                    db.execSQL(
                            "CREATE TABLE Notifications(Id INTEGER PRIMARY KEY, CredentialID BLOB, Title TEXT, Body TEXT, OccurrenceTime INTEGER, Status INTEGER)"
                    )
                }

                // Its rows are later copied into MobileCredential.LastUpdateUri in step 6.
                if (oldVersion < 2 && newVersion >= 2) {
                    db.execSQL(
                            "CREATE TABLE MobileCredentialExtras(CredentialID BLOB PRIMARY KEY, LastUpdateUri TEXT)"
                    )
                }

                if (oldVersion < 3 && newVersion >= 3) {
                    // The composite key allows one row per credential and server id pair.
                    db.execSQL(
                        """CREATE TABLE SaltoKeys(
    CredentialID BLOB NOT NULL,
    SaltoServerId TEXT NOT NULL,
    Name TEXT,
    Value TEXT,
    IssueTime INTEGER NULL,
    ExpiryTime INTEGER NULL,
    PRIMARY KEY (CredentialID, SaltoServerId))"""
                    )
                }

                if (oldVersion < 4 && newVersion >= 4) {
                    db.execSQL(
                        """CREATE TABLE SiteE2eKeys(
    CredentialID BLOB NOT NULL,
    SiteE2eKey BLOB NOT NULL,
    PRIMARY KEY (CredentialID))"""
                    )
                }

                if (oldVersion < 5 && newVersion >= 5) {
                    db.execSQL(
                        """CREATE TABLE DigitalIds(
    CredentialID BLOB NOT NULL,
    DigitalId BLOB NOT NULL,
    Name TEXT NOT NULL,
    ActivationTime INTEGER NULL,
    ExpiryTime INTEGER NULL,
    StatusValue TEXT NOT NULL,
    StatusType TEXT NOT NULL,
    FrontSide BLOB NOT NULL,
    RearSide BLOB NULL,
    PRIMARY KEY (CredentialID, DigitalId))"""
                    )
                }

                if (oldVersion < 6 && newVersion >= 6) {
                    // Copy the tables into the sdk database, then drop them here.
                    try {
                        // Opened here rather than through sdkDatabase, with its own savepoint, so
                        // the whole copy is released or rolled back as one unit in that file.
                        val sdkDb = SQLiteDatabase.openOrCreateDatabase(mobileAccessDatabaseFile, null)

                        // Each table is read fully into a list before anything is written, so no
                        // cursor on the own file is open while the sdk file is written.
                        SqliteTransaction(sdkDb).use { sdkTx ->
                            // Migrate Salto keys
                            val saltoKeys = db.rawQuery("SELECT CredentialID, SaltoServerId, Name, Value, IssueTime, ExpiryTime FROM SaltoKeys", null).use { row ->
                                val rows = mutableListOf<Array<Any?>>()
                                while (row.moveToNext()) {
                                    // takeUnless keeps NULL times as null instead of reading a
                                    // NULL column with getLong.
                                    rows.add(arrayOf(
                                            row.getBlob(0),
                                            row.getString(1),
                                            row.getString(2),
                                            row.getString(3),
                                            row.takeUnless { it.isNull(4) }?.getLong(4),
                                            row.takeUnless { it.isNull(5) }?.getLong(5),
                                    ))
                                }
                                rows
                            }
                            for (args in saltoKeys) {
                                // INSERT OR IGNORE skips a row that would break a uniqueness
                                // constraint in the sdk table, instead of failing the copy.
                                sdkDb.execSQL("INSERT OR IGNORE INTO SaltoKeys(CredentialId, SaltoServerId, Name, Value, IssueTime, ExpiryTime) VALUES(?,?,?,?,?,?)", args)
                            }

                            // Migrate notifications
                            val notifications = db.rawQuery("SELECT CredentialID, Title, Body, OccurrenceTime, Status FROM Notifications", null).use { row ->
                                val rows = mutableListOf<Array<Any?>>()
                                while (row.moveToNext()) {
                                    rows.add(arrayOf(
                                            row.getBlob(0),
                                            row.getString(1),
                                            row.getString(2),
                                            row.getLong(3),
                                            row.getInt(4)
                                    ))
                                }
                                rows
                            }
                            for (args in notifications) {
                                // Plain INSERT without Id, so copied notifications get new ids in
                                // the sdk file, and any constraint failure aborts the migration.
                                sdkDb.execSQL("INSERT INTO Notifications(CredentialID, Title, Body, OccurrenceTime, Status) VALUES(?,?,?,?,?)", args)
                            }

                            // Migrate last update URI
                            val lastUpdateUris = db.rawQuery("SELECT CredentialId, LastUpdateUri FROM MobileCredentialExtras", null).use { row ->
                                val rows = mutableListOf<Array<Any?>>()
                                while (row.moveToNext()) {
                                    // The URI comes first and the id second, to match the
                                    // placeholder order of the UPDATE below.
                                    rows.add(arrayOf(
                                            row.getString(1),
                                            row.getBlob(0),
                                    ))
                                }
                                rows
                            }
                            for (args in lastUpdateUris) {
                                // Credentials absent from the sdk MobileCredential table lose
                                // their link, because the UPDATE matches no row.
                                sdkDb.execSQL("UPDATE MobileCredential SET LastUpdateUri = ? WHERE CredentialID = ?", args)
                            }

                            // Migrate site e2e keys
                            val siteE2eKeys = db.rawQuery("SELECT CredentialId, SiteE2eKey FROM SiteE2eKeys", null).use { row ->
                                val rows = mutableListOf<Array<Any>>()
                                while (row.moveToNext()) {
                                    rows.add(arrayOf(
                                            row.getBlob(0),
                                            row.getBlob(1),
                                    ))
                                }
                                rows
                            }
                            for (args in siteE2eKeys) {
                                sdkDb.execSQL("INSERT OR IGNORE INTO SiteE2eKeys(CredentialId, SiteE2eKey) VALUES(?,?)", args)
                            }

                            // Migrate digital ids
                            val digitalIds = db.rawQuery("SELECT CredentialId, DigitalId, Name, ActivationTime, ExpiryTime, StatusValue, StatusType, FrontSide, RearSide FROM DigitalIds", null).use { row ->
                                val rows = mutableListOf<Array<Any?>>()
                                while (row.moveToNext()) {
                                    // Nullable times go through takeUnless, as in the Salto key
                                    // copy.
                                    rows.add(arrayOf(
                                            row.getBlob(0),
                                            row.getBlob(1),
                                            row.getString(2),
                                            row.takeUnless { it.isNull(3) }?.getLong(3),
                                            row.takeUnless { it.isNull(4) }?.getLong(4),
                                            row.getString(5),
                                            row.getString(6),
                                            row.getBlob(7),
                                            row.getBlob(8),
                                    ))
                                }
                                rows
                            }
                            for (args in digitalIds) {
                                sdkDb.execSQL("INSERT OR IGNORE INTO DigitalIds(CredentialId, DigitalId, Name, ActivationTime, ExpiryTime, StatusValue, StatusType, FrontSide, RearSide) VALUES(?,?,?,?,?,?,?,?,?)", args)
                            }

                            // Marks the sdk savepoint for release; without this call, close rolls
                            // back every copied row.
                            sdkTx.complete()
                        }
                    } catch (e: Exception) {
                        // Any failure stops the upgrade with FatalError. The drops and the version
                        // write below are then skipped, and the outer savepoint rolls back, so the
                        // own file's tables stay in place.
                        throw FatalError("Migration to sdk database failed", e)
                    }

                    // Delete migrated tables
                    db.execSQL("DROP TABLE MobileCredentialExtras")
                    db.execSQL("DROP TABLE Notifications")
                    db.execSQL("DROP TABLE SaltoKeys")
                    db.execSQL("DROP TABLE DigitalIds")
                    db.execSQL("DROP TABLE SiteE2eKeys")
                }

                // database and db are the same connection here; the new user_version is only kept
                // if the savepoint is released.
                database.version = newVersion
                tx.complete()
            }
        }
    }

    private fun sqliteLiteral(bytes: ByteArray): String {
        // SQLite blob literal: x'<hex>'
        val hexString = bytes.toHexString()
        return "x'$hexString'"
    }

    /**
     * Shared by every instance and every SqliteTransaction on both files, so SAVEPOINT and RELEASE
     * statements from different threads never interleave.
     */
    companion object {
        /**
         * A lock on transactions to the sqlite database.
         */
        private val SqliteMutex: Any = Any()
    }

    /**
     * Opening issues SAVEPOINT. close either releases the savepoint, committing into any enclosing
     * savepoint or into the file, or rolls it back; savepoints can nest, so one may be opened
     * inside another.
     */
    class SqliteTransaction(private val database: SQLiteDatabase, private val name: String) : Transaction {
        /**
         * Starts false, so closing without complete rolls back.
         */
        private var commitOnClose: Boolean = false

        /**
         * A random UUID name keeps nested or concurrent savepoints on one connection from sharing
         * a name.
         */
        constructor(database: SQLiteDatabase) : this(
            database,
            UUID.randomUUID().toString()
        )

        init {
            synchronized(SqliteMutex) {
                // The lock covers only this statement, not the whole life of the transaction.
                database.execSQL("SAVEPOINT '$name'")
            }
        }

        /**
         * Only clears the flag: the real rollback happens in close, and a later complete call
         * overrides it.
         */
        override fun rollback() {
            commitOnClose = false
        }

        /**
         * Only sets the flag; nothing is committed until close.
         */
        override fun complete() {
            commitOnClose = true
        }

        override fun close() {
            synchronized(SqliteMutex) {
                if (commitOnClose) {
                    database.execSQL("RELEASE SAVEPOINT '$name'")
                } else {
                    // ROLLBACK TO leaves the savepoint open; the release ends it
                    database.execSQL("ROLLBACK TO SAVEPOINT '$name'")
                    database.execSQL("RELEASE SAVEPOINT '$name'")
                }
            }
        }
    }
}
