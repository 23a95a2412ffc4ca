/*
 * Checks DefaultMobileConnectDatabase in two ways. First, constructing it over the SDK file moves
 * an older database from noBackupFilesDir into the SDK database. That move must keep NULL and
 * non-NULL time columns as they were, and the old notifications must reach listeners on the shared
 * locator's mobileAccess. Second, its SqliteTransaction, closed without complete(), must roll back
 * only its own writes; later writes on the same connection must be kept.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.Notification
import com.mellarel.security.mobileaccess.NotificationsListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class DefaultMobileConnectDatabaseTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun oldNotificationsMoveIntoTheSdkDatabase() {
        val oldFile = File(context.noBackupFilesDir, "mobileconnect.db")
        // Deleted first, so a file left by an earlier run cannot change the old schema.
        oldFile.delete()
        SQLiteDatabase.openOrCreateDatabase(oldFile, null).use {
            it.execSQL("CREATE TABLE Notifications(Id INTEGER PRIMARY KEY, CredentialID BLOB, Title TEXT, Body TEXT, OccurrenceTime INTEGER, Status INTEGER)")
            it.execSQL("INSERT INTO Notifications(CredentialID, Title, Body, OccurrenceTime, Status) VALUES(?,?,?,?,?)",
                arrayOf(ByteArray(16), "Fire drill", "Assemble outside at 10", 1_600_000_000_000L, 1))
            it.execSQL("CREATE TABLE MobileCredentialExtras(CredentialID BLOB PRIMARY KEY, LastUpdateUri TEXT)")
            it.execSQL("CREATE TABLE SaltoKeys(CredentialID BLOB NOT NULL, SaltoServerId TEXT NOT NULL, Name TEXT, Value TEXT, IssueTime INTEGER NULL, ExpiryTime INTEGER NULL, PRIMARY KEY (CredentialID, SaltoServerId))")
            it.execSQL("CREATE TABLE SiteE2eKeys(CredentialID BLOB NOT NULL, SiteE2eKey BLOB NOT NULL, PRIMARY KEY (CredentialID))")
            it.execSQL("CREATE TABLE DigitalIds(CredentialID BLOB NOT NULL, DigitalId BLOB NOT NULL, Name TEXT NOT NULL, ActivationTime INTEGER NULL, ExpiryTime INTEGER NULL, StatusValue TEXT NOT NULL, StatusType TEXT NOT NULL, FrontSide BLOB NOT NULL, RearSide BLOB NULL, PRIMARY KEY (CredentialID, DigitalId))")
            // IssueTime is set and ExpiryTime is NULL.
            it.execSQL("INSERT INTO SaltoKeys VALUES(?,?,?,?,?,NULL)", arrayOf(ByteArray(16), "salto-1", "Main door", "key", 1_600_000_000_000L))
            // ActivationTime and ExpiryTime are both NULL.
            it.execSQL("INSERT INTO DigitalIds VALUES(?,?,?,NULL,NULL,?,?,?,NULL)", arrayOf(ByteArray(16), ByteArray(16), "Staff card", "Active", "Valid", ByteArray(1)))
            // Set while the connection is still open, so the file carries this version.
            it.version = 5
        }

        val sdkFile = File(Util.getDatabaseDirectory(context), "cc_cardholder_app_db.db")
        // The constructor alone performs the move into sdkFile.
        DefaultMobileConnectDatabase(context, sdkFile)
        SQLiteDatabase.openDatabase(sdkFile.path, null, SQLiteDatabase.OPEN_READONLY).use { sdk ->
            sdk.rawQuery("SELECT s.IssueTime, s.ExpiryTime, d.ActivationTime, d.ExpiryTime FROM SaltoKeys s, DigitalIds d", null).use {
                it.moveToFirst()
                // Only SaltoKeys.IssueTime is non-NULL: after the move, each NULL stays NULL
                // rather than becoming 0.
                assertEquals(listOf(false, true, true, true), (0..3).map { i -> it.isNull(i) })
            }
        }

        val received = mutableListOf<Notification>()
        // The asserts that follow rely on the listener receiving the stored notifications during
        // this call.
        ServiceLocator.sharedLocator.mobileAccess.addNotificationsListener(NotificationsListener { received.addAll(it) })
        assertEquals(listOf("Fire drill" to "Assemble outside at 10"), received.map { it.title to it.body })
        // occurrenceTime keeps the stored milliseconds exactly.
        assertEquals(1_600_000_000_000L, received[0].occurrenceTime.time)
    }

    @Test
    fun writesAfterARolledBackTransactionAreKept() {
        val file = File(context.noBackupFilesDir, "steps.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Steps(Name TEXT)")
            // a step that fails before complete()
            DefaultMobileConnectDatabase.SqliteTransaction(db).use { db.execSQL("INSERT INTO Steps VALUES('failed')") }
            // Runs on the same connection after the rollback and outside any transaction, so it
            // must persist.
            db.execSQL("INSERT INTO Steps VALUES('next')")
        }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use {
            // group_concat over every row gives just 'next' only if the 'failed' row is gone.
            assertEquals("next", DatabaseUtils.stringForQuery(it, "SELECT group_concat(Name) FROM Steps", null))
        }
    }
}
