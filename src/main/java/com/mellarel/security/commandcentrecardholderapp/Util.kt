/*
 * Gathers the app's shared helpers: a database folder kept out of backups, lookup of the app's
 * signing certificates on each API level, Base64 coding through a backend chosen at first use,
 * integrity checks that throw FatalError, and top-level extensions for null guards, hex text and
 * date formatting. getApplicationSignatures feeds verifyApplicationSignature and
 * SmsRetrieverHelper, and getPackageInfo handles the switch to PackageInfoFlags on API 33. The
 * Base64 backend is fixed after its first use, so JVM unit tests get commons-codec and devices get
 * android.util.Base64.
 */
package com.mellarel.security.commandcentrecardholderapp

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Looper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.commons.codec.binary.Base64

object Util {

    /**
     * Returns an absolute path under the no-backup files folder, or the plain files folder below
     * API 21, and creates it if needed; ServiceLocator places its database file here.
     */
    fun getDatabaseDirectory(context: Context): String {
        // "NoBackupFilesDir" was added in API 21
        val contextFilesDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.noBackupFilesDir
        } else context.filesDir

        val databaseDir = File(contextFilesDir, "GallagherDatabases")
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would otherwise raise FatalError on every launch after the first.
        if (!databaseDir.exists() && !databaseDir.mkdirs()) {
            throw FatalError("Could not create database directory")
        }
        return databaseDir.absolutePath
    }

    @Suppress("Deprecation")
    @Throws(PackageManager.NameNotFoundException::class)
    fun getApplicationSignatures(context : Context) : Array<Signature> {
        val packageManager = context.packageManager
        val packageName = context.packageName
        // API 33+ needs the PackageInfoFlags overload, API 28–32 uses GET_SIGNING_CERTIFICATES
        // with the int overload, and older versions fall back to the deprecated GET_SIGNATURES
        // array.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getSignatures(packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())))
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getSignatures(packageManager.getPackageInfo(packageName,
                PackageManager.GET_SIGNING_CERTIFICATES))
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }
    }

    @Suppress("Deprecation")
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getSignatures(packageInfo : PackageInfo): Array<Signature> {
        // With several signers the current APK signers are returned; with one signer the
        // certificate history is returned instead, which can hold more than one entry after key
        // rotation.
        return if (packageInfo.signingInfo.hasMultipleSigners()) {
            packageInfo.signingInfo.getApkContentsSigners()
        } else {
            packageInfo.signingInfo.signingCertificateHistory
        }
    }

    /**
     * Unit tests on Android always run with main looper set to null
     */
    private val isUnitTesting: Boolean
        get() = Looper.getMainLooper() == null

    /**
     * Being lazy, the looper check runs once on the first Base64 call, and every later call uses
     * the same backend.
     */
    private val sBase64Impl: Base64Impl by lazy {
        if (isUnitTesting) CommonsCodecBase64Impl() else AndroidBase64Impl()
    }

    fun encodeBase64(bytes: ByteArray): String {
        return sBase64Impl.encodeBase64(bytes)
    }

    fun encodeBase64UrlSafe(bytes: ByteArray): String {
        return sBase64Impl.encodeBase64UrlSafe(bytes)
    }

    fun decodeBase64(string: String): ByteArray {
        return sBase64Impl.decodeBase64(string)
    }

    fun decodeBase64UrlSafe(string: String): ByteArray {
        return sBase64Impl.decodeBase64UrlSafe(string)
    }

    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo(packageManager : PackageManager, packageName : String) : PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
    }

    //region Assertions code
    // Assertions are disabled: these checks do nothing
    fun assertNotNull(value : Any?) {
        assertNotNull(value, "Failed Assert because value was null")
    }

    fun assertNotNull(value : Any?, message : String) {
    }

    fun assert(value : Boolean) {
        assert(value, "Failed Assert because value was false")
    }

    fun assert(value : Boolean, message : String) {
    }
    //endregion

    internal fun verifyApplicationSignature(context: Context) {
        try {
            // Expected signing certificate of the application
            val validSignature = Signature("3082039b30820283a003020102020408717adc300d06092a864886f70d01010b0500307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c6167686572205365637572697479301e170d3136303430353036303632345a170d3431303333303036303632345a307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c616768657220536563757269747930820122300d06092a864886f70d01010105000382010f003082010a02820101008da7aa6e0e5524dfa5ed4f90a63641013ea0d4889106812387c8c50f1e3713b3658b614a4f036413760a62bcb6e71c32c952c900688fe1ee8ce7bacb677ee48645ecfefedefe3d8eaf6436f26d928327bf29a5c74eb19468ef3b42405dfeb794371ec969a46ccfc8047ebf2191094432529363b2002037eac26a304aff8ea1882389df4d60a3bc703bec636c1fcaa20a4814ec6eaa8f1c4dc33a3f5c676de5f4bdec05d0993b58cf3b1fcaa51dc0379a930a2aaad600b43c6ea874aad9b59c7b3ce8b0fb329e1ba4da05aa7640638e87ddcf05a709d77df44dbc3d0013a3be751318322bcf3a4e16b42e874586ed10c20f99b1cebb402168f05de22b8735f7650203010001a321301f301d0603551d0e041604149d27a91ca6e6c71f3c2581a884ba4fe0fcd55536300d06092a864886f70d01010b050003820101000b9ae3966932c83bf05ed9ffe5e39087dc00cb2de18f5989d3bb9d44c2013f255352153a4546b97f20c33aedf5d5ba091f7d05ed905ca828136dd80e7d274dddf7b3c8037a499013941d0245b9a10e092b6ada8f26f771d5eb9c093b1e4c15228ab89901fddcd98aa04b62f32f60118e379cb8d78acec378889fdcb5a0567084ad118ab46e002c706956e5786161a4f5461b4fc9b573d43e54878bfd4790465edde43e2bbdb23b93070ed076656df5d19ced731baf76fe64c909a1b85d71fdf4cb63fa795e265f1405a022befa016b9257f3a67de51fa269b5fac2dc8603bf510e3ebd246987b805c3635d0744772669d88bb31b06de18a410ed73ee19ec18c3")
            // Obtain the signature and compare
            val packageSignatures = getApplicationSignatures(context)
            // Only the first returned signature is compared, and an empty array counts as a
            // mismatch, so the index never goes out of range.
            if (packageSignatures.isEmpty() || validSignature != packageSignatures[0]) {
                throw FatalError("Application corrupt")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A lookup failure for the app's own package is handled the same as a signature
            // mismatch.
            throw FatalError("Application corrupt")
        }

    }

    internal fun verifyApplicationNotDebuggable(context: Context) {
        // The check reads the debuggable bit from the installed application info, so any build
        // with that flag set fails here.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            throw FatalError("Application corrupt")
        }
    }

    fun verifyMainThread() {
    }

    /**
     * Each backend offers standard and URL-safe forms of both directions, so callers never touch a
     * platform Base64 class directly.
     */
    internal interface Base64Impl {
        fun encodeBase64(bytes: ByteArray) : String
        fun encodeBase64UrlSafe(bytes: ByteArray) : String
        fun decodeBase64(string: String) : ByteArray
        fun decodeBase64UrlSafe(string: String) : ByteArray
    }

    // For unit tests
    internal class CommonsCodecBase64Impl : Base64Impl {
        override fun encodeBase64(bytes: ByteArray): String {
            return Base64.encodeBase64String(bytes)
        }

        override fun encodeBase64UrlSafe(bytes: ByteArray): String {
            return Base64.encodeBase64URLSafeString(bytes)
        }

        override fun decodeBase64(string: String): ByteArray {
            return Base64.decodeBase64(string)
        }

        override fun decodeBase64UrlSafe(string: String): ByteArray {
            // .decode variant automatically handles url safe character sets
            return Base64.decodeBase64(string)
        }
    }

    // For Android
    internal class AndroidBase64Impl : Base64Impl {
        override fun encodeBase64(bytes: ByteArray): String {
            // NO_WRAP keeps the output on one line while keeping padding, so 1 byte encodes to 4
            // characters ending in "==".
            return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        }

        override fun encodeBase64UrlSafe(bytes: ByteArray): String {
            // URL-safe output uses '-' and '_' in place of '+' and '/' and drops padding, so 1
            // byte encodes to 2 characters and 3 bytes to 4.
            return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE)
        }

        override fun decodeBase64(string: String): ByteArray {
            return android.util.Base64.decode(string, android.util.Base64.DEFAULT)
        }

        override fun decodeBase64UrlSafe(string: String): ByteArray {
            // The same flags as the encoder are used, so strings without padding decode back to
            // the original bytes.
            return android.util.Base64.decode(string, android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE)
        }
    }
}

/**
 * Throws a [FatalError] when null, running the precondition prior to throwing
 * **/
inline fun <reified T : Any> T?.guardElse(orElse: (T?) -> Unit): T {
    // orElse is called with the null value before the throw, so it can log or clean up; if orElse
    // throws, its exception replaces the FatalError.
    if (this == null) {
        orElse(this)
        throw FatalError("guard failed; ")
    }

    return this
}

private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

/**
 * Each byte becomes two uppercase hex digits, so the result is always twice the array size; an
 * empty array gives an empty string.
 */
fun ByteArray.toHexString(): String {
    val hexChars = CharArray(size * 2)

    for (j in indices) {
        // Masking with 0xFF turns a negative byte into 0..255 before indexing, e.g. -1 becomes 255
        // and gives "FF", and 0x3A gives "3A".
        val v = get(j).toInt() and 0xFF
        hexChars[j * 2] = HEX_ARRAY[v ushr 4]
        hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
    }

    return String(hexChars)
}


fun Date.formatRelative(to: Date = Date()): String {
    // 18 * 60 * 60 * 1000 is 64,800,000 ms; a date later than 18 hours before `to` shows only its
    // short time, older ones only their short date, e.g. with `to` at noon, 19:00 the day before
    // shows as a time. Future dates also show as a time.
    val relativeFormat = if (this.after(Date(to.time - 18 * 60 * 60 * 1000))) {
        SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault())
    } else {
        SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault())
    }
    return relativeFormat.format(this)
}

fun Date.formatFull(): String {
    // Both date and time use the SHORT style in the device's default locale, and a new formatter
    // is made on each call.
    val formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault())
    return formatter.format(this)
}
