/*
 * Bootstraps the process: sets up logback logging to logcat and a rolling file, creates the
 * default ServiceLocator, records the app version in preferences, configures the mobile access SDK
 * from saved preferences, then runs the Util checks. Logging comes first because LOG is lateinit
 * and every later step writes to it. The SDK listener reacts to access events by starting
 * activities or vibrating, and a delayed Firebase token lookup registers for notifications.
 * restartLogging reruns the same setup so a changed verbose preference takes effect.
 */
package com.mellarel.security.commandcentrecardholderapp

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter

import com.mellarel.security.commandcentrecardholderapp.model.DefaultPreferences
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.commandcentrecardholderapp.ui.MainActivity
import com.mellarel.security.commandcentrecardholderapp.ui.NfcReturnToReaderActivity
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.SendNotificationTokenResult
import com.google.firebase.iid.FirebaseInstanceId

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.system.exitProcess

import org.slf4j.LoggerFactory

import rx.Observable

/**
 * Command Centre Mobile Card Holder application entry point.
 * Sets up logging and bootstraps [ServiceLocator].
 */
open class Application : android.app.Application() {

    /**
     * Root logback logger, assigned in configureLogging; reading it before that has run throws.
     */
    lateinit var LOG: Logger

    // Logs any uncaught exception and terminates the process
    private val mHandler = Thread.UncaughtExceptionHandler { _, e ->
        LOG.error(Log.getStackTraceString(e))
        // Exits with status 1 after logging, so the process ends instead of carrying on after an
        // uncaught exception.
        exitProcess(1)
    }

    override fun onCreate() {
        // NB: The order of execution in this method is very important
        configureLogging()

        LOG.info("----- Application onCreate -----")
        LOG.info("App Version: {}, BuildType {}", "16.01.071", "release")
        LOG.info("OS Version: {} ({}) - API {}", System.getProperty("os.version"), Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT)
        LOG.info("Device: {}, Model: {}, Product {}", Build.DEVICE, Build.MODEL, Build.PRODUCT)

        // Important that locator is loaded before upgrade/configuring SDK
        val locator = ServiceLocator(this).setAsDefault()

        // Both steps run after the locator exists because they read and write its preferences.
        upgradeApplication(locator.preferences)
        configureMobileAccessSdk(locator.preferences)

        Util.verifyApplicationNotDebuggable(applicationContext)
        Util.verifyApplicationSignature(applicationContext)

        super.onCreate()
    }

    private fun configureMobileAccessSdk(preferences: Preferences) {
        // Relies on setAsDefault having been called in onCreate before this method runs.
        val mobileAccess = ServiceLocator.sharedLocator.mobileAccess
        mobileAccess.addAutomaticAccessListener(object : AutomaticAccessListener {
            override fun onReturnToReaderRequired(reader: Reader) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // Application context, not from an activity.
                val nfcReturnToReaderIntent = Intent(this@Application, NfcReturnToReaderActivity::class.java).
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                startActivity(nfcReturnToReaderIntent)
            }

            override fun onReturnedToReader(reader: Reader) {}

            override fun onAccessStarted(reader: Reader) {
                // VibratorManager exists from API 31 (S); older versions fetch the Vibrator
                // service directly. Both are safe casts, so a missing service gives null and the
                // else branch below logs it.
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
                }
                else {
                    @Suppress("DEPRECATION")
                    getSystemService(VIBRATOR_SERVICE) as? Vibrator
                }

                if (vibrator != null) {
                    // VibrationEffect exists from API 26 (O); earlier versions use the plain
                    // millisecond overload. Either way the vibration lasts VIBRATION_TIME, 400 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_TIME, VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(VIBRATION_TIME)
                    }
                }
                else {
                    LOG.info("Unable to access vibrator service when performing an access attempt")
                }
            }

            override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) {
                // Brings the application into the foreground when the access needs an activity that is not present.
                error?.let {
                    // Only ActivityNotPresent starts MainActivity; other errors and successful
                    // results are ignored here.
                    if (error is ReaderConnectionError.ActivityNotPresent)
                        startActivity(Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        })

        // Restore the saved SDK settings
        val scanMode = preferences.bluetoothScanMode
        val sensitivity = preferences.bluetoothConnectionSensitivity
        val nfcIsPreferred = preferences.isNfcAutoconnectEnabled
        val scanningShouldBeStarted = preferences.shouldBeScanning
        val bluetoothEnabledInApp = preferences.isBluetoothEnabledInApp

        LOG.info("Restored settings [scanMode: {}, sensitivity: {}, nfcPreferred: {}, shouldBeScanning: {}]", scanMode, sensitivity, nfcIsPreferred, scanningShouldBeStarted)

        mobileAccess.setBluetoothBackgroundScanMode(scanMode)
        mobileAccess.setBluetoothConnectionSensitivity(sensitivity)
        mobileAccess.setIsNfcPreferred(nfcIsPreferred)
        // Automatic access is switched on at every startup, unlike the other settings, which come
        // from preferences.
        mobileAccess.setAutomaticAccessEnabled(true)
        mobileAccess.setIsBluetoothEnabledInApp(bluetoothEnabledInApp)

        // Only a true saved flag calls setScanning; a false flag makes no call at all.
        if (scanningShouldBeStarted) {
            mobileAccess.setScanning(true)
        }

        // Waits one second before asking Firebase for the instance ID; first() takes the single
        // emission of the timer.
        Observable.timer(1, TimeUnit.SECONDS)
                .first()
                .subscribe {
                    // Asynchronous: on success the token goes to the SDK with null as the second
                    // argument and its result is logged; on failure the exception is logged.
                    FirebaseInstanceId.getInstance().instanceId
                            .addOnSuccessListener { instanceIdResult ->
                                mobileAccess.sendNotificationToken(instanceIdResult.token, null) { result: SendNotificationTokenResult ->
                                    when (result) {
                                        is SendNotificationTokenResult.Success -> LOG.info("Notifications configured")
                                        is SendNotificationTokenResult.Failure -> LOG.error("Notifications not configured", result.error)
                                    }
                                }
                                // Logged as soon as sendNotificationToken is called, before its
                                // result callback reports anything.
                                LOG.debug("firebase instanceId got notification token")
                            }
                            .addOnFailureListener { exception -> LOG.error("Error sending the Firebase token to the cloud", exception) }
                }
    }

    /**
     * Reconfigures logging to reconsider settings.
     */
    fun restartLogging(){
        // Rebuilds the logger context from scratch, so the verbose logging preference is read
        // again.
        configureLogging()

        LOG.info("----- Restarted logging -----")
        LOG.info("App Version: {}, BuildType {}", "16.01.071", "release")
        LOG.info("OS Version: {} ({}) - API {}", System.getProperty("os.version"), Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT)
        LOG.info("Device: {}, Model: {}, Product {}", Build.DEVICE, Build.MODEL, Build.PRODUCT)
    }

    private fun configureLogging() {
        // The cast requires slf4j to be bound to logback classic.
        val rootContext = LoggerFactory.getILoggerFactory() as LoggerContext
        val logsDir = getLogFilesDir(this)
        // Reset detaches existing appenders, so repeated calls from restartLogging don't stack
        // duplicate appenders on the root logger.
        rootContext.reset()

        // File Appender
        var fileAppender: RollingFileAppender<ILoggingEvent>? = null

        // If we have a log file location available then set it up for file appender
        if (logsDir != null) {
            rootContext.putProperty("LOG_DIR", logsDir.absolutePath)

            val fileEncoder = PatternLayoutEncoder().apply {
                context = rootContext
                pattern = "%d{dd:MM:yy HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
                start()
            }

            val logFile = File(logsDir, "CommandCentreCardholder.log")

            // Keeps at most four archives: on rollover the active file becomes
            // CommandCentreCardholder_1.log, older archives move up one index, and the one at
            // index 4 is deleted.
            val rollingPolicy = FixedWindowRollingPolicy().apply {
                context = rootContext
                fileNamePattern = "${rootContext.getProperty("LOG_DIR")}/CommandCentreCardholder_%i.log"
                minIndex = 1
                maxIndex = 4
            }

            val triggeringPolicy = SizeBasedTriggeringPolicy<ILoggingEvent>().apply {
                context = rootContext
                // Rollover triggers once the active file passes 3000 KB, so the active file plus
                // four archives bound disk use to roughly 15 MB.
                maxFileSize = FileSize.valueOf("3000 KB")
            }

            fileAppender = RollingFileAppender<ILoggingEvent>().apply {
                name = "File Appender"
                isAppend = true
                context = rootContext
                file = logFile.absolutePath
                encoder = fileEncoder
                this.rollingPolicy = rollingPolicy
                this.triggeringPolicy = triggeringPolicy

                // The rolling policy needs its parent appender to learn the active file name, and
                // both policies are started before the appender itself starts.
                rollingPolicy.setParent(this)
                triggeringPolicy.start()
                rollingPolicy.start()

                start()
            }
        }

        // Logcat Appender
        val logcatEncoder = PatternLayoutEncoder().apply {
            context = rootContext
            pattern = "[%thread] %msg%n"
            start()
        }

        val logcatTagEncoder = PatternLayoutEncoder().apply {
            context = rootContext
            // %logger{0} keeps only the last segment of the logger name, which becomes the logcat
            // tag.
            pattern = "%logger{0}"
            start()
        }

        val logcatAppender = LogcatAppender().apply {
            context = rootContext
            tagEncoder = logcatTagEncoder
            encoder = logcatEncoder
            start()
        }

        // Attach the appenders
        LOG = (LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger).apply {
            addAppender(logcatAppender)
            // The file appender is attached only when getLogFilesDir returned a directory.
            fileAppender?.let { addAppender(it) }
        }

        // Preferences are read directly, not through the locator, because onCreate configures
        // logging before the ServiceLocator is created.
        val logPreferences = DefaultPreferences(this)
        // Verbose logging lowers the root level to TRACE so debug and trace messages also reach
        // logcat and the file; otherwise only INFO and above are written.
        LOG.level = if (logPreferences.isVerboseLoggingEnabled) Level.TRACE else Level.INFO

        // Prints logback's internal status messages, which include any configuration errors from
        // the setup above.
        StatusPrinter.print(rootContext)

        // Installed on every configuration; the handler writes to LOG, which has just been
        // assigned above.
        Thread.setDefaultUncaughtExceptionHandler(mHandler)
    }

    private fun upgradeApplication(preferences: Preferences) {
        // The version string is hard-coded, so a parse failure stops startup with an exception.
        val appVersion = Version.parse("16.01.071")
                ?: throw com.mellarel.security.mobileaccess.FatalError("BuildConfig.MOBILECONNECT_SDK_VERSION_NAME is not a valid version string")
        // Used when nothing is stored or the stored string doesn't parse; appVersion is then
        // compared against a default Version.
        var lastAppVersion = Version()
        val lastAppVersionString = preferences.lastApplicationVersion

        if (lastAppVersionString.isNotEmpty()) {
            val v = Version.parse(lastAppVersionString)
            if (v != null) {
                lastAppVersion = v
            }
        }

        if (appVersion > lastAppVersion) {
            LOG.info("Updated from $lastAppVersion to $appVersion")
        }

        // The stored version is overwritten on every launch, including when appVersion is not
        // greater, so the next launch compares against this one.
        preferences.lastApplicationVersion = "16.01.071"
    }

    override fun onTerminate() {
        super.onTerminate()
        LOG.debug("onTerminate")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        LOG.debug("onLowMemory")
    }

    companion object {

        /**
         * Milliseconds, as passed to both vibrate calls in onAccessStarted.
         */
        const val VIBRATION_TIME = 400L

        /**
         * Creates filesDir/logs when missing and returns null only if it still doesn't exist
         * afterwards, which makes configureLogging skip the file appender and log to logcat alone.
         */
        fun getLogFilesDir(context: Context): File? {
            val logDir = File(context.filesDir, "logs")
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            if (logDir.exists()) {
                return logDir
            } else {
                Log.e("getLogFilesDir", "Can't create or find a log directory on internal storage!")
                return null
            }
        }

    }
}
