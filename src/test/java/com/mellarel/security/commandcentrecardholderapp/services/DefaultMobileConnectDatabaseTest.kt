package com.mellarel.security.commandcentrecardholderapp.services

import android.content.Context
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
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun oldNotificationsMoveIntoTheSdkDatabase() {
        val oldFile = File(context.noBackupFilesDir, "mobileconnect.db")
        oldFile.delete()
        SQLiteDatabase.openOrCreateDatabase(oldFile, null).use {
            it.execSQL("CREATE TABLE Notifications(Id INTEGER PRIMARY KEY, CredentialID BLOB, Title TEXT, Body TEXT, OccurrenceTime INTEGER, Status INTEGER)")
            it.execSQL("INSERT INTO Notifications(CredentialID, Title, Body, OccurrenceTime, Status) VALUES(?,?,?,?,?)",
                arrayOf(ByteArray(16), "Fire drill", "Assemble outside at 10", 1_600_000_000_000L, 1))
            it.version = 1
        }

        DefaultMobileConnectDatabase(context, File(Util.getDatabaseDirectory(context), "cc_cardholder_app_db.db"))

        val received = mutableListOf<Notification>()
        ServiceLocator.sharedLocator.mobileAccess.addNotificationsListener(NotificationsListener { received.addAll(it) })
        assertEquals(listOf("Fire drill" to "Assemble outside at 10"), received.map { it.title to it.body })
        assertEquals(1_600_000_000_000L, received[0].occurrenceTime.time)
    }
}
