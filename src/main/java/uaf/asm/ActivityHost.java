/*
 * Declares what a host screen provides to authenticator code. It supplies the request's fido type,
 * app id and origin. It shows messages and dialogs, starts intents, and gives access to the
 * Activity and Context. It also accepts a token, a Signature and a result.
 */
package uaf.asm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fido.authenticator.FingerprintAuthenticator2.State;

import java.security.Signature;

public interface ActivityHost {
	public String getFidoType();

	public String getAppId();

	public String getOrigin();

	public void showMessage(int requestId, int messageType, CharSequence txt);

	public void setToken(byte[] token);

	public void showDialog(State state, boolean cancelable);

	public void startIntent(Intent intent);

	public Activity getActivity();

	public void setResult2(boolean forceCancel, int resultCode);
	
	public Context getContext();

	void processSignature(Signature signature, State state);

	void setSignature(Signature signature);
}
