/*
 * Stand-in for the device's Android Keystore (the "AndroidKeyStore" security provider), which
 * Robolectric doesn't have: not the real one, a plain in-memory replacement written from the app's
 * caller (IdManager) so that the app's installation id and its key pair can be made and read. The
 * host registers it, as the system does at a process's start: AndroidKeyStoreProvider.install().
 * KeyPairGenerator "RSA" takes a KeyPairGeneratorSpec and keeps the pair under its alias with a
 * self-signed certificate carrying the spec's subject and serial number; KeyStore "AndroidKeyStore"
 * reads, lists and deletes those entries. Entries last as long as the process, like a device's
 * keystore for one installation.
 */
package androidkeystore;

import android.security.KeyPairGeneratorSpec;
import com.android.internal.org.bouncycastle.x509.X509V3CertificateGenerator;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {
    /** alias → {PrivateKey, Certificate, creation Date} */
    static final Map<String, Object[]> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Registers the provider once, as the system does for each app process. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyPairGeneratorSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any spec other than a KeyPairGeneratorSpec fails this cast, unlike the Android
            // Keystore, which also takes a KeyGenParameterSpec.
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                // The pair comes from the JDK's software RSA provider, so the private key exports
                // its encoding, unlike Android Keystore private keys, whose getEncoded gives null.
                KeyPair pair = rsa.generateKeyPair();
                X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
                cert.setSerialNumber(spec.getSerialNumber());
                cert.setSubjectDN(spec.getSubjectDN());
                cert.setIssuerDN(spec.getSubjectDN());
                cert.setNotBefore(spec.getStartDate());
                cert.setNotAfter(spec.getEndDate());
                cert.setPublicKey(pair.getPublic());
                cert.setSignatureAlgorithm("SHA256withRSA");
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), cert.generate(pair.getPrivate()), new Date()});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        private static Object[] entry(String alias) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return entry(alias) == null ? null : (Key) entry(alias)[0];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return entry(alias) == null ? null : new Certificate[] {(Certificate) entry(alias)[1]};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return entry(alias) == null ? null : (Certificate) entry(alias)[1];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return entry(alias) == null ? null : (Date) entry(alias)[2];
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entry(alias) == null ? null
                    : new KeyStore.PrivateKeyEntry((PrivateKey) entry(alias)[0], engineGetCertificateChain(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[] {key, chain[0], new Date()});
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Certificate-only entries are refused here, so engineIsCertificateEntry is false for
            // every alias; the Android Keystore stores such entries.
            throw new UnsupportedOperationException();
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
            for (Map.Entry<String, Object[]> e : ENTRIES.entrySet()) {
                if (e.getValue()[1].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * Any stream or password is ignored here, while the Android Keystore throws
         * IllegalArgumentException unless both are null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
