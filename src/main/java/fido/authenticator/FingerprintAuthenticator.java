/*
 * Implements CryptoProvider for the fingerprint authenticator by delegating its work. TLV messages
 * go to TlvMessageParser and AsmMessageBuilder, keys to KeyStoreHelper, counters to
 * AuthCounterStore and the user check to FingerprintManager. setCryptoObject starts a fingerprint
 * scan whose result reaches the constructor's callback, and reset cancels that scan. The parser,
 * builder, counter store and callback are static, so the most recently constructed instance sets
 * them for all instances.
 */
package fido.authenticator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

import uaf.asm2.AsmMessageBuilder;
import uaf.asm2.TlvMessageParser;
import keystore.KeyStoreHelper;
import uaf.message.LongPair;
import uaf.message.UafCommand;
import app.tcf.ConsentInfo;
import app.tcf.ImageHeader;
import uaf.command.AuthKeyRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

public class FingerprintAuthenticator implements CryptoProvider {
    private final FingerprintManager fingerprintManager;
    /**
     * A later constructor replaces the callback that scans started by earlier instances report to.
     */
    private static FingerprintManager.AuthenticationCallback authCallback;
    private static SecureStorage counterStore;
    /**
     * Set by each setCryptoObject call and cleared by reset.
     */
    private CancellationSignal cancelSignal;
    private static TlvMessageParser tlvParser;
    private static AsmMessageBuilder tlvBuilder;
    private Context context;

    public FingerprintAuthenticator(Context context, FingerprintManager.AuthenticationCallback callback) {
        tlvParser = new TlvMessageParser();
        tlvBuilder = new AsmMessageBuilder();
        this.fingerprintManager = context.getSystemService(FingerprintManager.class);
        authCallback = callback;
        counterStore = new AuthCounterStore(context);
        this.context = context;
    }

    /**
     * Ready means the fingerprint permission is held, hardware exists and at least one finger is
     * enrolled.
     */
    private boolean isFingerprintReady() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public byte[] generateNonce(int size) {
        return tlvBuilder.buildDeregisterResponse(size);
    }

    @Override
    public UafCommand parseMessage(byte[] tlv) {
        return tlvParser.parseCommand(tlv);
    }

    @Override
    public boolean containsKey(String keyID) {
        return KeyStoreHelper.containsKey(keyID);
    }

    @Override
    public Signature initSignature(String keyID) {
        return KeyStoreHelper.initSignature(keyID);
    }


    @Override
    public boolean deleteKey(String keyID) {
        return KeyStoreHelper.deleteKey(keyID);
    }


    @Override
    public LongPair loadKeyInfo(String keyID) {
        // The registration counter comes first and this key's sign counter second; each is 0 if
        // never stored.
        long deadline = counterStore.getDeadline();
        return new LongPair(deadline, counterStore.readValue(keyID));
    }


    @Override
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        // When not ready the call returns without starting a scan, so the callback receives
        // nothing.
        if (!isFingerprintReady())
            return;
        // A new signal replaces the previous one without cancelling it, so reset cancels only the
        // latest scan.
        cancelSignal = new CancellationSignal();
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, authCallback, null);
    }


    @Override
    public byte[] buildSignedData(byte[] sign, byte[] data, byte[] attCert, byte[] rawCounter,
                                  byte[] flags, byte[] aaid, byte[] transactionHash)
    {
        return tlvBuilder.buildSignedData(sign, data, attCert, rawCounter, flags, aaid, transactionHash);
    }


    @Override
    public KeyPair generateKeyPair(String alias, boolean paymentKey) {
        return KeyStoreHelper.generateKeyPair(alias, paymentKey);
    }


    @Override
    public byte[] encryptPayload(byte[] metadata, byte[] privateData, byte[] registrationResponse,
                                 byte[] canonicalForm, byte[] fcPostTransaction, byte[] transaction)
    {
        return tlvBuilder.buildKrd(metadata, privateData, registrationResponse, canonicalForm, fcPostTransaction, transaction);
    }


    @Override
    public byte[] computeHmac(byte[] metadata, String transaction) {
        // Without a transaction the metadata comes back as given, not hashed. Otherwise the
        // metadata bytes and the UTF-8 transaction bytes are concatenated and digested with
        // AuthConstants.hashAlgorithm, using no key. Any failure is rethrown unchecked.
        if (transaction == null || transaction.length() <= 0)
            return metadata;
        try {
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            buff.write(metadata);
            buff.write(transaction.getBytes("UTF-8"));
            metadata = buff.toByteArray();
            buff.close();
            MessageDigest md = MessageDigest.getInstance(AuthConstants.hashAlgorithm);
            md.update(metadata);
            return md.digest();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    @Override
    public byte[] encodePublicKey(int version1, short versions2, CommonConstants.AuthenticationAlgorithm algorithm, CommonConstants.PubKeyRepresentationFormat format) {
        return tlvBuilder.encodeAlgorithmInfo(version1, versions2, algorithm, format);
    }


    @Override
    public boolean isAvailable() {
        // Checks the permission and hardware only; unlike isFingerprintReady, no enrolled finger
        // is needed.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return fingerprintManager.isHardwareDetected();
    }


    @Override
    public List<ConsentInfo> loadRecords(String aaid) {
        List<ConsentInfo> records = new ArrayList<>();

        // Both records share the attestation tags and PNG list from AuthConstants; they differ
        // only in label, version and the header's length and start.
        ImageHeader header = new ImageHeader();
        header.setVersion(24);
        header.setFormat((short) 32);
        header.setLength(2L);
        header.setCount(6);
        header.setStart(2);
        header.setEnd(3);
        header.setChecksum(AuthConstants.authAlgorithm.getValue());

        ConsentInfo consentInfo = new ConsentInfo();
        consentInfo.setHeader(header);
        consentInfo.setLabel("CD01#07D2");
        consentInfo.setVersion((short) 0);
        consentInfo.setContentType("UAFV1TLV");
        consentInfo.setCodes(AuthConstants.attestationTags);
        consentInfo.setDescription("image/png");
        consentInfo.setCharacteristics(AuthConstants.keyInfoList);

        ImageHeader header1 = new ImageHeader();
        header1.setVersion(24);
        header1.setFormat((short) 32);
        header1.setLength(4L);
        header1.setCount(6);
        header1.setStart(1);
        header1.setEnd(3);
        header1.setChecksum(AuthConstants.authAlgorithm.getValue());

        ConsentInfo consentInfo1 = new ConsentInfo();
        consentInfo1.setHeader(header1);
        consentInfo1.setLabel("CD01#07D1");
        consentInfo1.setVersion((short) 1);
        consentInfo1.setContentType("UAFV1TLV");
        consentInfo1.setCodes(AuthConstants.attestationTags);
        consentInfo1.setDescription("image/png");
        consentInfo1.setCharacteristics(AuthConstants.keyInfoList);

        // Only the exact string "PIN" selects the PIN record; any other value, including the PIN
        // AAID "CD01#07D1" or null, yields the fingerprint record. The list always has one entry.
        if (TextUtils.equals("PIN", aaid)) {
            records.add(consentInfo1);
        } else {
            records.add(consentInfo);
        }
        return records;
    }


    @Override
    public void reset() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }


    @Override
    public byte[] serializeRecords(List<ConsentInfo> records) {
        try {
            // An IOException becomes a status-only GETINFO response carrying ERR_UNKNOWN instead
            // of an exception.
            return tlvBuilder.buildGetInfoResponse(AuthenticatorStatus.OK.getCode(), records);
        } catch (IOException e) {
            return tlvBuilder.buildStatusResponse(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE, AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
    }


    @Override
    public byte[] assembleResponse(int status, List<AuthKeyRecord> keycodes, byte[] sign, byte[] result) {
        return tlvBuilder.buildSignResponse(status, keycodes, sign, result);
    }


    @Override
    public byte[] buildRegistrationData(int length, byte[] keycode, byte[] sign, List<byte[]> last, byte[] result, byte[] info) {
        return tlvBuilder.buildRegisterResponse(length, keycode, sign, last, result, info);
    }


    @Override
    public boolean verifyHash(String fromApp, String aaid) {
        return KeyStoreHelper.verifyHash(fromApp, aaid);
    }


    @Override
    public boolean isNewerThan(String keyID, long counter) {
        // This also writes: a strictly greater counter is saved, so two calls with the same value
        // return true, then false.
        return counterStore.storeValue(keyID, counter);
    }


    @Override
    public byte[] buildCommand(CommonConstants.CommandTag tag, int status) {
        return tlvBuilder.buildStatusResponse(tag, status);
    }


    @Override
    public boolean isExpired(long deadline) {
        // This also writes: a deadline above the stored registration counter is saved and true is
        // returned.
        return counterStore.isBefore(deadline);
    }


    @Override
    public void removeKey(String keyID) {
        counterStore.clearEntry(keyID);
    }


    @Override
    public void removeKey(String prefix, String keepAlias) {
        // Drops the other keys of this authenticator and their sign counters.
        java.util.Map<String, ?> counters = context.getSharedPreferences("AuthenticatorData", 0).getAll();
        // Scans every stored name. With prefix "fp" and keepAlias "fp2", "SignCounterfp1" is
        // cleared, "SignCounterfp2" is kept, and "RegCounter" never matches.
        for (String name : counters.keySet()) {
            if (name.startsWith("SignCounter" + prefix) && !name.equals("SignCounter" + keepAlias)) {
                // Stripping "SignCounter" recovers the key ID, which clearEntry prefixes again.
                counterStore.clearEntry(name.substring("SignCounter".length()));
            }
        }
        KeyStoreHelper.removeKeys(prefix, keepAlias);
    }


    @Override
    public boolean isHardwareBacked() {
        // Checks the permission and enrollment only, not hardware detection.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return fingerprintManager.hasEnrolledFingerprints();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Lets computeHmac rethrow checked exceptions such as IOException unchanged while its
        // signature declares none.
        throw (T) thrown;
    }
}
