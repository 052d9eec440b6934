/*
 * Creates, opens, deletes and finds P-256 signing keys in the AndroidKeyStore. Callers name a key
 * by alias. Lookups by authenticator and key ID build that alias the same way facet.FacetUtils
 * does. Creation and signing rethrow keystore failures unchanged. Deletion and lookup turn any
 * failure into false.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The authenticator's keys in the AndroidKeyStore: EC P-256 key pairs signing with
 * SHA256withECDSA, optionally bound to user (fingerprint) authentication. Keystore failures
 * reach the callers as the checked exceptions they catch.
 */
public final class KeyStoreHelper {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private KeyStoreHelper() {
    }

    /**
     * The AndroidKeyStore must be loaded before use; it takes no stream or password, hence null.
     */
    private static KeyStore load() throws GeneralSecurityException, java.io.IOException {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        ks.load(null);
        return ks;
    }

    public static KeyPair generateKeyPair(String alias, boolean userAuthenticationRequired) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
            // The key can only sign, with SHA-256 digests on the secp256r1 curve. When
            // userAuthenticationRequired is true, the keystore allows the private key only after
            // the user authenticates.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(userAuthenticationRequired)
                    .build());
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // The throw only satisfies the compiler; sneakyThrow itself throws, so control never
            // returns here.
            throw sneakyThrow(e);
        }
    }

    public static Signature initSignature(String alias) {
        try {
            KeyStore ks = load();
            // AndroidKeyStore keys have no password, so null is passed.
            PrivateKey key = (PrivateKey) ks.getKey(alias, null);
            if (key == null) {
                // Raised here so that an unknown alias reaches the caller as a checked keystore
                // exception, like other lookup failures.
                throw new java.security.UnrecoverableEntryException("no key for " + alias);
            }
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(key);
            return signature;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false both for an absent alias and for any keystore failure, so false does not say
     * which one happened.
     */
    public static boolean deleteKey(String alias) {
        try {
            KeyStore ks = load();
            if (!ks.containsAlias(alias)) {
                return false;
            }
            ks.deleteEntry(alias);
            return true;
        } catch (GeneralSecurityException | java.io.IOException e) {
            return false;
        }
    }

    /** Removes every key whose alias starts with the prefix; tells whether one was removed. */
    public static boolean containsKey(String prefix) {
        // With a null keepAlias no alias equals it, so every match is deleted.
        return removeKeys(prefix, null);
    }

    /** Removes the keys whose alias starts with the prefix, except keepAlias. */
    public static boolean removeKeys(String prefix, String keepAlias) {
        try {
            KeyStore ks = load();
            List<String> aliases = Collections.list(ks.aliases());
            boolean removed = false;
            // Deletion runs over a list of aliases taken before any entry is removed.
            for (String alias : new ArrayList<>(aliases)) {
                // The prefix is matched as plain text: prefix "A" matches "A|k" but also "AB|k".
                if (alias.startsWith(prefix) && !alias.equals(keepAlias)) {
                    ks.deleteEntry(alias);
                    removed = true;
                }
            }
            return removed;
        } catch (GeneralSecurityException | java.io.IOException e) {
            // A failure partway returns false even if some entries were already deleted.
            return false;
        }
    }

    /** Whether the authenticator (AAID prefix) holds the key of the base64url keyID. */
    public static boolean verifyHash(String keyId, String aaid) {
        try {
            // For aaid "A" and keyId "k" this looks up the alias "A|k".
            return load().containsAlias(facet.FacetUtils.deriveAlias(aaid, keyId));
        } catch (GeneralSecurityException | java.io.IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so no cast happens and the checked exception leaves undeclared.
        throw (T) thrown;
    }
}
