package com.mellarel.security.commandcentrecardholderapp

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

/**
 * This class is an Android client specific implementation of the SMS Retriever API
 *
 * When using the SMS Retriever API, each sent SMS must end with an 11-digit hash string that
 * uniquely identifies your app. This helper returns a tidy representation of 11-Digit
 * APP HashString that you can embed into your outgoing SMS content.
 */
class SmsRetrieverHelper(context: Context) : ContextWrapper(context){

    /**
     * Gets the version of Google Play services installed.
     */
    fun googlePlayServicesInstalledVersion(): Int? {
        // The long version code is narrowed to Int. The result is null only when the Play services
        // package is not found.
        return try {
            PackageInfoCompat
                    .getLongVersionCode(Util.getPackageInfo(packageManager, "com.google.android.gms"))
                    .toInt() // version code is returned as a long
        } catch (e: PackageManager.NameNotFoundException) {
            // not installed
            null
        }
    }

    /**
     * Get the application signature for a package
     */
    val appSignatures: ArrayList<String>
        get() {
            // Each signing certificate adds one hash, and a certificate whose hashing fails is
            // skipped. The list is empty when the package lookup throws.
            val appCodes = ArrayList<String>()

            try {
                // Get all package signatures for the current package
                val signatures = Util.getApplicationSignatures(this)

                for (signature in signatures) {
                    val signatureString = signature.toCharsString()

                    // Use SHA-256 algorithm
                    val hash = hash(packageName, signatureString)
                    if (hash != null) {
                        appCodes.add(hash)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Unable to find package to obtain hash.", e)
            }

            return appCodes
        }

    companion object {

        val TAG: String = SmsRetrieverHelper::class.java.simpleName
        private const val HASH_TYPE = "SHA-256"
        private const val NUM_HASHED_BYTES = 9
        private const val NUM_BASE64_CHAR = 11

        /**
         * Hash the package name and signature for inclusion in the outgoing SMS
         */
        private fun hash(packageName: String, signature: String): String? {
            // The package name and signature characters are joined by exactly one space, e.g.
            // "com.example.app 3082...".
            val appInfo = "$packageName $signature"
            try {
                val messageDigest = MessageDigest.getInstance(HASH_TYPE)

                // Transform bytes to String
                messageDigest.update(appInfo.toByteArray(StandardCharsets.UTF_8))
                var hashSignature = messageDigest.digest()

                // Keep the first 9 of the 32 SHA-256 bytes. Those 72 bits encode to exactly 12
                // Base64 characters, and cutting to 11 keeps 66 bits.
                hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES)
                var base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING or Base64.NO_WRAP)
                base64Hash = base64Hash.substring(0, NUM_BASE64_CHAR)

                return base64Hash
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "hash:NoSuchAlgorithm", e)
            }
            // Reached only when SHA-256 is unavailable.
            return null
        }
    }
}
