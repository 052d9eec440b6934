package fido.authenticator;

import android.hardware.fingerprint.FingerprintManager;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import app.tcf.ConsentInfo;
import uaf.keys.AuthKeyRecord;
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

	KeyPair generateKeyPair(String prefix, boolean endorse);
	void removeKey(String prefix);

	Signature initSignature(String prefix);
	void setCryptoObject(FingerprintManager.CryptoObject cryptoObject);

	byte[] computeHmac(byte[] message, String prefix);
	
	List<ConsentInfo> loadRecords(String rpMessage);
	byte[] serializeRecords(List<ConsentInfo> records);
	boolean verifyHash(String hashAlgo, String content);
	
	byte[] encodePublicKey(
			int versionNo,
			short authenticatorIndex,
			CommonConstants.AuthenticationAlgorithm kaMatch,
			CommonConstants.PubKeyRepresentationFormat keyFormat);
	
	byte[] assembleResponse(int versionNo,
			List<AuthKeyRecord> records,
			byte[] thisRecord, byte[] thatRecord);

	byte[] buildCommand(CommonConstants.CommandTag tag, int instruction);
	
	UafCommand parseMessage(byte[] data);
	
	LongPair loadKeyInfo(String prefix);
	void reset();

    byte[] buildRegistrationData(int status, byte[] keyId, byte[] signCounter, List<byte[]> attestationCert, byte[] signatureBytes, byte[] fidoKeyId);

    byte[] encryptPayload(byte[] strBytes, byte[] keyStr, byte[] ivStr, byte[] keyId, byte[] appId, byte[] payloadType);

    byte[] buildSignedData(byte[] versionByte, byte[] transactionHash, byte[] appHash, byte[] finalChallengeHash, byte[] keyId, byte[] keyInfo, byte[] signCountStr);
}
