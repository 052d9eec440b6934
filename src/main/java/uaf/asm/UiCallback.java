/*
 * Defines the callbacks a UI flow uses. They report lifecycle steps, a status result, a Signature
 * and a result code, and ask to send a message or start an activity tied to a transaction id.
 */
package uaf.asm;

import android.content.Intent;

import java.security.Signature;

public interface UiCallback {

	public void onStart();

	public void onCancel();

	public void onResult(int status);

	public void onDestroy();

	public void onResume();

	public void onSignature(Signature signature);

	public void setResultCode(int resultCode);

	public void sendMessage(String appId, String message, String userId, String token, String cmdType);

	public void startActivity(Intent intent, String transId);
}
