/*
 * Declares the protocol client operations. The object methods take command types from uaf.command
 * for registration, authentication, deregistration and authenticator info, and some return
 * response types from protocol. The byte-array methods sign, encrypt or decrypt payloads using
 * ids, host ids and tokens. Others produce random bytes, return data by type or parse a raw
 * message into a command response.
 */
package uaf.asm;

import uaf.command.AuthAssertion2;
import uaf.command.AuthCmdResponse;
import protocol.AuthResponse;
import uaf.command.DeregisterParams;
import uaf.command.DeregisterResponse2;
import uaf.command.DeregistrationListener;
import uaf.command.GetInfoResponse2;
import uaf.command.KeyFacetList;
import uaf.command.RegisterParams;
import protocol.RegistrationResponse2;
import uaf.command.SignParams;
import uaf.command.SignRequest;
import protocol.TlvResponse;

public interface ProtocolClient {

	public TlvResponse startRegistration(RegisterParams params, String userName, String hostId, int authId);

	public RegistrationResponse2 processRequest(GetInfoResponse2 registerRequest);

	public AuthResponse startAuthentication(AuthAssertion2 authRequest, String userName, String hostId, int authId, String state);

	public void handleResponse(DeregisterResponse2 regResp);

	public KeyFacetList getAuthenticatorInfo(int userId, String hostId);

	public byte[] signPayload(int i, SignParams signParams, String userId) throws java.security.NoSuchAlgorithmException, java.io.IOException;

	public void handleNotification(DeregistrationListener dereqParams);

	/**
	 * A caller must handle CodedException from the two payload methods that declare it, as well as
	 * the algorithm and I/O exceptions; getCode gives the numeric status.
	 */
	public byte[] encryptPayload(int id, SignRequest request, String userId, byte[] token, String hostId) throws java.security.NoSuchAlgorithmException, java.io.IOException, CodedException;

	public byte[] getDataByType(int type) throws java.io.IOException;

	public byte[] decryptPayload(int id, DeregisterParams dereqParams, String hostId) throws java.security.NoSuchAlgorithmException, java.io.IOException, CodedException;

	public byte[] randomBytes() throws java.io.IOException;

	public AuthCmdResponse parseMessage(byte[] msg) throws app.error.SsoException, java.io.UnsupportedEncodingException;

}
