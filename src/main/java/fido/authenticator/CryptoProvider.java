/*
 * Declares the cryptographic and message-building operations an authenticator backend supplies:
 * key-pair creation and removal by alias prefix, signature and HMAC setup, nonce generation,
 * consent-record loading and serialising, and assembly of registration, signed-data and response
 * byte blocks. Only signatures are given, so encodings, storage and error rules belong to each
 * implementation. Callers see key-store and algorithm failures as checked exceptions rather than
 * null results.
 */
package fido.authenticator;

import android.hardware.fingerprint.FingerprintManager;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import app.tcf.ConsentInfo;
import uaf.command.AuthKeyRecord;
import uaf.message.LongPair;
import uaf.message.UafCommand;

import java.security.KeyPair;
import java.security.Signature;
import java.util.List;

public interface CryptoProvider {
	boolean isAvailable();
	boolean isHardwareBacked();

	boolean containsKey(String key);
	boolean isNewerThan(String key, long timestamp);
	boolean isExpired(long timestamp);
	boolean deleteKey(String keyMaterial);

	byte[] generateNonce(int size);

	/**
	 * Creation failures reach the caller as the three checked JCA exceptions below rather than as
	 * a null pair, so every caller must handle them.
	 */
	KeyPair generateKeyPair(String prefix, boolean endorse)
			throws java.security.InvalidAlgorithmParameterException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException;
	void removeKey(String prefix);
	void removeKey(String prefix, String keepAlias);

	/**
	 * Opening the stored key can fail at the key-store, certificate, entry-recovery, I/O or
	 * key-init step, and each surfaces as its own checked exception.
	 */
	Signature initSignature(String prefix)
			throws java.security.NoSuchAlgorithmException, java.security.cert.CertificateException, java.security.UnrecoverableEntryException,
			java.io.IOException, java.security.InvalidKeyException, java.security.KeyStoreException;
	/**
	 * Hands over a FingerprintManager.CryptoObject, the platform wrapper that a fingerprint scan
	 * unlocks.
	 */
	void setCryptoObject(FingerprintManager.CryptoObject cryptoObject);

	byte[] computeHmac(byte[] message, String prefix) throws java.io.IOException, java.security.NoSuchAlgorithmException;
	
	List<ConsentInfo> loadRecords(String rpMessage);
	byte[] serializeRecords(List<ConsentInfo> records);
	boolean verifyHash(String hashAlgo, String content);
	
	byte[] encodePublicKey(
			int versionNo,
			short authenticatorIndex,
			CommonConstants.AuthenticationAlgorithm kaMatch,
			CommonConstants.PubKeyRepresentationFormat keyFormat) throws java.io.IOException;
	
	byte[] assembleResponse(int versionNo,
			List<AuthKeyRecord> records,
			byte[] thisRecord, byte[] thatRecord) throws java.io.IOException;

	byte[] buildCommand(CommonConstants.CommandTag tag, int instruction);
	
	/**
	 * Parse failures come back as SsoException, and character-set decoding failures as
	 * UnsupportedEncodingException.
	 */
	UafCommand parseMessage(byte[] data) throws app.error.SsoException, java.io.UnsupportedEncodingException;
	
	LongPair loadKeyInfo(String prefix);
	void reset();

    byte[] buildRegistrationData(int status, byte[] keyId, byte[] signCounter, List<byte[]> attestationCert, byte[] signatureBytes, byte[] fidoKeyId) throws java.io.IOException;

    byte[] encryptPayload(byte[] strBytes, byte[] keyStr, byte[] ivStr, byte[] keyId, byte[] appId, byte[] payloadType) throws java.io.IOException;

    byte[] buildSignedData(byte[] versionByte, byte[] transactionHash, byte[] appHash, byte[] finalChallengeHash, byte[] keyId, byte[] keyInfo, byte[] signCountStr) throws java.io.IOException;
}
