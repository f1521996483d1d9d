/*
 * Keeps a per-installation identifier in the Android keystore and derives from it the AES key used
 * for ciphers. The constructor looks for the "pmid" entry and deletes it if it predates the app's
 * first install and an id is already set. With no entry, it generates an RSA key pair whose
 * certificate serial number carries the bytes of GlobalInfo.APPMANAGER_INST_ID. With an entry, it
 * reads the id back from that serial into GlobalInfo. In both cases generateKey then hashes the id
 * into the AES key used by getCipher and getCipherKeyString, and getInstance creates the single
 * instance lazily.
 */
package net.brileria.passmobile;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalUtils;

public class IdManager {
    /**
     * Provider name of the platform keystore, used both to open the store and to generate the RSA
     * pair inside it.
     */
    private static final String keyStoreType = "AndroidKeyStore";
    /**
     * Entry whose certificate serial number holds the installation id; both the constructor and
     * getId look it up by this name.
     */
    private static final String alias = "pmid";
    /**
     * Full transformation passed to Cipher.getInstance, while KEY_ALG_NAME only labels the raw key
     * bytes in SecretKeySpec.
     */
    private static final String ALG_NAME = "AES/CBC/PKCS7Padding";
    private static final String KEY_ALG_NAME = "AES";

    private Context _context;                               // Context android
    private KeyStore _keyStore;
    /**
     * Set only by getId, when the entry is a PrivateKeyEntry.
     */
    private KeyPair mPair;
    /**
     * Filled by generateKey as the constructor's last step, so it is set on any instance that
     * getInstance returns.
     */
    private SecretKeySpec mKey;
    private static IdManager singleton = null;

    /**
     * With this at false, log prints nothing and the diagnostic loops in getId are skipped.
     */
    private static boolean isLogEnabled = false;
    private static final String LOG_TAG = "PM_IdManager";

    private IdManager(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // AndroidKeyStore has to be loaded, with no stream, before any alias query or delete
            // works.
            keyStore.load(null);
            _keyStore = keyStore;
            _context = context;
            boolean containsAlias = false;

            // Diagnostica
            Activity activity = AppManager.getInstance().getMainActivity();
            // firstInstallTime, in milliseconds since the epoch, lets the code spot a keystore
            // entry created before this installation began.
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            Date firstInstallDate = new Date(pi.firstInstallTime);
            log("Data prima installazione: " + firstInstallDate);
            log("UID installazione: " + pi.applicationInfo.uid);

            containsAlias = keyStore.containsAlias(alias);
            if (containsAlias) {
                Date creationDate = keyStore.getCreationDate(alias);
                log("Data creazione alias: " + creationDate);
                boolean aliasDeleted = false;
                // For example, a first install at 1000 ms and an entry created at 500 ms make this
                // true, so the entry is dropped and then regenerated below from the current id.
                boolean creationDateOld = creationDate.getTime() < firstInstallDate.getTime();
                if (creationDateOld) {
                    // Alias antecedente all'installazione corrente: viene cancellato se l'id e' valorizzato
                    if (GlobalInfo.APPMANAGER_INST_ID.length() > 0) {
                        keyStore.deleteEntry(alias);
                        containsAlias = false;
                        aliasDeleted = true;
                    }
                }
                // Logged even when no deletion happened, since deletion also needs a non-empty id.
                log("Data creazione alias antecedente data prima installazione: " + creationDateOld);
                if (aliasDeleted) {
                    log("Eseguita cancellazione alias");
                }
            }

            if (!containsAlias) {
                // Chiave non presente, generazione
                if (GlobalInfo.APPMANAGER_INST_ID.length() <= 0) {
                    // Without an id there is no serial to encode, so construction stops here and
                    // the catch below rethrows.
                    Log.e(LOG_TAG, "Generazione chiavi non eseguibile con id non valorizzato");
                    throw new RuntimeException("Id non valorizzato");
                }

                Date dateStart = new Date();
                // The id only reaches the keystore as the certificate serial number; nothing else
                // stores it.
                generateKeyPair(context, alias, GlobalInfo.APPMANAGER_INST_ID);
                Date dateEnd = new Date();
                // Integer division truncates, so for example 2500 ms is logged as 2 seconds.
                long secondsElapsed = (dateEnd.getTime() - dateStart.getTime()) / 1000;
                log("Tempo di generazione chiavi: " + secondsElapsed + " secondi");
            } else {
                // Keeps the value held before it is replaced by the id recovered from the stored
                // certificate.
                String idOld = GlobalInfo.APPMANAGER_INST_ID;
                // Chiave presente, legge id precedentemente generato
                GlobalInfo.APPMANAGER_INST_ID = getId(alias);

                if (idOld != null && idOld.length() > 0 && !idOld.equals(GlobalInfo.APPMANAGER_INST_ID)) {
                }
            }
            // Runs after either branch, so the AES key always comes from the id that is final in
            // GlobalInfo.
            generateKey();
        } catch(Exception e) {
            // Every failure, including the missing-id check, ends up here, so getInstance throws
            // and singleton stays null, letting a later call try again.
            Log.e(LOG_TAG, "Eccezione keystore: " + Log.getStackTraceString(e));
            throw new RuntimeException(e);
        }
    }

    public void log(String msg) {
        if (isLogEnabled) {
            Log.e(LOG_TAG, msg);
        }
    }

    /** Visualizza informazioni algoritmi supportati */
    private void logSupportedAlgorithm() {
        // Walks every installed security provider and logs each service's algorithm; output
        // appears only when logging is on.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            log("provider: " + provider.getName() + " " + provider.getVersion());
            Provider.Service[] services = provider.getServices().toArray(new Provider.Service[0]);
            for (Provider.Service service : services) {
                log("  algorithm: " + service.getAlgorithm());
            }
        }
    }

    /** Keystore. */
    private KeyStore getKeyStore() {
        return _keyStore;
    }

    /** Restituisce id presente in keystore */
    private String getId(String alias) {
        try {
            KeyStore keyStore = getKeyStore();
            // Diagnostic dump of every alias in the store, with its entry kind, creation date and
            // certificates.
            if (isLogEnabled) {
                int i = 1;
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias2 = aliases.nextElement();
                    Key key = keyStore.getKey(alias2, null);
                    Class<? extends Key> keyClass = key.getClass();
                    boolean isKeyEntry = keyStore.isKeyEntry(alias2);
                    boolean isCertificateEntry = keyStore.isCertificateEntry(alias2);
                    boolean isPrivateKeyEntry = false;
                    boolean isSecretKeyEntry = false;
                    if (isKeyEntry) {
                        isPrivateKeyEntry = keyStore.entryInstanceOf(alias2, KeyStore.PrivateKeyEntry.class);
                        isSecretKeyEntry = keyStore.entryInstanceOf(alias2, KeyStore.SecretKeyEntry.class);
                    }
                    boolean containsAlias = alias2.equals(alias);
                    Date creationDate = keyStore.getCreationDate(alias2);

                    log("Alias " + i + ": " + alias2
                            + " (" + "key: " + keyClass.toString()
                            + ", isKeyEntry: " + isKeyEntry + " (isPrivateKeyEntry: " + isPrivateKeyEntry + ", isSecretKeyEntry: " + isSecretKeyEntry + ")"
                            + ", isCertificate: " + isCertificateEntry
                            + ")" + " used: " + containsAlias
                            + ", creationDate: " + creationDate
                    );
                    Certificate[] certificateChainAlias = keyStore.getCertificateChain(alias2);
                    log("Alias certificate chain: " + certificateChainAlias);
                    Certificate certificate = keyStore.getCertificate(alias2);
                    log("Alias certificate: " + certificate);

                    if (isSecretKeyEntry && key instanceof PrivateKey) {
                        Log.e(LOG_TAG, "Chiave non conforme ad entry!");
                    }
                    i++;
                }
            }

            // Legge coppia di chiavi dall'entry dell'alias
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            if (entry != null && (entry instanceof KeyStore.PrivateKeyEntry)) {
                KeyStore.PrivateKeyEntry entryPrivateKey = (KeyStore.PrivateKeyEntry) entry;
                Certificate cert = entryPrivateKey.getCertificate();
                X509Certificate certificateX509 = (X509Certificate) cert;

                if (isLogEnabled) {
                    log(" --- Alias: " + alias + " --- ");
                    log("Chiave privata: " + entryPrivateKey.getPrivateKey());
                    log("Chiave pubblica: " + certificateX509.getPublicKey());
                    log("Certificato: " + certificateX509);
                    log(" ---------- ");
                }

                mPair = new KeyPair(entryPrivateKey.getCertificate().getPublicKey(), entryPrivateKey.getPrivateKey());
            }
            Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            log("Certificate chain: " + certificateChain);
            if (certificateChain != null) {
                for (int i = 0; i < certificateChain.length; i++) {
                    log("CertificateChain " + (i+1) + ": " + certificateChain[i]);
                }
            }

            // L'id e' ricavato dal numero seriale del certificato
            String idValue = null;
            // The id is rebuilt by casting each serial byte to a char. For example, id "AB" became
            // serial 0x4142 in generateKeyPair, toByteArray gives 0x41 0x42, and that yields "AB".
            // The round trip holds when every id byte is below 0x80, because a negative byte casts
            // to a char from 0xFF80 up.
            Certificate cert = keyStore.getCertificate(alias);
            if (cert != null && (cert instanceof X509Certificate)) {
                X509Certificate certificateX509 = (X509Certificate) cert;
                log("Certificato: " + certificateX509);

                BigInteger number = ((X509Certificate) cert).getSerialNumber();
                final byte[] ba = number.toByteArray();
                final StringBuffer temp = new StringBuffer();
                for (int i = 0; i < ba.length; i++) {
                    final char ch = (char) ba[i];
                    temp.append(ch);
                }
                idValue = temp.toString();
            }
            // Null when the alias has no X509 certificate.
            return idValue;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void generateKey() {
        try {
            // Hyphens are removed before hashing, so "ab-cd" and "abcd" give the same key; the
            // 32-byte SHA-256 digest becomes an AES-256 key.
            final byte[] keyBytes = GlobalInfo.APPMANAGER_INST_ID.replace("-", "").getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(keyBytes);
            byte[] aesKey = md.digest();

            // Genera chiave AES dall'hash SHA-256 dell'id installazione
            SecretKeySpec sks = new SecretKeySpec(aesKey, KEY_ALG_NAME);
            mKey = sks;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void generateKeyPair(Context context, String alias, String id)
            throws GeneralSecurityException {
        // The certificate is valid from now until one year later.
        final Calendar start = new GregorianCalendar();
        final Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);

        // Generazione serial in base ad id
        final BigInteger serial = new BigInteger(1, id.getBytes());
        // BigInteger with signum 1 is never negative; it is zero only for an id with no non-zero
        // bytes, and that case is logged without stopping generation.
        if (serial.compareTo(BigInteger.ZERO) <= 0) {
            Log.e(LOG_TAG, "BigInteger <= 0: " + serial);
        }

        // Backslashes are doubled so the device text keeps them literally inside the X.500
        // distinguished name string.
        String nome = GlobalUtils.getDeviceDetailInfo().replace("\\", "\\\\");
        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + nome + ", OU=" + "net.brileria.passmobile." + GlobalInfo.APPMANAGER_VERSION_CODE))
                .setSerialNumber(serial)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setKeySize(1024)
                .build();

        // The generated pair is stored in the keystore under the spec's alias, which is why the
        // return value is not kept and getId reads it back later.
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        gen.initialize(spec);
        gen.generateKeyPair();
    }

    /** Chiave utilizzabile da cipher java. */
    public String getCipherKeyString() {
        // NO_WRAP keeps the result on one line; the 32-byte key encodes to 44 characters.
        byte[] bytes = mKey.getEncoded();
        String keyStr = new String(Base64.encode(bytes, Base64.NO_WRAP));
        return keyStr;
    }

    /** Cipher (da chiave derivata dall'id installazione). */
    public Cipher getCipher(boolean useCipher, boolean encrypt) {
        try {
            Cipher cipher = null;
            if (useCipher) {
                SecretKeySpec sks = mKey;
                cipher = Cipher.getInstance(ALG_NAME);
                // The IV is as long as the cipher block, 16 bytes for AES, and is built the same
                // way for both modes, so a decrypting cipher from this method matches an
                // encrypting one without the IV being stored.
                byte[] iv = new byte[cipher.getBlockSize()];
                IvParameterSpec ivParSpec = new IvParameterSpec(iv);
                if (encrypt) {
                    cipher.init(Cipher.ENCRYPT_MODE, sks, ivParSpec);
                    byte[] ivGenerated = cipher.getIV();
                    int lenIv = ivGenerated != null ? ivGenerated.length : 0;
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, sks, ivParSpec);
                    byte[] ivGenerated = cipher.getIV();
                    int lenIv = ivGenerated != null ? ivGenerated.length : 0;
                }
            } else {
                // With useCipher false, callers get a NullCipher, which returns data unchanged, so
                // they can use the same stream code either way.
                cipher = new NullCipher();
            }
            return cipher;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Istanza singleton. */
    public static IdManager getInstance(Context context) {
        // The context is needed only on the first call; once the instance exists, the argument is
        // ignored and may be null.
        if (singleton == null) {
            if (context == null) {
                throw new RuntimeException("Context non specificato");
            }
            singleton = new IdManager(context);
        }
        return singleton;
    }
}
