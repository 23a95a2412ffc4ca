/*
 * Enrols, checks and changes a PIN by storing only a value derived from it in PinDatabase, keyed
 * by the enrollment key given at construction. Below API 23 the value is a random 16-byte salt
 * followed by SHA-256 of salt and PIN. From API 23 it is an HMAC-SHA256 chain keyed by an
 * AndroidKeyStore key under the alias NnlPinPbkdf2Key, run for about 100 ms with the round count
 * saved beside it. verifyPIN repeats the derivation named in the record and compares bytes, and
 * changePin writes a new record only after the old PIN passes.
 */
package com.dorrotro.android.client.asm.authui.pin;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authui.pin.PinDatabase.PinData;
import com.dorrotro.android.client.asm.authui.pin.PinDatabase.PinLength;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

class NNLPINVerifier
{
    private static final String TAG = NNLPINVerifier.class.getSimpleName();

    public enum Algorithm
    {
        SHA256,
        PBKDF2
    }

    private PinDatabase pinDatabase;
    private Context context;

    public NNLPINVerifier(String enrollmentKey, Context context)
    {
        this.pinDatabase = new PinDatabase(context, enrollmentKey);
        this.context = context;
    }

    public void enrollPIN(byte[] pin)
    {
        this.pinDatabase.write(createPinData(pin));
    }

    public boolean verifyPIN(byte[] pin)
    {
        Logger.i(TAG, "Verify PIN");
        PinData pinData = null;
        try
        {
            pinData = pinDatabase.read();
        }
        catch (AsmException e)
        {
            // A failed read is rethrown as IllegalStateException, while a missing record or
            // missing bytes below return false.
            throw new IllegalStateException("Unable to read PIN data", e);
        }

        if (pinData == null)
        {
            Logger.e(TAG, "Empty PIN Data");
            return false;
        }

        byte[] savedData = pinData.getData();
        if (savedData == null)
        {
            Logger.e(TAG, "Invalid PIN Data");
            return false;
        }

        boolean pinVerified;

        switch (pinData.getAlgorithm())
        {
            case SHA256:
                // Stored layout is 16 salt bytes followed by the hash, so a SHA-256 record is 48
                // bytes with a 32-byte hash part; a record shorter than 16 bytes makes arraycopy
                // throw.
                byte[] salt = new byte[16];
                System.arraycopy(savedData, 0, salt, 0, salt.length);

                byte[] hash = new byte[savedData.length - salt.length];
                System.arraycopy(savedData, salt.length, hash, 0, hash.length);

                MessageDigest digest;
                try
                {
                    digest = MessageDigest.getInstance("SHA-256");
                    // Hashes the salt followed by the PIN, the same input createPinData used, so
                    // equal PINs give equal digests.
                    digest.update(concatSaltAndData(salt, pin));
                }
                catch (NoSuchAlgorithmException e)
                {
                    Logger.e(TAG, "Unable to calculate PIN Hash", e);
                    return false;
                }

                pinVerified = Arrays.equals(digest.digest(), hash);

                break;
            case PBKDF2:
                Logger.i(TAG, "Using PBKDF2 algorithm");

                final byte[] secret;
                try
                {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // Loading with null opens the Android keystore without a stream or password.
                    keyStore.load(null);

                    // Retrieves the key that createPinData generated under the same alias; no
                    // password is used.
                    SecretKey key = (SecretKey) keyStore.getKey("NnlPinPbkdf2Key", null);

                    // Runs exactly the stored round count, so the chain reproduces the enrolled
                    // value only for the same PIN and key. For example, a record with count 5000
                    // repeats 5000 rounds.
                    PinData data = deriveHashPbkdf2(pin, pinData.getIterationCount(), key);

                    secret = data.getData();
                }
                catch (KeyStoreException | CertificateException | UnrecoverableKeyException |
                        NoSuchAlgorithmException | InvalidKeyException | IOException e )
                {
                    Logger.e(TAG, "Unable to calculate pbkdf2Hmac", e);
                    return false;
                }

                pinVerified = Arrays.equals(secret, savedData);

                break;
            default:
                Logger.e(TAG, "Invalid algorithm");
                pinVerified = false;
                break;
        }

        return pinVerified;
    }

    public boolean changePin(byte[] oldPIN, byte[] newPIN)
    {
        if ((oldPIN == null) || (newPIN == null))
            throw new InvalidParameterException("Invalid parameters, oldPIN or newPIN is null");

        boolean pinChanged = false;

        // If the old PIN fails, nothing is written and false is returned; a failed read inside
        // verifyPIN still throws.
        if (verifyPIN(oldPIN))
        {
            try
            {
                // createPinData makes a new salt, or generates a new key under the same alias, so
                // the stored record changes each time.
                pinDatabase.write(createPinData(newPIN));
                pinChanged = true;
            }
            catch (AsmException e)
            {
                throw new IllegalStateException("Unable to store PIN data", e);
            }
        }

        return pinChanged;
    }

    private static PinData createPinData(byte[] pin)
    {
        Logger.i(TAG, "Create PIN data");

        PinData pinData = null;

        // Devices below API 23 get salted SHA-256; the keystore path uses KeyGenParameterSpec,
        // which needs API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);

            MessageDigest digest = null;
            try
            {
                digest = MessageDigest.getInstance("SHA-256");
                digest.update(concatSaltAndData(salt, pin));
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IllegalStateException("Unable to calculate PIN Hash", e);
            }

            byte[] sha256Pin = digest.digest();

            // Stores the salt followed by the digest, the layout verifyPIN splits apart, and
            // records the PIN's byte length.
            pinData = new PinData().setData(concatSaltAndData(salt, sha256Pin)).setPinLength(pin.length);

        }
        else
        {
            Logger.i(TAG, "Using PBKDF2 algorithm");

            try
            {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
                // PURPOSE_SIGN is the purpose an HMAC key needs in order to compute MACs.
                keyGenerator.init(new KeyGenParameterSpec.Builder( "NnlPinPbkdf2Key",
                        KeyProperties.PURPOSE_SIGN).build());

                SecretKey hmacKey = keyGenerator.generateKey();

                // Passing 0 rounds selects the timed mode, which records how many rounds were run.
                pinData = deriveHashPbkdf2(pin, 0, hmacKey);
            }
            catch (NoSuchAlgorithmException | NoSuchProviderException| InvalidAlgorithmParameterException
                    | InvalidKeyException e )
            {
                throw new IllegalStateException("Unable to calculate PBKDF2", e);
            }
        }
        return pinData;
    }

    private static PinData deriveHashPbkdf2(byte[] pin, int N, SecretKey key) throws NoSuchAlgorithmException,
            InvalidKeyException
    {
        Mac digest = Mac.getInstance("HmacSHA256");
        digest.init(key);

        // First link is the MAC of the PIN; each later round MACs the running value and XORs the
        // result back into it.
        byte[] u = digest.doFinal(pin);
        // In fixed mode count stays N; in timed mode it starts at 0 and counts rounds.
        int count = N;
        long startTime = 0;
        PinData pinData = null;

        // With no iteration count given, iterate for at least 100 ms and record how many rounds were done
        if (N == 0)
        {
            startTime = System.currentTimeMillis();
            // The do-while always runs at least one round; a device managing 50 rounds per
            // millisecond would record about 5000.
            do
            {
                byte[] newData = digest.doFinal(u);
                xorInto(u, newData);
                count++;
            } while ((System.currentTimeMillis() - startTime) < 100);
        }
        else
        {
            for (int i = 0; i < N; i++)
            {
                byte[] newData = digest.doFinal(u);
                xorInto(u, newData);
            }
        }

        Logger.i(TAG, count + " iterations has been done for hash calculation");

        if (u != null)
        {
            pinData = new PinData();
            pinData.setData(u).setPinLength(pin.length).setAlgorithm(Algorithm.PBKDF2).setIterationCount(count);
        }

        return pinData;
    }

    private static void xorInto(byte[] u, byte[] newData)
    {
        // Both arrays here are 32-byte HmacSHA256 outputs, so their lengths match.
        for (int i = 0; i < u.length; i++)
            u[i] ^= newData[i];
    }

    private static byte[] concatSaltAndData(byte[] salt, byte[] data)
    {
        // Always reserves and copies exactly 16 salt bytes. For example, a 4-byte PIN gives a
        // 20-byte array, with salt at 0 to 15 and PIN at 16 to 19.
        byte[] saltAndData = new byte[data.length + 16];

        System.arraycopy(salt, 0, saltAndData, 0, 16);
        System.arraycopy(data, 0, saltAndData, 16, data.length);

        return saltAndData;
    }

    public PinLength getPinLength()
    {
        PinData pinData = null;
        //Read the current length from DB
        try
        {
            pinData = pinDatabase.read();
        }
        catch (AsmException e)
        {
            // A read failure is only logged, and the method falls through to the configured or
            // default bounds.
            Logger.e(TAG, "Unable to read from database", e);
        }

        // With a stored PIN, minimum and maximum both equal its recorded length; a 6-byte PIN
        // gives 6 to 6.
        if (pinData != null)
           return new PinLength(pinData.getPinLength(), pinData.getPinLength());


        // With no pinLength entry in the app SDK config, the PinDatabase defaults apply.
        if(AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.pinLength) == null)
        {
            return new PinLength(PinDatabase.DEFAULT_PIN_MIN_LENGTH, PinDatabase.DEFAULT_PIN_MAX_LENGTH);
        }

        //If not found, read the lower and upper value from the app SDK configuration
        JsonObject pinLengthJson = (JsonObject) AppSDKConfig.getInstance(context).
                get(AppSDKConfig.Key.pinLength);

        // The config entry is a JSON object that Gson maps onto PinLength's fields.
        return new Gson().fromJson(pinLengthJson, PinLength.class);
    }
}
