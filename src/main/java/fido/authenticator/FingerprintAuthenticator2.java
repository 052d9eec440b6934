/*
 * Runs the authenticator side of a FIDO UAF exchange on Android. processCommand decodes a
 * Base64url command from an intent, has the backend parse it, and dispatches on its tag to
 * GetInfo, Register, Sign or Deregister handling; the open-settings command always gets an error.
 * Register and Sign build the bytes to be signed and a keystore Signature, then either hand the
 * Signature to the host for a passcode check or arm fingerprint listening with a 30-second
 * timeout. The FingerprintManager callbacks and completeSign then finish the signing. The state
 * field, set by each handler, decides which response tag the later callbacks use, and keyAlias,
 * keyHandle, registrationData and signedData carry data from a handler to completeSign.
 */
package fido.authenticator;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import app.base.BaseHelper;
import app.codec.ByteUtil;
import app.error.SsoException;
import app.tcf.ConsentInfo;

import uaf.command.AuthKeyRecord;
import storage.AuthRecord;

import facet.FacetUtils;

import uaf.asm.ActivityHost;
import uaf.asm.DeviceEnvironment;

import uaf.message.DeregisterCommand;
import uaf.message.LongPair;
import uaf.message.PacketFrame;
import uaf.message.RegisterCommand;
import uaf.message.SignCommand;
import uaf.message.UafCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.com.talsavia.R;

/**
 * This class represents UAF authenticator.
 */
@TargetApi(23)
public class FingerprintAuthenticator2 extends FingerprintManager.AuthenticationCallback {
    /**
     * Log tag passed to every RpLog call in this class.
     */
    private static final String TAG = FingerprintAuthenticator2.class.getSimpleName();
    /**
     * Host that supplies the Android context, the FIDO type ("PIN" or other), the dialogs and
     * messages, and that receives result intents through startIntent.
     */
    private ActivityHost listener;
    /**
     * Parses commands, computes HMACs, manages keystore keys, builds response bytes and holds the
     * crypto object used for fingerprint listening.
     */
    private CryptoProvider backend;
    /**
     * Shared by all instances because it is static; the no-argument Handler constructor binds it
     * to the Looper of the thread that initializes the class. It only ever carries
     * timeoutRunnable, posted for 30000 ms and removed on success, cancel or most errors.
     */
    private static Handler timeoutHandler = new Handler();
    /**
     * Set by each command handler and read by completeSign, onVerificationError, cancelProcessing,
     * onActivityHidden and sendResponse to choose the response tag and the response delay.
     */
    private State state = State.READY;
    /**
     * Keystore alias of the key in use, derived in handleRegister or handleSign. It stays in place
     * so completeSign, onVerificationError and onAuthenticationError can act on the same key.
     */
    private String keyAlias;
    /**
     * Assigned only on the Sign path, so startTimeout can restart fingerprint listening later with
     * the same Signature, for example after a transaction-confirmation screen.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Data sent with the command intent.
     */
    private String appId;
    /**
     * The four request extras are kept only so createResultIntent can copy them back unchanged
     * into the response intent.
     */
    private String callerId;
    private String authenticatorIndex;
    private String asmRequest;
    /**
     * signed and encrypted registration data.
     */
    private byte[] registrationData, keyHandle;
    /**
     * signed data.
     */
    private byte[] signedData;
    /**
     * Kept after processCommand returns, so onEnrollFinished can run handleRegister again on the
     * same Register command once the user has enrolled a fingerprint.
     */
    private UafCommand parsedCommand;

    /**
     * Constructor.
     *
     * @param listener an instance owns this class
     */
    public FingerprintAuthenticator2(ActivityHost listener) {
        // The host must be non-null here, because its context is read on the next line.
        this.listener = listener;

        this.backend = new FingerprintAuthenticator(listener.getContext(), this);
    }

    /**
     * Main routine of ASM-FIDO authenticator communication.<br>
     * It largely consists of following three steps:<br>
     * (1) Parse FIDO command.<br>
     * (2) State transition.<br>
     * (3) Make response data.<br>
     * 
     * @param intent an instance of FIDO client message
     */
    public void processCommand(Intent intent) {
        // Reads the raw command and the four extras that are echoed back later. The fields are
        // overwritten on every call, so only one command can be in flight per instance.
        String authCommand = intent.getStringExtra("AuthCommand");
        appId = intent.getStringExtra("AppID");
        callerId = intent.getStringExtra("CallerID");
        authenticatorIndex = intent.getStringExtra("AuthenticatorIndex");
        asmRequest = intent.getStringExtra("ASMRequest");
        // URL-safe, unpadded, unwrapped Base64; every response in this class is encoded with the
        // same flags, so commands and responses share one alphabet.
        byte[] commandBytes = Base64.decode(authCommand, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Cleared first so a failed parse leaves no stale command for onEnrollFinished. On a parse
        // failure the method returns without sending any response.
        parsedCommand = null;
        try {
            parsedCommand = backend.parseMessage(commandBytes);
        } 
        catch (SsoException | UnsupportedEncodingException ex) {
            RpLog.logWarn(TAG, "Parsing command fails: " + ex.getMessage());
            return;
        }

        switch (parsedCommand.getTag()) {
        case TAG_UAFV1_GETINFO_CMD:
            RpLog.logWarn(TAG, parsedCommand.getTag().name() + ": " + authCommand);
            // Because the state is set before sendResponse, the GetInfo answer goes out with no
            // delay.
            state = State.GET_INFO;
            // Records are loaded for the host's current FIDO type, serialized by the backend and
            // sent as one Base64url string.
            List<ConsentInfo> records = backend.loadRecords(listener.getFidoType());
            String response = Base64.encodeToString(backend.serializeRecords(records), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            RpLog.logWarn(TAG, CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.name() + ": " + response);

            sendResponse(response);
            break;
        case TAG_UAFV1_REGISTER_CMD:
            RpLog.logWarn(TAG, parsedCommand.getTag().name() + ": " + authCommand);
            // Errors thrown before user verification starts become a Register error response at
            // once. Success sends nothing here, because the response comes later from
            // completeSign.
            try {
                handleRegister((RegisterCommand) parsedCommand);
            } catch(AuthenticatorException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, e);

            }
            break;

        case TAG_UAFV1_SIGN_CMD:
            RpLog.logWarn(TAG, parsedCommand.getTag().name() + ": " + authCommand);
            // As with Register, only synchronous failures answer here; a successful path either
            // answers with a key-handle list or waits for user verification.
            try {
                handleSign((SignCommand) parsedCommand);
            } catch(AuthenticatorException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, e);
            }
            break;

        case TAG_UAFV1_DEREGISTER_CMD:
            RpLog.logWarn(TAG, parsedCommand.getTag().name() + ": " + authCommand);
            // Deregister finishes synchronously, so its result or error is sent immediately and,
            // since the state is not a fingerprint state, with no delay.
            state = State.DEREGISTER;
            try {
                String result = Base64.encodeToString(handleDeregister((DeregisterCommand) parsedCommand), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                RpLog.logWarn(TAG, CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE.name() + ": " + result);

                sendResponse(result);
            } catch(AuthenticatorException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, e);
            }
            break;

        case TAG_UAFV1_OPEN_SETTINGS_CMD:
            RpLog.logWarn(TAG, parsedCommand.getTag().name() + ": " + authCommand);
            state = State.OPEN_SETTINGS;
            // Open settings is never carried out; the reply is an error carrying the
            // UNSUPPORTED_VERSION code.
            sendError(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.UNSUPPORTED_VERSION.getCode(), "OPEN SETTING COMMANDS NOT SUPPORTED"));
            break;
        // Any other tag is logged nowhere and gets no response.
        default:
            break;
        }

    }

    /**
     * Asks the backend for a response frame under the given response tag that carries only the
     * exception's error code, encodes it as Base64url and sends it like any other response, so the
     * current state still decides the delay.
     */
    private void sendError(CommonConstants.CommandTag request, AuthenticatorException exception) {
        String tmp = Base64.encodeToString(backend.buildCommand(request, exception.getErrorCode()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        RpLog.logWarn(TAG, "AuthenticatorProcessingException: " + exception.getMessage());
        RpLog.logWarn(TAG, request.name() + ": " + tmp);
        sendResponse(tmp);
    }

    /**
     * Main routine of Registration process.<br>
     * The key handle is a {@link PacketFrame} holding the KHAccessToken, a random part
     * and the facet ID. The random part is also used to derive the key alias.
     *
     * @param regCmd an instance of Register command
     */
    private void handleRegister(RegisterCommand regCmd) throws AuthenticatorException {
        // The host's FIDO type picks the passcode or fingerprint flow. The same test picks the
        // alias prefix in getKeyAlias and the flag passed to generateKeyPair.
        if(TextUtils.equals("PIN", listener.getFidoType())) {
            state = State.VERITY_REG_PASSCODE;
        }
        else {
            state = State.VERITY_REG_FINGERPRINT;
        }
        byte[] kHAccessToken;
        try {
            // The KHAccessToken comes from the command's attestation value and user ID. handleSign
            // recomputes it from its own command fields and accepts only key handles whose first
            // part matches, so both sides must feed the same inputs.
            kHAccessToken = backend.computeHmac(regCmd.getAttestation(), regCmd.getUserId());
        } 
        catch (IOException | NoSuchAlgorithmException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        }

        PacketFrame frame = new PacketFrame();
        // The key handle has three parts: the access token first, a random second part, and the
        // facet ID as UTF-8 third.
        frame.setFirstPart(kHAccessToken);
        RpLog.logWarn(TAG, "kHAccessToken(Authenticator): " + Base64.encodeToString(kHAccessToken, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

        try {
            frame.setThirdPart(regCmd.getFacetId().getBytes("UTF-8"));
        } 
        catch (UnsupportedEncodingException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        }

        // The second part is a random prefix from BaseHelper followed by 16 SecureRandom bytes. It
        // is the only per-registration value, and both the key alias and the later Sign lookup
        // depend on it.
        byte[] prefix = BaseHelper.randomPrefix();
        byte[] serialNumber = new byte[16];
        new SecureRandom().nextBytes(serialNumber);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(prefix, 0, prefix.length);
        buffer.write(serialNumber, 0, serialNumber.length);

        byte[] khSecondPart = buffer.toByteArray();
        buffer.reset();

        frame.setSecondPart(khSecondPart);
        // Serialized key handle, kept in the field for the Register response that completeSign
        // builds.
        keyHandle = frame.toBytes();
        RpLog.logWarn(TAG, "KeyHandle(Authenticator): " + Base64.encodeToString(keyHandle, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

        byte[] encodedPublicKey;
        try {
            // Encodes key information using the arguments 1 and 1 with the configured algorithm
            // and public key format. handleSign calls the same encoder with a second argument of 1
            // or 2 and no key format.
            encodedPublicKey = backend.encodePublicKey(1,
                    (short) 1,
                    AuthConstants.authAlgorithm,
                    AuthConstants.pubKeyFormat);
        } 
        catch (IOException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        }

        // The alias is the type prefix combined with the Base64url form of the second part.
        // handleSign pulls the second part back out of the key handle and derives it the same way,
        // so the encoding flags in both places must stay identical.
        keyAlias = FacetUtils.deriveAlias(getKeyAlias(), Base64.encodeToString(khSecondPart, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        RpLog.logWarn(TAG, "Alias (Reg): " + keyAlias);

        KeyPair keyPair;

        try {
            // The second argument is true for the fingerprint type and false for PIN. A generation
            // failure is reported as KEY_DISAPPEARD_PERMANENTLY rather than as an unknown error.
            keyPair = backend.generateKeyPair(keyAlias, !TextUtils.equals("PIN", listener.getFidoType()));
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            if(state == State.VERITY_SIGN_FINGERPRINT) {
                DeviceEnvironment env = new DeviceEnvironment(listener.getContext());
                env.removeRecords(0);
                backend.containsKey("CD01#07D2");
            }
            throw new AuthenticatorException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), ex.getMessage());
        }

        // By the inline comments, end holds the sign counter and start holds the registration
        // counter kept for this alias.
        LongPair counters = backend.loadKeyInfo(keyAlias);
        RpLog.logWarn(TAG, "SIGN COUNTER: "  + counters.getEnd());
        RpLog.logWarn(TAG, "REG COUNTER: " + counters.getStart());
        ByteArrayOutputStream buffer1 = new ByteArrayOutputStream();

        try {
            // The sign counter is written unchanged and the registration counter plus one. For
            // example, a stored registration counter of 4 goes into the data as 5.
            buffer1.write(ByteUtil.longToBytes(counters.getEnd())); //sign counter
            buffer1.write(ByteUtil.longToBytes(counters.getStart() + 1L)); //reg counter
        } 
        catch (IOException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        }

        backend.isExpired(counters.getStart() + 1L);

        byte[] hosting = buffer1.toByteArray();

        //추가 데이터
        try {
            // Builds the bytes to be signed from the alias prefix, the encoded key info, the
            // server challenge, the key-handle second part, the counters and the new public key.
            // They are kept in the field because the signature is made later in completeSign.
            registrationData = backend.encryptPayload(getAliasBytes(), encodedPublicKey, regCmd.getChallenge(), khSecondPart, hosting, keyPair.getPublic().getEncoded());
        } 
        catch (UnsupportedEncodingException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        } 
        catch (IOException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        }

        Signature signature;

        try {
            // The Signature is built over the key just generated. Any keystore or crypto failure
            // here is reported as an unknown error.
            signature = backend.initSignature(keyAlias);
        } catch (NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException | IOException | InvalidKeyException | KeyStoreException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        }

        // PIN: the host runs the passcode check and later calls completeSign with this Signature.
        // Without hardware support, the state becomes ENROLL_FINGERPRINT and the security settings
        // screen opens; onEnrollFinished resumes from there. Otherwise the dialog is shown,
        // listening starts on a crypto object around the Signature, and the 30-second timeout is
        // armed.
        if(state == State.VERITY_REG_PASSCODE) {
            listener.processSignature(signature, state);
        }
        else if (!backend.isHardwareBacked()) {
            state = State.ENROLL_FINGERPRINT;
            Intent mIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            listener.getActivity().startActivity(mIntent);
        } 
        else {
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(signature);
 
            listener.showDialog(state, false);

            backend.setCryptoObject(cryptoObject);
            timeoutHandler.postDelayed(timeoutRunnable, 30000);
        }
    }

    /**
     * Main routine of Authentication process.<br>
     * Key matching is performed using raw key handle and Key Handle Access Token(KHAccessToken).<br>
     *
     * @param signCmd an instance of Sign command
     */
    private void handleSign(SignCommand signCmd) throws AuthenticatorException {
        // Same PIN-or-fingerprint choice as in Register; this state may be changed again below for
        // transaction confirmation.
        if(TextUtils.equals("PIN", listener.getFidoType())) {
            state = State.VERITY_SIGN_PASSCODE;
        }
        else {
            state = State.VERITY_SIGN_FINGERPRINT;
        }
        byte[] kHAccessToken;
        try {
            // The token is recomputed from the command's signature field and user ID. It must
            // equal the first part that handleRegister placed in the key handle for a handle to
            // match.
            kHAccessToken = backend.computeHmac(signCmd.getSignature(), signCmd.getUserId());
        } 
        catch (IOException | NoSuchAlgorithmException ex) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
        }
        List<AuthKeyRecord> authKeyRecords = new ArrayList<>();

        for (byte[] bytes : signCmd.getDataList()) {
            // Each candidate key handle is split with 32 passed when the hash algorithm is
            // SHA-256, the digest size of that hash, and 0 otherwise. handleDeregister and the
            // single-match step below split handles the same way.
            PacketFrame frame = new PacketFrame(bytes, "SHA-256".equals(AuthConstants.hashAlgorithm)? 32: 0);
            RpLog.logWarn(TAG, "KeyHandle: " + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            RpLog.logWarn(TAG, "KHAccessToken from Sign Command: " + Base64.encodeToString(signCmd.getSignature(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            RpLog.logWarn(TAG, "KHAccessToken from Raw Key Handle: " + Base64.encodeToString(frame.getFirstPart(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            // Only handles whose first part equals the computed token are kept. Each is paired
            // with its third part, the facet ID bytes, and the raw handle.
            if (Arrays.equals(frame.getFirstPart(), kHAccessToken)) {
                AuthKeyRecord record = new AuthKeyRecord(frame.getThirdPart(), bytes);
                authKeyRecords.add(record);
            }
        }

        // With no match the command fails with AUTHENTICATOR_ACCESS_DENIED, before any key is
        // touched.
        if (authKeyRecords.size() == 0) {
            throw new AuthenticatorException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "NO MATCHED RAW KEY HANDLE");
        }

        // With two or more matches nothing is signed. The reply is OK with the matched records, so
        // the caller can pick one and send a new Sign command. In the fingerprint state this reply
        // still waits 500 ms in sendResponse.
        if (authKeyRecords.size() > 1) {
            try {
                String response = Base64.encodeToString(backend.assembleResponse(AuthenticatorStatus.OK.getCode(), authKeyRecords, null, null), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                RpLog.logWarn(TAG, CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.name() + ": " + response);

                sendResponse(response);
            } 
            catch (IOException ex) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING SIGN COMMAND RESPONSE FAILS");
            }
        } 
        else {
            byte[] transactionConfirmationHash = null;

            int type;
            // A non-empty facet ID field on the Sign command switches to transaction confirmation:
            // state VERIFY_TC_FINGERPRINT, type 2, and the content is hashed with the configured
            // algorithm. The data-list check always passes here, because exactly one handle
            // matched.
            if(signCmd.getFacetId() != null
                    && signCmd.getFacetId().length > 0
                    && signCmd.getDataList().size() > 0) {
                this.state = State.VERIFY_TC_FINGERPRINT;
                type = 2;
                try {
                    MessageDigest md = MessageDigest.getInstance(AuthConstants.hashAlgorithm);
                    md.update(signCmd.getFacetId());
                    transactionConfirmationHash = md.digest();
                } catch (NoSuchAlgorithmException ex) {
                    throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
                }
            } else {
                // Type 1 marks a plain sign with no transaction hash. The type is passed as the
                // second argument to encodePublicKey.
                type = 1;
            }

            byte[] signKeyID = null;
            try {
                signKeyID = backend.encodePublicKey(1,
                        (short) type,
                        AuthConstants.authAlgorithm,
                        CommonConstants.PubKeyRepresentationFormat.NONE);
            } 
            catch (IOException ex) {
                    throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
            }

            RpLog.logWarn(TAG, "KeyHandle: " + Base64.encodeToString(authKeyRecords.get(0).getKeyHandle(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

            // The single matched handle is split again to get its second part, which yields the
            // same alias handleRegister derived for this key.
            PacketFrame frame = new PacketFrame(authKeyRecords.get(0).getKeyHandle(), "SHA-256".equals(AuthConstants.hashAlgorithm)? 32: 0);
            byte[] secondPart = frame.getSecondPart();

            keyAlias = FacetUtils.deriveAlias(getKeyAlias(), Base64.encodeToString(secondPart, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            RpLog.logWarn(TAG, "Alias (Sign): " +  keyAlias);

            LongPair counters = backend.loadKeyInfo(keyAlias);
            RpLog.logWarn(TAG, "SIGN COUNTER: "  + counters.getEnd());
            RpLog.logWarn(TAG, "REG COUNTER: " + counters.getStart());

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try {
                // The sign counter is incremented before signing. For example, a stored value of 9
                // is written as 10.
                buffer.write(ByteUtil.longToBytes(counters.getEnd() + 1L)); //sign counter
            } 
            catch (IOException ex) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
            }

            backend.isNewerThan(keyAlias, counters.getEnd() + 1L);

            byte[] hosting = buffer.toByteArray();

            // A fresh 32-byte random nonce is placed in the signed data, so two signatures over
            // the same challenge differ.
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);

            try {
                // The signed data holds the alias prefix, key info, nonce, challenge, optional
                // transaction hash, second part and counter. It is kept in the field because
                // completeSign signs it later.
                signedData = backend.buildSignedData(getAliasBytes(), signKeyID, nonce, signCmd.getChallenge(), transactionConfirmationHash, secondPart, hosting);
                
            } catch (UnsupportedEncodingException ex) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
            } catch (IOException ex) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
            }

            RpLog.logInfo(TAG, "mRawSignedData : "  + signedData);

            Signature signature = null;

            try {
                // Failure to load or initialize the key is taken to mean the key is gone. The
                // backend is asked about the fingerprint prefix, records at index 0 are removed,
                // and KEY_DISAPPEARD_PERMANENTLY is reported.
                signature = backend.initSignature(keyAlias);
            } 
            catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException | UnsupportedOperationException ex) {
                backend.containsKey("CD01#07D2");

                DeviceEnvironment env = new DeviceEnvironment(listener.getContext());
                env.removeRecords(0);

                throw new AuthenticatorException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), ex.getMessage());
            }

            // PIN goes to the host for the passcode check. With hardware support, transaction
            // confirmation stores the crypto object and hands the content to the host through
            // setToken; listening only starts when startTimeout is called. A plain sign starts
            // listening and the timeout at once. Without hardware support the reply is
            // USER_NOT_ENROLLED.
            if(state == State.VERITY_SIGN_PASSCODE) {
                listener.processSignature(signature, state);
            }
            else if (backend.isHardwareBacked()) {
                if(this.state == State.VERIFY_TC_FINGERPRINT) {
                    cryptoObject = new FingerprintManager.CryptoObject(signature);
                    listener.setToken(signCmd.getFacetId());
                }
                else {
                    cryptoObject = new FingerprintManager.CryptoObject(signature);
                    listener.showDialog(this.state, false);
                    backend.setCryptoObject(cryptoObject);
                    timeoutHandler.postDelayed(timeoutRunnable, 30000);
                }
            } else {
                throw new AuthenticatorException(AuthenticatorStatus.USER_NOT_ENROLLED.getCode(), "NO USER ENROLLED");
            }
        }
    }

    /**
     * Handles Deregister command.<br>
     * The KHAccessToken must match the one in the stored key handle of the key ID.
     *
     * @param deregCmd an instance of Deregister command
     * @return response data
     */
    private byte[] handleDeregister(DeregisterCommand deregCmd) throws AuthenticatorException {
        // Without a user ID, the command's key-handle field is compared as it is. With a non-empty
        // user ID, an HMAC over that field and the user ID is compared instead.
        byte[] kHAccessToken = deregCmd.getKeyHandle();

        boolean flag = deregCmd.getUserId() != null;
        flag = flag && deregCmd.getUserId().length() > 0;

        if (flag) {
            try {
                kHAccessToken = backend.computeHmac(deregCmd.getKeyHandle(), deregCmd.getUserId());
        
            } catch (IOException | NoSuchAlgorithmException ex) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), ex.getMessage());
            }
        }

        boolean matched = false;
        // Each stored registration whose key ID equals the command's key ID has its stored key
        // handle decoded and split. A first part equal to the token sets matched, and one match
        // among several records is enough.
        for (AuthRecord record : new DeviceEnvironment(listener.getContext()).getRegistrations()) {
            if (TextUtils.equals(record.getKeyId(), deregCmd.getFacetId())) {
                PacketFrame frame = new PacketFrame(Base64.decode(record.getKeyHandle(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "SHA-256".equals(AuthConstants.hashAlgorithm)? 32: 0);
                matched |= Arrays.equals(frame.getFirstPart(), kHAccessToken);
            }
        }
        if (!matched) {
            throw new AuthenticatorException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "NO MATCHED RAW KEY HANDLE");
        }

        // The key ID is decoded and re-encoded with the alias flags, so the derived alias matches
        // the registration's alias only when the key ID is the Base64url form of that key handle's
        // second part.
        byte[] rawKeyHandle = Base64.decode(deregCmd.getFacetId(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String alias = FacetUtils.deriveAlias(getKeyAlias(), Base64.encodeToString(rawKeyHandle, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

        RpLog.logWarn(TAG, "Alias (Delete): " + alias);
        // A failed keystore delete stops the command with ERR_UNKNOWN before backend.removeKey
        // runs, so the stored record stays while the key remains.
        if (!backend.deleteKey(alias)) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "DELETING CREDENTIAL FAILS");
        }

        backend.removeKey(alias);

        // The success payload is built by the backend from the OK code alone.
        return backend.generateNonce(AuthenticatorStatus.OK.getCode());
    }

    /**
     * Deletes the key stored under the alias derived from the given value.
     *
     * @param secondPart value the key alias is derived from
     * @return true if key is successfully deleted, otherwise false
     */
    private boolean deleteKey(String secondPart) {
        // Derives the alias with the current type prefix, just as the command handlers do, and
        // returns the backend's delete result unchanged.
        String alias = FacetUtils.deriveAlias(getKeyAlias(), secondPart);

        return backend.deleteKey(alias);
    }

    /**
     * The value is used to derive key aliases.
     *
     * @return prefix of KeyAlias
     */
    private String getKeyAlias() {
        // PIN and fingerprint registrations use different prefixes, so their keys sit under
        // separate aliases, and a change of FIDO type between Register and Sign changes the alias
        // that is derived.
        if(TextUtils.equals("PIN", listener.getFidoType())) {
            return "CD01#07D1";
        }
        else {
            return "CD01#07D2";
        }
    }

    /**
     * Reports a processing timeout.<br>
     * This is posted with {@link Handler}'s postDelayed method.
     */
    private Runnable timeoutRunnable = new Runnable() {
        // Fires 30 seconds after listening starts unless it is removed first. It resets the
        // backend and shows message kind 3 with the timeout text, but sends no response intent
        // itself.
        @Override
        public void run() {
            RpLog.logChunked(TAG, "FIDO Processing Timeout Event Received");

            backend.reset();
            listener.showMessage(3, 3, listener.getContext().getString(R.string.fido_combo_time_out));
        }
    };

    /**
     * Handover response data to FIDO client application.
     *
     * @param data Base64 encoded response data
     */
    private void sendResponse(final String data) {
        // Fingerprint states wait 500 ms before the result intent is sent and all other states
        // send it at once; a fingerprint Sign success, for example, reaches the client half a
        // second after signing.
        long delayMillis = 0;

        if (this.state == State.VERIFY_TC_FINGERPRINT
            || this.state == State.VERITY_SIGN_FINGERPRINT
            || this.state == State.VERITY_REG_FINGERPRINT)  {
            delayMillis = 500;
        }

        // The backend is reset before the intent is posted, even when the delay is 0. A new
        // Handler on the calling thread's Looper delivers the result after the delay.
        backend.reset();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent result = createResultIntent(data);

                listener.startIntent(result);
            }
        }, delayMillis);
    }

    /**
     * Copies back the four request extras, so the client can match this response to its request.
     */
    private Intent createResultIntent(String data) {
        Intent result = new Intent();
        result.putExtra("AuthCommandResponse",  data);
        result.putExtra("AppID", this.appId);
        result.putExtra("CallerID", this.callerId);
        result.putExtra("AuthenticatorIndex", this.authenticatorIndex);
        result.putExtra("ASMRequest", this.asmRequest);

        return result;
    }

    /**
     * UTF-8 bytes of the current type prefix, placed at the start of both the registration data
     * and the sign data.
     */
    private byte[] getAliasBytes() throws UnsupportedEncodingException {
        return getKeyAlias().getBytes("UTF-8");
    }

    /**
     * Possible states of authenticator.<br>
     *
     */
    public enum State {
        /**
         * no command in progress.
         */
        READY,
        /**
         * get information of this client.
         */
        GET_INFO,
        /**
         * waiting for the user to enroll a fingerprint.
         */
        ENROLL_FINGERPRINT,
        /**
         * registration waiting for fingerprint verification.
         */
        VERITY_REG_FINGERPRINT,
        /**
         * signing waiting for fingerprint verification.
         */
        VERITY_SIGN_FINGERPRINT,
        /**
         * registration waiting for passcode verification.
         */
        VERITY_REG_PASSCODE,
        /**
         * signing waiting for passcode verification.
         */
        VERITY_SIGN_PASSCODE,
        /**
         * signing with transaction confirmation is in progress.
         */
        VERIFY_TC_FINGERPRINT,
        /**
         * remove key pair in the KeyStore.
         */
        DEREGISTER,
        /**
         * not supported.
         */
        OPEN_SETTINGS
    }

    /**
     * Signs the pending registration or sign data and sends the response.
     *
     * @param signature initialized Signature for signing the pending data
     */
    public void completeSign(Signature signature) {
        // Register states sign the stored registrationData. Sign states, including transaction
        // confirmation, sign signedData. Any other state leaves the call without effect and sends
        // nothing.
        if (State.VERITY_REG_FINGERPRINT == state || State.VERITY_REG_PASSCODE == state) {
            List<byte[]> records = new ArrayList<>();
            byte[] digitalSignature = null;

            try {
                signature.update(registrationData);
                digitalSignature = signature.sign();

            } 
            catch (SignatureException ex) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "GENERATING SIGNATURE FAILS"));
                return;
            }

            // A null signature gets its own error response with the Register tag.
            if (digitalSignature == null) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "digitalSignature is Null"));
                return;
            }

            try {
                // The Register response carries the OK code, the signed data, the signature, an
                // empty record list, null, and the key handle built in handleRegister.
                String result = Base64.encodeToString(backend.buildRegistrationData(AuthenticatorStatus.OK.getCode(), registrationData, digitalSignature, records, null, keyHandle), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                RpLog.logWarn(TAG, CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE + ": " + result);
                listener.showMessage(0, 0, null);
                // When the duplication preference is off, the backend gets the type prefix plus
                // "|" together with the new alias before the response goes out.
                if(!PrefStore.getInstance(listener.getContext()).isDuplicationEnabled()) {
                    backend.removeKey(getKeyAlias() + "|", keyAlias);
                }
                sendResponse(result);
            } 
            catch (IOException ex) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING REGISTER COMMAND RESPONSE FAILS"));
            }
        }
        else if(State.VERITY_SIGN_FINGERPRINT == state
                || State.VERIFY_TC_FINGERPRINT == state
                || State.VERITY_SIGN_PASSCODE == state) {
            byte[] digitalSignature;

            try {
                signature.update(signedData);
                digitalSignature = signature.sign();

            } catch (SignatureException ex) {
                // A signing failure on the Sign path is handled like a missing key: the backend is
                // asked about the fingerprint prefix, records at index 0 are removed, and
                // KEY_DISAPPEARD_PERMANENTLY is returned.
                backend.containsKey("CD01#07D2");

                DeviceEnvironment env = new DeviceEnvironment(listener.getContext());
                env.removeRecords(0);

                sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), "GENERATING SIGNATURE FAILS"));
                return;
            }

            try {
                // The single-key response passes a null record list with the signed data and
                // signature, unlike the multi-match reply in handleSign, which passes the records
                // and nulls.
                String result = Base64.encodeToString(backend.assembleResponse(AuthenticatorStatus.OK.getCode(), null, signedData, digitalSignature), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                RpLog.logWarn(TAG, CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE + ": " + result);
                listener.showMessage(0, 0, null);
                sendResponse(result);

            } catch (IOException ex) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING SIGN COMMAND RESPONSE FAILS"));
            }
        }
    }

    /**
     * Reports a failed user verification for the running command.
     *
     * @param fromBackKey together with PIN_FAILURE_COUNT, removes the passcode key and matching records
     * @param result the state of request when complete
     */
    public void onVerificationError(boolean fromBackKey, int result) {
        // Maps the current state to the response tag and keeps the caller's code as the error
        // code. The state itself is not changed here.
        AuthenticatorException ex = null;
        CommonConstants.CommandTag responseTag = null;

        switch (state) {
            case VERITY_REG_FINGERPRINT:
                responseTag = CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
                ex = new AuthenticatorException(result, "FINGERPRINT VERIFICATION ERROR");
                break;
            case VERIFY_TC_FINGERPRINT:
            case VERITY_SIGN_FINGERPRINT:
                responseTag = CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
                ex = new AuthenticatorException(result, "FINGERPRINT VERIFICATION ERROR");
                break;
            case VERITY_REG_PASSCODE:
                responseTag = CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
                ex = new AuthenticatorException(result, "PASSCODE VERIFICATION ERROR");
                break;
            case VERITY_SIGN_PASSCODE:
                // Only a failed passcode Sign that comes from the back key with the
                // PIN_FAILURE_COUNT code deletes the current key and removes type-1 records whose
                // user name equals the host's app ID.
                if(fromBackKey && result == AuthenticatorStatus.PIN_FAILURE_COUNT.getCode()) {
                    backend.deleteKey(keyAlias);
                    DeviceEnvironment env = new DeviceEnvironment(listener.getContext());
                    List<AuthRecord> records = env.getRecords(1);
                    if(records != null) {
                        for(int i = 0; i < records.size(); i ++) {
                            if(TextUtils.equals(records.get(i).getUserName(), listener.getAppId())) {
                                env.removeRecordsFor(records.get(i).getId(), records.get(i).getUserName());
                            }
                        }
                    }
                }
                responseTag = CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
                ex = new AuthenticatorException(result, "PASSCODE VERIFICATION ERROR");
                break;
            default:
                break;
        }
        // Runs for every state, including the default case, where the tag and exception are both
        // still null.
        sendError(responseTag, ex);
    }

    /**
     * Cancels the running registration or sign command.
     */
    public void cancelProcessing() {
        // The pending timeout is removed first, so it cannot fire after the cancel response.
        // Register and Sign states answer USER_CANCELLED; other states send nothing.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (State.VERITY_REG_FINGERPRINT == state || State.VERITY_REG_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "CANCEL AUTHENTICATOR PROCESSING"));
        }
        else if(State.VERITY_SIGN_FINGERPRINT == state
                || State.VERIFY_TC_FINGERPRINT == state
                || State.VERITY_SIGN_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "CANCEL AUTHENTICATOR PROCESSING"));
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Each platform error deletes the key under the alias derived from keyAlias. Code 5
        // matches FingerprintManager.FINGERPRINT_ERROR_CANCELED and shows no message, and leaves
        // the timeout in place. Code 7 matches FINGERPRINT_ERROR_LOCKOUT and shows message kind 4;
        // every other code shows kind 3. No response intent is sent.
        RpLog.logWarn(TAG, "FINGERPRINT ON AUTHENTICATION ERROR: (CODE: " + errMsgId + "/ " + errString + ")");
        deleteKey(keyAlias);
        if (5 != errMsgId) {
            if(errMsgId == 7) {
                listener.showMessage(4, errMsgId, errString);
            }
            else {
                listener.showMessage(3, errMsgId, errString);
            }

            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        RpLog.logWarn(TAG, "FINGERPRINT ON AUTHENTICATION FAILED");
        // A fingerprint that did not match only shows message kind 1. No response is sent and the
        // timeout keeps running.
        listener.showMessage(1, 1, null);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
         RpLog.logWarn(TAG, "FINGERPRINT ON AUTHENTICATION HELP: (CODE: " + helpMsgId + "/ " + helpString + ")");
        // Passes the platform's help code and text to the host as message kind 2.
        listener.showMessage(2, helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The timeout is removed before signing, so it cannot reset the backend during
        // completeSign. The Signature comes back from the crypto object built in the handler, now
        // released by the fingerprint match.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        Signature signature = result.getCryptoObject().getSignature();
        completeSign(signature);
    }

    /**
     * Continues a registration that waited for fingerprint enrollment.
     */
    public void onEnrollFinished() {
        // Runs only after handleRegister has switched to ENROLL_FINGERPRINT. With hardware support
        // now present, Register runs again from the saved command, which creates a new random key
        // handle and key.
        if(State.ENROLL_FINGERPRINT != this.state) {
            return;
        }

        if(backend.isHardwareBacked()) {
            try {
                handleRegister((RegisterCommand) parsedCommand);
            } catch(AuthenticatorException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, e);
            }
        }
        else {
            // Without hardware support, the backend's availability check picks USER_NOT_ENROLLED
            // or AUTHENTICATOR_ACCESS_DENIED as the Register error.
            if(backend.isAvailable()) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_NOT_ENROLLED.getCode(), "USER DOES NOT FINISH ENROLLMENT"));
            }
            else {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "USER FAILS TO ENROLL"));
            }
        }
    }

    /**
     * Cancels the running command when the activity is no longer visible.
     */
    public void onActivityHidden() {
        // Same state-to-tag mapping and USER_CANCELLED code as cancelProcessing, but any pending
        // timeout stays posted.
        if (State.VERITY_REG_FINGERPRINT == state || State.VERITY_REG_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "AUTHENTICATOR ACTIVITY IS NO LONGER VISIBLE"));
        }
        else if(State.VERITY_SIGN_FINGERPRINT == state
                || State.VERIFY_TC_FINGERPRINT == state
                || State.VERITY_SIGN_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "AUTHENTICATOR ACTIVITY IS NO LONGER VISIBLE"));
        }
    }

    /**
     * Restarts fingerprint listening with the stored crypto object.<br>
     * Timer for this activity is started.
     */
    public void startTimeout() {
        // Uses the crypto object stored by handleSign, which the transaction-confirmation path
        // leaves unused until the host calls this, and then arms the same 30-second timeout.
        backend.setCryptoObject(cryptoObject);
        timeoutHandler.postDelayed(timeoutRunnable, 30000);}
}
