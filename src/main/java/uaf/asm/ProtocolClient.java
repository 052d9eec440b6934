package uaf.asm;

import protocol.AuthAssertion2;
import protocol.AuthCmdResponse;
import protocol.AuthResponse;
import protocol.DeregisterParams;
import protocol.DeregisterResponse2;
import protocol.DeregistrationListener;
import protocol.GetInfoResponse2;
import protocol.KeyFacetList;
import protocol.RegisterParams;
import protocol.RegistrationResponse2;
import protocol.SignParams;
import protocol.SignRequest;
import protocol.TlvResponse;

/**
 * Protocol operations used by the client layer. Some return protocol objects and others raw byte
 * arrays.
 */
public interface ProtocolClient {

	public TlvResponse startRegistration(RegisterParams params, String userName, String hostId, int authId);

	public RegistrationResponse2 processRequest(GetInfoResponse2 registerRequest);

	public AuthResponse startAuthentication(AuthAssertion2 authRequest, String userName, String hostId, int authId, String state);

	public void handleResponse(DeregisterResponse2 regResp);

	public KeyFacetList getAuthenticatorInfo(int userId, String hostId);

	/**
	 * Returns the signed result as raw bytes for the given id and parameters.
	 */
	public byte[] signPayload(int i, SignParams signParams, String userId);

	public void handleNotification(DeregistrationListener dereqParams);

	public byte[] encryptPayload(int id, SignRequest request, String userId, byte[] token, String hostId);

	public byte[] getDataByType(int type);

	public byte[] decryptPayload(int id, DeregisterParams dereqParams, String hostId);

	public byte[] randomBytes();

	public AuthCmdResponse parseMessage(byte[] msg);

}
