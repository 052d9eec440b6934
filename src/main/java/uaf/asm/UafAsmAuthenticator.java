/*
 * Sits between ASM requests and a FIDO UAF authenticator. Each outgoing method builds one TLV
 * command with AsmMessageBuilder, parseMessage turns the authenticator's reply into an
 * AuthCmdResponse, and the remaining methods turn parsed replies into ASM results while keeping
 * the registration records current. Method names differ from the commands they build, so trace
 * each one by its builder call. Deregistration spans two calls that share state: decryptPayload
 * remembers the target key, and handleResponse removes it once the authenticator answers OK.
 */
package uaf.asm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import app.tcf.ConsentInfo;
import app.tcf.DisplayContent;
import app.tcf.ImageHeader;
import app.tcf.Version2;
import fido.authenticator.AuthConstants;
import protocol.AuthResponse;
import protocol.RegistrationResponse2;
import protocol.TlvResponse;
import storage.AuthRecord;
import storage.RecordStore;
import uaf.asm2.AsmMessageBuilder;
import uaf.asm2.TlvMessageParser;
import uaf.command.AuthAssertion2;
import uaf.command.AuthCmdResponse;
import uaf.command.DeregisterParams;
import uaf.command.DeregisterResponse2;
import uaf.command.DeregistrationListener;
import uaf.command.GetInfoResponse2;
import uaf.command.KeyFacetList;
import uaf.command.RegisterParams;
import uaf.command.SignParams;
import uaf.command.SignRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ASM core: turns ASM requests into authenticator TLV commands (AsmMessageBuilder), parses the
 * authenticator's TLV replies (TlvMessageParser) into ASM response data, and keeps the
 * registrations (RecordStore). KHAccessToken = SHA-256(appID | ASMToken | callerID); the final
 * challenge goes to the authenticator as SHA-256(finalChallenge).
 */
public class UafAsmAuthenticator implements ProtocolClient {
    private static final String TAG = UafAsmAuthenticator.class.getSimpleName();
    private static final String ASSERTION_SCHEME = "UAFV1TLV";
    /**
     * URL-safe Base64 without line breaks or '=' padding, used for every key id, key handle and
     * assertion this class encodes or decodes.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context context;
    private final DeviceEnvironment environment;
    private final AsmMessageBuilder builder = new AsmMessageBuilder();
    private final TlvMessageParser parser = new TlvMessageParser();

    /** The registration a Deregister command was sent for, removed when the authenticator answers. */
    private int pendingDeregIndex = -1;
    /**
     * Set together with pendingDeregIndex by decryptPayload and cleared by handleResponse; null
     * means no deregistration is waiting, so a stray response removes nothing.
     */
    private String pendingDeregKeyId;

    public UafAsmAuthenticator(Context context) {
        this.context = context;
        this.environment = new DeviceEnvironment(context);
    }

    /**
     * Returns the device's ASM token, creating a random one and storing it under "ASMToken" when
     * none exists. Any change to this value changes every access token khAccessToken derives from
     * it.
     */
    private String asmToken() {
        String token = environment.getAsmToken();
        if (token == null) {
            token = util2.TokenGenerator.generate();
            SharedPreferences prefs = context.getSharedPreferences("com.skplanet.fido.uaf.combo.asm", 0);
            // commit() writes synchronously, so the token is saved before it is hashed into a
            // command.
            prefs.edit().putString("ASMToken", token).commit();
        }
        return token;
    }

    /**
     * Hashes appID, ASM token and caller id in that order with no separator; String.valueOf turns
     * a null appId or callerId into the text "null" instead of throwing.
     */
    private byte[] khAccessToken(String appId, String callerId) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(String.valueOf(appId).getBytes(StandardCharsets.UTF_8));
        md.update(asmToken().getBytes(StandardCharsets.UTF_8));
        md.update(String.valueOf(callerId).getBytes(StandardCharsets.UTF_8));
        return md.digest();
    }

    /**
     * Throws NullPointerException on a null value, so a request without a final challenge fails
     * before any command is built.
     */
    private static byte[] sha256(String value) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] randomBytes() throws IOException {
        return builder.buildGetInfoCommand();
    }

    @Override
    public byte[] signPayload(int index, SignParams params, String callerId) throws NoSuchAlgorithmException, IOException {
        // Builds the Register command: the final challenge goes as its SHA-256 hash, and the
        // access token ties the new key to this appID and caller.
        return builder.buildRegisterCommand((short) index, params.getAppId(), params.getUsername(),
                params.getAttestationType(), khAccessToken(params.getAppId(), callerId), null,
                sha256(params.getFinalChallenge()));
    }

    @Override
    public byte[] encryptPayload(int index, SignRequest request, String callerId, byte[] keyHandle, String userName)
            throws NoSuchAlgorithmException, IOException, CodedException {
        // An explicit key handle wins. Otherwise every stored record at this index is used whose
        // appID matches and whose key id is listed, and a null or empty key-ID list accepts every
        // key of the app. Example: records (A,k1), (A,k2), (B,k3), with appID A and key IDs [k2],
        // yield one handle, for k2.
        List<byte[]> keyHandles = new ArrayList<>();
        if (keyHandle != null) {
            keyHandles.add(keyHandle);
        } else {
            for (AuthRecord record : environment.getRecords(index)) {
                boolean appMatches = request.getAppId().equals(record.getAppId());
                boolean keyMatches = request.getKeyIDs() == null || request.getKeyIDs().isEmpty()
                        || request.getKeyIDs().contains(record.getKeyId());
                if (appMatches && keyMatches) {
                    keyHandles.add(Base64.decode(record.getKeyHandle(), B64));
                }
            }
        }
        // With no handle the authenticator has nothing to sign with, so the request is refused as
        // access denied before any command is built.
        if (keyHandles.isEmpty()) {
            throw new CodedException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "no registration for " + request.getAppId());
        }
        // Only the first transaction's content is sent, decoded from Base64; a list that is null
        // or empty, or whose first item has no content, sends none.
        byte[] transactionContent = null;
        List<DisplayContent> transactions = request.getTransaction();
        if (transactions != null && !transactions.isEmpty() && transactions.get(0).getContent() != null) {
            transactionContent = Base64.decode(transactions.get(0).getContent(), B64);
        }
        return builder.buildSignCommand((short) index, request.getAppId(), khAccessToken(request.getAppId(), callerId),
                null, sha256(request.getFinalChallenge()), transactionContent, keyHandles);
    }

    @Override
    public byte[] decryptPayload(int index, DeregisterParams params, String callerId)
            throws NoSuchAlgorithmException, IOException, CodedException {
        // Refuses a key not on record for this index and AAID, so nothing is left pending for it.
        if (!environment.isRegistered(index, params.getAppId(), AuthConstants.getAaidFromIndex(index), params.getKeyID())) {
            throw new CodedException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "not registered: " + params.getKeyID());
        }
        // Remembered for handleResponse; a second call before the answer arrives overwrites the
        // first target.
        pendingDeregIndex = index;
        pendingDeregKeyId = params.getKeyID();
        return builder.buildDeregisterCommand((short) index, params.getAppId(), params.getKeyID(),
                khAccessToken(params.getAppId(), callerId));
    }

    @Override
    public byte[] getDataByType(int index) throws IOException {
        return builder.buildOpenSettingsCommand((short) index);
    }

    @Override
    public KeyFacetList getAuthenticatorInfo(int index, String callerId) {
        // Groups stored key ids by appID in first-seen order. Example: records (A,k1), (B,k2),
        // (A,k3) give [A:[k1,k3], B:[k2]]; no records give an empty list.
        Map<String, List<String>> byApp = new LinkedHashMap<>();
        for (AuthRecord record : environment.getRecords(index)) {
            List<String> keyIds = byApp.get(record.getAppId());
            if (keyIds == null) {
                keyIds = new ArrayList<>();
                byApp.put(record.getAppId(), keyIds);
            }
            keyIds.add(record.getKeyId());
        }
        List<AppRegistration> regs = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : byApp.entrySet()) {
            regs.add(new AppRegistration(e.getKey(), e.getValue()));
        }
        return new KeyFacetList(regs);
    }

    @Override
    public AuthCmdResponse parseMessage(byte[] msg) throws app.error.SsoException, java.io.UnsupportedEncodingException {
        return parser.parseResponse(msg);
    }

    @Override
    public RegistrationResponse2 processRequest(GetInfoResponse2 response) {
        List<AuthenticatorInfo> infos = new ArrayList<>();
        for (ConsentInfo consent : response.getAuthenticatorInfos()) {
            ImageHeader metadata = consent.getHeader();
            AuthenticatorInfo info = new AuthenticatorInfo();
            // The authenticator index is taken from the consent's version, and the PIN check below
            // uses the same value.
            short index = consent.getVersion();
            info.setAuthenticatorIndex(index);
            info.setAsmVersions(Collections.singletonList(new Version2((short) 1, (short) 0)));
            // Enrollment, settings, attachment hint and the second-factor and roaming flags are
            // fixed here rather than read from the reply.
            info.setIsUserEnrolled(true);
            info.setHasSettings(false);
            info.setAaid(consent.getLabel());
            info.setAssertionScheme(consent.getContentType());
            info.setAuthenticationAlgorithm(metadata.getChecksum());
            List<Short> attestationTypes = new ArrayList<>();
            for (Integer code : consent.getCodes()) {
                attestationTypes.add(code.shortValue());
            }
            info.setAttestationTypes(attestationTypes);
            info.setUserVerification(metadata.getLength());
            info.setKeyProtection(metadata.getCount());
            info.setMatcherProtection(metadata.getStart());
            info.setAttachmentHint(1L);
            info.setIsSecondFactorOnly(false);
            info.setIsRoamingAuthenticator(false);
            info.setSupportedExtensionIDs(consent.getNames());
            info.setTcDisplay(metadata.getEnd());
            info.setTcDisplayContentType(consent.getDescription());
            info.setTcDisplayPNGCharacteristics(consent.getCharacteristics());
            // An index whose tag is "PIN" is shown as a passcode; any other index, including one
            // with no tag, is shown as a fingerprint.
            boolean pin = "PIN".equals(AuthConstants.getTagFromIndex(index));
            info.setTitle(pin ? "Passcode" : "Fingerprint");
            info.setDescription(pin ? "FIDO passcode authenticator" : "FIDO fingerprint authenticator");
            infos.add(info);
        }
        return new RegistrationResponse2(infos);
    }

    @Override
    public AuthResponse startAuthentication(AuthAssertion2 response, String appId, String callerId, int index, String userName) {
        // Key id and key handle are stored as URL-safe Base64 text, the same form encryptPayload
        // decodes from records.
        String keyId = Base64.encodeToString(response.getRegAssertion().getKeyId(), B64);
        String keyHandle = Base64.encodeToString(response.getKeyHandle(), B64);
        RecordStore store = RecordStore.getInstance(context);
        // Without duplication, all records at this index are cleared before the new one is saved,
        // so the new key replaces them.
        if (!PrefStore.getInstance(context).isDuplicationEnabled()) {
            // the authenticator kept only this key (FingerprintAuthenticator2.completeSign)
            store.removeRecords(index);
        }
        environment.saveRecord(index, appId, response.getRegAssertion().getAaid(), keyId, userName, keyHandle);
        RpLog.logWarn(TAG, "registered " + keyId + " for " + appId);
        // The raw assertion is returned Base64-encoded under the UAFV1TLV scheme.
        return new AuthResponse(Base64.encodeToString(response.getRawAssertion(), B64), ASSERTION_SCHEME);
    }

    @Override
    public TlvResponse startRegistration(RegisterParams response, String appId, String callerId, int index) {
        // Nothing is stored here; the raw assertion is only encoded and tagged with the scheme.
        return new TlvResponse(Base64.encodeToString(response.getRawAssertion(), B64), ASSERTION_SCHEME);
    }

    @Override
    public void handleResponse(DeregisterResponse2 response) {
        // A record is removed only for an OK status with a remembered key. Either way the pending
        // target is cleared, so the next response starts fresh.
        if (response.getStatusCode() == AuthenticatorStatus.OK.getCode() && pendingDeregKeyId != null) {
            RecordStore.getInstance(context).removeRecord(pendingDeregIndex, pendingDeregKeyId);
        }
        pendingDeregIndex = -1;
        pendingDeregKeyId = null;
    }

    @Override
    public void handleNotification(DeregistrationListener response) {
        // Only logs the status; no record changes here.
        RpLog.logWarn(TAG, "open settings answered " + response.getStatusCode());
    }
}
