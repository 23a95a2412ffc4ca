/*
 * STAND-IN, not project code: a plain software replacement for the phone's hardware key store,
 * the "AndroidKeyStore" JCA provider of Android, which does not exist under Robolectric or on a
 * plain JVM. Tests and the start install it with SoftwareKeyStoreProvider.install().
 *
 * It serves what the FIDO UAF stack asks of "AndroidKeyStore": the KeyStore, EC and RSA key pair
 * generation and AES and HmacSHA256 key generation from a KeyGenParameterSpec, and KeyInfo through
 * the EC and RSA KeyFactory. Keys live in memory for the life of the process, as ordinary JCA keys
 * that the platform's Signature, Cipher and Mac use; each key pair gets a self-signed certificate
 * (subject, serial and dates from its KeyGenParameterSpec). Nothing is hardware backed: KeyInfo
 * reports isInsideSecureHardware() false, user authentication is recorded but not enforced, and
 * there is no key attestation (the certificate chain is the self-signed certificate alone).
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SoftwareKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * A stored key with the spec it was generated from.
     */
    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final KeyGenParameterSpec spec;
        final int keySize;
        final Date creationDate = new Date();

        Entry(Key key, Certificate[] chain, KeyGenParameterSpec spec, int keySize) {
            this.key = key;
            this.chain = chain;
            this.spec = spec;
            this.keySize = keySize;
        }
    }

    /**
     * Keys live only in this static map, so they are gone when the process ends, unlike the
     * Android keystore, which keeps them across restarts.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /**
     * Adds the provider (after the platform's own providers) unless an "AndroidKeyStore" provider
     * is already there. The stand-in of another class loader (another Robolectric sandbox) is
     * replaced, because it works with that loader's Android classes.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() != SoftwareKeyStoreProvider.class
                && installed.getClass().getName().equals(SoftwareKeyStoreProvider.class.getName())) {
            Security.removeProvider(NAME);
            installed = null;
        }
        if (installed == null) {
            Security.addProvider(new SoftwareKeyStoreProvider());
        }
    }

    public SoftwareKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the Android keystore");
        putService(new SpiService(this, "KeyStore", NAME, KeyStoreImpl.class));
        putService(new SpiService(this, "KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC, KeyPairGeneratorImpl.class));
        putService(new SpiService(this, "KeyPairGenerator", KeyProperties.KEY_ALGORITHM_RSA, KeyPairGeneratorImpl.class));
        putService(new SpiService(this, "KeyGenerator", KeyProperties.KEY_ALGORITHM_AES, KeyGeneratorImpl.class));
        putService(new SpiService(this, "KeyGenerator", KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KeyGeneratorImpl.class));
        // KeyInfo for AES and HMAC keys is not available here, because no SecretKeyFactory is
        // registered; Android serves it through SecretKeyFactory.getInstance(algorithm,
        // "AndroidKeyStore").
        putService(new SpiService(this, "KeyFactory", KeyProperties.KEY_ALGORITHM_EC, KeyFactoryImpl.class));
        putService(new SpiService(this, "KeyFactory", KeyProperties.KEY_ALGORITHM_RSA, KeyFactoryImpl.class));
    }

    /**
     * Creates the implementations directly, so they come from the class loader of this provider.
     */
    private static final class SpiService extends Provider.Service {
        SpiService(Provider provider, String type, String algorithm, Class<?> implementation) {
            super(provider, type, algorithm, implementation.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            switch (getType()) {
                case "KeyStore":
                    return new KeyStoreImpl();
                case "KeyPairGenerator":
                    return new KeyPairGeneratorImpl(getAlgorithm());
                case "KeyGenerator":
                    return new KeyGeneratorImpl(getAlgorithm());
                default:
                    return new KeyFactoryImpl();
            }
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            // The key returned is the ordinary software key. Its private material can be read
            // through getEncoded, whereas Android keystore keys give null there. Its use is also
            // not limited by the spec's purposes, digests, paddings or user authentication, all of
            // which the Android keystore enforces when the key is used.
            return (entry != null) ? entry.key : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return (entry != null && entry.chain != null) ? entry.chain.clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return (entry != null && entry.chain != null) ? entry.chain[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return (entry != null) ? entry.creationDate : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain);
            }
            return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Every key import is refused here. The Android keystore imports a key given with a
            // KeyProtection through setEntry or setKeyEntry.
            throw new KeyStoreException("Keys are only created by the key generators of " + NAME);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are only created by the key generators of " + NAME);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Trusted certificate entries are refused here, so engineIsCertificateEntry is always
            // false. The Android keystore stores them and reports them as certificate entries.
            throw new KeyStoreException("Certificate entries are not supported by " + NAME);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().chain != null && entry.getValue().chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException(NAME + " cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the entries live in this process.
        }
    }

    public static final class KeyPairGeneratorImpl extends KeyPairGeneratorSpi {
        private final String mAlgorithm;
        private KeyGenParameterSpec mSpec;
        private SecureRandom mRandom;

        KeyPairGeneratorImpl(String algorithm) {
            mAlgorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException(NAME + " needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException(NAME + " needs a KeyGenParameterSpec");
            }
            mSpec = (KeyGenParameterSpec) params;
            mRandom = (random != null) ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(mAlgorithm);
                AlgorithmParameterSpec keyParams = mSpec.getAlgorithmParameterSpec();
                int keySize = mSpec.getKeySize();
                if (mAlgorithm.equals(KeyProperties.KEY_ALGORITHM_EC)) {
                    // For EC, the spec's key size is ignored and the curve is P-256 unless an
                    // AlgorithmParameterSpec is given. The Android keystore picks the curve from
                    // the key size (224, 256, 384 or 521).
                    generator.initialize(keyParams != null ? keyParams : new ECGenParameterSpec("secp256r1"), mRandom);
                } else if (keyParams != null) {
                    generator.initialize(keyParams, mRandom);
                } else {
                    generator.initialize(new RSAKeyGenParameterSpec(keySize > 0 ? keySize : 2048, RSAKeyGenParameterSpec.F4), mRandom);
                }
                KeyPair keyPair = generator.generateKeyPair();
                // An attestation challenge in the spec is not read. With one, the Android keystore
                // returns an attestation chain signed by a device key; here the chain is always
                // the self-signed certificate alone.
                Certificate certificate = selfSignedCertificate(keyPair, mSpec);
                ENTRIES.put(mSpec.getKeystoreAlias(), new Entry(keyPair.getPrivate(), new Certificate[]{certificate}, mSpec, keySizeOf(keyPair.getPublic())));
                return keyPair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Key pair generation failed", e);
            }
        }
    }

    public static final class KeyGeneratorImpl extends KeyGeneratorSpi {
        private final String mAlgorithm;
        private KeyGenParameterSpec mSpec;
        private SecureRandom mRandom;

        KeyGeneratorImpl(String algorithm) {
            mAlgorithm = algorithm;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException(NAME + " needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException(NAME + " needs a KeyGenParameterSpec");
            }
            mSpec = (KeyGenParameterSpec) params;
            mRandom = (random != null) ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException(NAME + " needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (mSpec == null) {
                throw new IllegalStateException("Not initialized");
            }
            // The defaults of the Android keystore: 128-bit AES keys, HMAC keys of the digest size.
            int keySize = mSpec.getKeySize() > 0 ? mSpec.getKeySize() : (mAlgorithm.equals(KeyProperties.KEY_ALGORITHM_AES) ? 128 : 256);
            byte[] keyBytes = new byte[keySize / 8];
            mRandom.nextBytes(keyBytes);
            SecretKey key = new SecretKeySpec(keyBytes, mAlgorithm);
            ENTRIES.put(mSpec.getKeystoreAlias(), new Entry(key, null, mSpec, keySize));
            return key;
        }
    }

    public static final class KeyFactoryImpl extends KeyFactorySpi {

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException(NAME + " only describes its own keys");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException(NAME + " only describes its own keys");
        }

        /**
         * KeyInfo of a key of this keystore.
         */
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            // Only KeyInfo of a stored private key is answered, and a public key always fails
            // because it is never stored. The Android keystore also gives X509EncodedKeySpec,
            // ECPublicKeySpec or RSAPublicKeySpec for public keys.
            if (!KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("Only KeyInfo is supported");
            }
            for (Map.Entry<String, Entry> stored : ENTRIES.entrySet()) {
                Entry entry = stored.getValue();
                if (entry.key == key) {
                    KeyGenParameterSpec spec = entry.spec;
                    // The key is always reported as outside secure hardware, with user
                    // authentication not enforced by secure hardware and a software security
                    // level. On Android these reflect what the device provides.
                    return keySpec.cast(new KeyInfo(stored.getKey(), false, KeyProperties.ORIGIN_GENERATED, entry.keySize,
                            spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                            spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(),
                            spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(), spec.getUserAuthenticationType(),
                            false, spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                            spec.isInvalidatedByBiometricEnrollment(), spec.isUserConfirmationRequired(),
                            KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT));
                }
            }
            throw new InvalidKeySpecException("Not a key of " + NAME);
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            // Every key is rejected here. The Android keystore returns its own keys unchanged and
            // rejects only keys from elsewhere.
            throw new InvalidKeyException(NAME + " does not translate keys");
        }
    }

    private static int keySizeOf(PublicKey publicKey) {
        if (publicKey instanceof ECKey) {
            return ((ECKey) publicKey).getParams().getCurve().getField().getFieldSize();
        }
        return ((RSAKey) publicKey).getModulus().bitLength();
    }

    // DER encoding of the self-signed X.509 v3 certificate

    private static final byte[] OID_ECDSA_WITH_SHA256 = {0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02};
    private static final byte[] OID_SHA256_WITH_RSA = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] DER_NULL = {0x05, 0x00};

    private static Certificate selfSignedCertificate(KeyPair keyPair, KeyGenParameterSpec spec) throws GeneralSecurityException {
        boolean ec = keyPair.getPrivate().getAlgorithm().equals(KeyProperties.KEY_ALGORITHM_EC);
        byte[] signatureAlgorithm = ec ? der(0x30, OID_ECDSA_WITH_SHA256) : der(0x30, OID_SHA256_WITH_RSA, DER_NULL);
        byte[] name = spec.getCertificateSubject().getEncoded();

        byte[] tbsCertificate = der(0x30,
                der(0xA0, der(0x02, new byte[]{2})),
                der(0x02, spec.getCertificateSerialNumber().toByteArray()),
                signatureAlgorithm,
                name,
                der(0x30, time(spec.getCertificateNotBefore()), time(spec.getCertificateNotAfter())),
                name,
                keyPair.getPublic().getEncoded());

        Signature signer = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbsCertificate);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);

        byte[] certificate = der(0x30, tbsCertificate, signatureAlgorithm, der(0x03, bitString));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
    }

    /**
     * UTCTime for the years 1950 to 2049, GeneralizedTime otherwise.
     */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean utcTime = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utcTime ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        encoded.write(tag);
        if (length < 0x80) {
            encoded.write(length);
        } else if (length < 0x100) {
            encoded.write(0x81);
            encoded.write(length);
        } else {
            encoded.write(0x82);
            encoded.write(length >> 8);
            encoded.write(length & 0xFF);
        }
        encoded.write(content.toByteArray(), 0, length);
        return encoded.toByteArray();
    }
}
