/*
 * Runs one UAF client request as an Android activity and returns its outcome to the caller through
 * setResult. onCreate reads the launching intent, creates a fresh AsmInfoStore that both the
 * ClientRequestDispatcher and the UafResponseHandler share, and passes the intent to
 * handleUafRequest. A completion-status intent is processed at once; any other type starts ASM
 * discovery, and the ASM replies arrive in onActivityResult. Every path ends in finishWithResult,
 * which sends back the mapped result type, this component's name and a short error code. A static
 * running flag turns away a second launch while one is active, and finish and onDestroy clear the
 * session and reset that flag.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.gson.JsonSyntaxException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.util.ErrorReporter;
import com.skplanet.fido.uaf.tidclient.util.RpLog;
import com.skplanet.fido.uaf.tidclient.util.TraceUtils;

import fido.asm.AsmInfoStore;
import fido.asm.UafResponseHandler;
import app.base.LoggingActivity;
import util.IntentLogger;
import exception.ASMException;

import sk.com.talsavia.R;

public class ClientActivity extends LoggingActivity {
    public static final String TAG = IntentLogger.getTag(ClientActivity.class);

    /**
     * Session state shared by the dispatcher and the response handler. It is created in onCreate,
     * after the running check, and cleared in finish and onDestroy.
     */
    private AsmInfoStore clientSession;

    private ClientRequestDispatcher requestDispatcher;
    private UafResponseHandler asmResponseHandler;

    private Intent intent;
    private String componentName;

    /**
     * Kept so that finishActivity can map the request type to its result type. It stays null when
     * validation fails before parsing, and then the result type is an empty string.
     */
    private UAFIntentType intentType;
    /**
     * Set through setPendingRequest. When it is true, onActivityResult replays the stored intent
     * through processRequest once the ASM response has been handled.
     */
    private boolean pendingRequest = false;

    /**
     * Static, so every instance in the process shares it. Only an instance that created a session
     * clears it again.
     */
    private static boolean running = false;
    private Animation progressAnimation;

    private String fidoType = "";
    private String nextFidoType = "";

    private String userName = "";

    /**
     * Validation runs before intentType is parsed, so an invalid intent finishes with ERR_UNKNOWN
     * and an empty result type.
     */
    private void handleUafRequest(Intent intent) {
        RpLog.logChunked(TAG, "Handle uaf request message.");
        IntentLogger.dumpIntent(ClientActivity.class, intent);
        if (!RequestValidator.validateIntent(intent)) {
            finishActivity(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            return;
        }

        // Enum valueOf throws IllegalArgumentException for a name that no constant matches.
        // validateIntent checks only that the extra is non-empty.
        intentType = UAFIntentType.valueOf(intent.getStringExtra("UAFIntentType"));
        if (intentType == UAFIntentType.UAF_OPERATION_COMPLETION_STATUS) {
            try {
                // Uses the intent field, which onCreate set to the same intent that is passed in
                // here.
                requestDispatcher.processUAFOperationCompletion(this.intent);
            } catch (ASMException e) {
                RpLog.logErrorWithTag(TAG, "FIDOException : errorCode = " + e.getErrorCode());
                finishActivity(e.getErrorCode());
            } catch (Exception e) {
                RpLog.logErrorWithTag(TAG, "Exception : " + e.getMessage());

                // Unexpected exceptions are reported before finishing. An ASMException is not
                // reported, because it already carries its own status code.
                ErrorReporter report = ErrorReporter.getInstance();
                report.setCode(AuthenticatorStatus.ERR_UNKNOWN + "");
                report.setMessage(e.getMessage());
                report.setSegment(TraceUtils.buildCallerTrace("Exception"));
                report.send();

                finishActivity(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            }
        } else {
            // Does not finish here. Discovery carries on, and its results return through
            // onActivityResult.
            requestDispatcher.discoverASM(intentType, fidoType, nextFidoType, userName);
        }
    }

    private Intent buildResultIntent(String fidoType, int error) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("UAFIntentType", fidoType);
        returnIntent.putExtra("componentName", componentName);
        // Narrowed to a short, so a code outside the short range wraps. For example, 70000 is sent
        // as 4464.
        returnIntent.putExtra("errorCode", (short) error);
        return returnIntent;
    }

    /**
     * Maps DISCOVER to DISCOVER_RESULT, UAF_OPERATION to UAF_OPERATION_RESULT and CHECK_POLICY to
     * CHECK_POLICY_RESULT. A null type or any other type, including
     * UAF_OPERATION_COMPLETION_STATUS, gives "".
     */
    public String getResultType(UAFIntentType intentType) {
        if (intentType != null ) {
            if (intentType == UAFIntentType.DISCOVER) {
                return UAFIntentType.DISCOVER_RESULT.name();
            } else if (intentType == UAFIntentType.UAF_OPERATION ) {
               return UAFIntentType.UAF_OPERATION_RESULT.name();
            } else if (intentType == UAFIntentType.CHECK_POLICY) {
                return UAFIntentType.CHECK_POLICY_RESULT.name();
            }
        }

        return "";
    }

    public void finishWithResult(String fidoType, int error) {
        RpLog.logErrorWithTag(TAG, "finish with errorCode(" + error + ") : " + AuthenticatorStatus.getMessage(error));

        Intent returnIntent = buildResultIntent(fidoType, error);
        // Only the OK code yields RESULT_OK. Any other code is reported first, and the returned
        // intent still carries that errorCode.
        int resultCode = (error == AuthenticatorStatus.OK.getCode()) ? RESULT_OK : RESULT_CANCELED;
        if (resultCode == RESULT_CANCELED) {
            ErrorReporter report = ErrorReporter.getInstance();
            report.setCode(error + "");
            report.setMessage("UAF Intent Type : " + fidoType + " Message : " + AuthenticatorStatus.getMessage(error));
            report.setSegment(TraceUtils.buildCallerTrace("ClientActivity"));
            report.send();
        }

        setResult(resultCode, returnIntent);
        finish();
    }

    public void setPendingRequest(boolean b) {
        pendingRequest = b;
    }

    @Override
    public void finish() {
        // Guarded by the session so that an instance refused in onCreate, which never created one,
        // does not reset the flag that the active instance owns.
        if (clientSession != null) running = false;
        if (clientSession != null) {
            clientSession.clear();
        }
        super.finish();
    }

    @Override
    public void finishActivity(int error) {
        finishWithResult(getResultType(intentType), error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RpLog.logChunked(TAG, "onActivityResult() / Received response message from the ASM.");
        IntentLogger.dumpIntent(ClientActivity.class, data);

        // Used when the ASM reply has no errorCode extra, or is null.
        int error = AuthenticatorStatus.ERR_UNKNOWN.getCode();

        if (resultCode == RESULT_OK) {
            try {
                // A handler ASMException supplies its own code, and any other exception maps to
                // ERR_UNKNOWN. Either one finishes the activity and skips the pending replay.
                asmResponseHandler.handleResponse(requestCode, data);
            } catch(ASMException e) {
                RpLog.logErrorWithTag(TAG, "FIDOException : errorCode = " + e.getErrorCode() +
                        " // " + e.getMessage());
                finishActivity(e.getErrorCode());
                return;
            } catch (Exception e) {
                RpLog.logErrorWithTag(TAG, "Exception : " + e.getMessage());
                finishActivity(AuthenticatorStatus.ERR_UNKNOWN.getCode());
                return;
            }

            if (pendingRequest) {
                // Cleared before the replay so that a later response does not trigger a second
                // replay.
                pendingRequest = false;
                try {
                    requestDispatcher.processRequest(this.intent, this.intentType);
                } catch (ASMException e) {
                    RpLog.logErrorWithTag(TAG, "FIDOException : errorCode = " + e.getErrorCode());
                    finishActivity(e.getErrorCode());
                } catch (JsonSyntaxException e) {
                    RpLog.logErrorWithTag(TAG, "JsonException : " + e.getMessage());
                    finishActivity(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                } catch (Exception e) {
                    RpLog.logErrorWithTag(TAG, "Exception : " + e.getMessage());
                    finishActivity(AuthenticatorStatus.ERR_UNKNOWN.getCode());
                }
            }
        } else {
            if (!pendingRequest) {
                // Removing the failed ASM by its request code leaves the map holding only the ASMs
                // that are still outstanding.
                ASMRequester asmRequester = clientSession.requestersByIndex.remove(requestCode);
                if (asmRequester != null && asmRequester.getUafProtocol() != null) {
                    RpLog.logErrorWithTag(TAG, asmRequester.getUafProtocol().getName() +
                            " has errors or can not perform this operation temporarily.");
                }

                // if there is only one authenticator exist, no suitable authenticator
                if (clientSession.requestCount <= 1) {
                    error = AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode();
                }
                // other ASMs are still waiting for a response
                else if (clientSession.requestersByIndex.size() != 0) {
                    // For example, with requestCount 3, the first failure leaves 2 entries and
                    // returns here. When the map is empty, the activity finishes with the default
                    // code.
                    return;
                }
            }
            // An errorCode extra in the ASM reply takes precedence over the locally chosen code.
            finishActivity(data != null ? data.getIntExtra("errorCode", error) : error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fido_combo_uaf_client_activity);

        RpLog.logChunked(TAG, "onCreate()");

        intent = getIntent();
        // A second launch while one is running finishes at once with WAIT_USER_ACTION, without
        // creating a session or touching the flag.
        if (running) {
            RpLog.logErrorWithTag(TAG, "Client is running...");
            finishActivity(AuthenticatorStatus.WAIT_USER_ACTION.getCode());
            return;
        }

        RpLog.logDebug("isFirstStart : " + intent.getBooleanExtra("isFirstStart", false));

        if(!running) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.rpBg).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rpBg).setVisibility(View.VISIBLE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            progressAnimation = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.progress_ani);
            findViewById(R.id.progress).startAnimation(progressAnimation);
        }

        intent.putExtra("isFirstStart", false);
        // Set before any handler can run, so a relaunch during discovery is refused.
        running = true;

        // The session must exist before the dispatcher and handler are built, since both take it.
        clientSession = new AsmInfoStore();

        componentName = getComponentName().flattenToString();
        requestDispatcher = new ClientRequestDispatcher(this, clientSession);
        asmResponseHandler = new UafResponseHandler(this, clientSession);

        // Missing extras come back as null and overwrite the "" defaults. They are passed on to
        // discoverASM unchanged.
        userName = intent.getStringExtra("userName");
        fidoType = intent.getStringExtra("fidoType");
        nextFidoType = intent.getStringExtra("nextFidoType");

        RpLog.logChunked(TAG, "FIDO TYPES :: " + fidoType + "// " + nextFidoType);

        handleUafRequest(intent);
    }

    @Override
    protected void onDestroy() {
        RpLog.logChunked(TAG, " !!! onDestroy()");

        // Uses the same session guard as finish, so a refused instance leaves the running
        // instance's flag alone.
        if (clientSession != null) running = false;
        if(clientSession != null) clientSession.clear();
        if(progressAnimation != null) progressAnimation.cancel();

        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.rpBg).setVisibility(View.GONE);
        super.onDestroy();
    }

}
