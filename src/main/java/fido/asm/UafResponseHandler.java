/*
 * Drives the client side of an ASM exchange. Each ASM reply arrives in handleResponse with the
 * request index it answers; the matching requester is taken out of the store and its result is
 * handed to the right response class. Follow-up requests are then executed and recorded in the
 * same store. Discovery runs GetInfo, then one GetRegistrations per authenticator, and flags the
 * activity when nothing is left outstanding. Registration and authentication run a user-selected
 * group of requesters one at a time through pendingRequests. Once the store holds no outstanding
 * requester after a UAF operation reply, the activity either gets a result intent or
 * finishActivity is called with a status code.
 */
package fido.asm;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMReceiver;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.DeregisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.DeregisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetRegistrationsRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetRegistrationsResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.ClientActivity;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.RequestValidator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import context.RequestContext;
import exception.ASMException;
import util.IntentLogger;
import fido.session.AuthSession;

import java.util.ArrayList;
import java.util.List;

public class UafResponseHandler {
    public static String TAG = IntentLogger.getTag(UafResponseHandler.class);

    private ClientActivity activity = null;
    private AsmInfoStore store = null;
    private String componentName;
    /**
     * Requesters of the selected group that have not run yet. They run one at a time: the next one
     * starts after each register or authenticate reply.
     */
    private List<ASMRequester> pendingRequests = new ArrayList<>();

    public UafResponseHandler(ClientActivity activity,AsmInfoStore store){
        this.activity=activity;
        this.store=store;
        // Flattened once here and sent back in the result intent's componentName extra.
        this.componentName = activity.getComponentName().flattenToString();
    }

    private void handleSelection(Intent intent) {

        // Without this extra nothing happens, so the activity is neither flagged nor finished.
        if(intent.hasExtra("selectedIndex")){

            int selectedIndex = intent.getIntExtra("selectedIndex", -1);

            // -1 is both the default for a missing value and the cancel signal, so either case
            // calls finishActivity with USER_CANCELLED.
            if(selectedIndex!=-1){
                activity.setPendingRequest(false);

                // The whole group is queued, but only its first requester runs now; the rest wait
                // for replies in handleResponse. An empty group makes remove(0) throw
                // IndexOutOfBoundsException.
                List<ASMRequester> requesters = store.requesterLists.get(selectedIndex);

                for(ASMRequester req : requesters){
                    pendingRequests.add(req);
                }

                ASMRequester req = pendingRequests.remove(0);

                int requestIndex = req.execute();

                // Recording the requester under the returned index is what lets handleResponse
                // match the ASM reply to it.
                store.requestersByIndex.put(requestIndex,req);

            }
            else{
                activity.finishActivity(AuthenticatorStatus.USER_CANCELLED.getCode());

            }
        }
    }

    /** Handle client-specific response/processing with new asm requests as necessary.
     * @param reqIndex - asm request index
     * @param intent - asm response intent
     */
    public void handleResponse(int reqIndex, Intent intent){
        RpLog.logChunked(TAG,"processResponse : "+reqIndex);
        // result of the authenticator selection
        if (reqIndex == 32768){
        	handleSelection(intent);
        } else{
            // A reply without a message extra throws ASMException carrying ERR_UNKNOWN before any
            // entry is removed, so the requester stays recorded.
            if(!RequestValidator.hasMessageExtra(intent)){
                //intent not in valid format,
                RpLog.logErrorWithTag(TAG, "Invalid asm response.");
                throw new ASMException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            }
            // Removing rather than reading means each index is answered once, and the map's size
            // then counts only the requests still outstanding.
            ASMRequester requester = store.requestersByIndex.remove(reqIndex);

            // An index with no recorded requester calls finishActivity with OK.
            if(requester==null){
                activity.finishActivity(AuthenticatorStatus.OK.getCode());
            }
            else {
                RequestContext uafProtocol = requester.getUafProtocol();
                String message = intent.getStringExtra("message");

                if (uafProtocol.getIntentType()== UAFIntentType.DISCOVER) {
                    if (requester instanceof GetInfoRequest) {
                        RpLog.logChunked(TAG,"processResponse / GetInfoRequest");
                        GetInfoRequest infoReq = (GetInfoRequest) requester;

                        int asmIndex = infoReq.getAsmIndex();

                        // The reply is set on the shared request context before the response
                        // object is built, so the response reads this reply.
                        uafProtocol.setMessage(message);
                        GetInfoResponse response = new GetInfoResponse(uafProtocol, asmIndex, store);

                        response.execute();

                        // The session is read back from the store after the response ran. If it is
                        // missing, the method returns without issuing requests or flagging the
                        // activity.
                        AuthSession authSession = store.asmInfoByIndex.get(asmIndex);

                        if(authSession == null){
                            RpLog.logChunked(TAG, "Not be able to find AsmInfo");
                            return;
                        }

                        List<AuthenticatorInfo> authList = authSession.getAuthenticators();
                        if (authList != null && authList.size()>0) {

                            for(AuthenticatorInfo aInfo : authList){
                                if(aInfo != null){

                                    short authenticatorIndex = aInfo.getAuthenticatorIndex();

                                    // One GetRegistrations request per non-null authenticator,
                                    // each recorded under its own index. For an ASM with two
                                    // authenticators, two requests become outstanding and the flag
                                    // below waits for both replies.
                                    GetRegistrationsRequest regReq = new GetRegistrationsRequest(
                                            uafProtocol, asmIndex, authenticatorIndex, store);
                                    reqIndex = regReq.execute();
                                    store.requestersByIndex.put(reqIndex, regReq);
                                }
                            }

                        }
                        // Set only once no request remains outstanding. This also happens at once
                        // when the ASM reports no authenticators and nothing else is pending.
                        if (store.requestersByIndex.size() == 0) {
                            activity.setPendingRequest(true);
                        }
                    } else if (requester instanceof GetRegistrationsRequest) {
                        RpLog.logChunked(TAG,"processResponse / GetRegistrationsRequest -");
                        GetRegistrationsRequest regReq = (GetRegistrationsRequest) requester;
                        int asmIndex = regReq.getAsmIndex();
                        short authenticatorIndex = regReq.getAuthenticatorIndex();

                        uafProtocol.setMessage(message);
                        GetRegistrationsResponse response = new GetRegistrationsResponse(uafProtocol, asmIndex, authenticatorIndex, store);
                        response.execute();

                        // Example: with two registration requests outstanding, the first reply
                        // leaves size 1 and nothing happens; the second leaves 0 and the activity
                        // is flagged.
                        if (store.requestersByIndex.size() == 0) {
                            activity.setPendingRequest(true);
                        }
                    }
                }
                else if (uafProtocol.getIntentType()== UAFIntentType.UAF_OPERATION) {
                            RpLog.logChunked(TAG,"processResponse / UAFIntentType.UAF_OPERATION -");
                            // Stays null for a deregistration, which leads to the plain OK finish
                            // below.
                            ASMReceiver response = null;
                            if(requester instanceof RegisterRequest){

                                RegisterRequest regReq = (RegisterRequest) requester;

                                AuthenticatorInfo authenticatorInfo = regReq.getAuthenticatorInfo();
                                RegistrationRequest regRequest = regReq.getRegistrationRequest();
                                String finalChallenge = regReq.getFinalChallenge();

                                uafProtocol.setMessage(message);
                                response = new RegisterResponse(uafProtocol, authenticatorInfo, regRequest, finalChallenge);

                                response.execute(false);

                                // Running and recording the next queued requester before the size
                                // check below keeps the map non-empty, so nothing finishes until
                                // the last requester of the group answers. With a group of three,
                                // the selection runs the first, and the first two replies each
                                // start the next.
                                if(pendingRequests.size()!=0) {
                                    requester = pendingRequests.remove(0);
                                    reqIndex = requester.execute();
                                    store.requestersByIndex.put(reqIndex, requester);
                                }

                            }
                            else if(requester instanceof AuthenticateRequest){

                                AuthenticateRequest authReq = (AuthenticateRequest) requester;

                                AuthenticatorInfo authenticatorInfo = authReq.getAuthenticatorInfo();
                                AuthenticationRequest authRequests = authReq.getAuthenticationRequest();
                                String finalChallenge = authReq.getFinalChallenge();

                                uafProtocol.setMessage(message);
                                response = new AuthenticateResponse(uafProtocol, authenticatorInfo, authRequests, finalChallenge);

                                response.execute(false);

                                if(pendingRequests.size()!=0) {
                                    requester = pendingRequests.remove(0);
                                    reqIndex = requester.execute();
                                    store.requestersByIndex.put(reqIndex, requester);
                                }

                            }
                            else if (requester instanceof DeregisterRequest) {
                                // Builds a fresh request context from the activity and this reply
                                // instead of reusing the requester's.
                                RequestContext.RequestContextBuilder builder = new RequestContext.RequestContextBuilder(activity,intent);
                                builder.setMessage(message);
                                DeregisterResponse deregResp = new DeregisterResponse(builder.build());
                                deregResp.execute();
                            }

                            // Only the reply that empties the map produces a result, and that
                            // result carries this reply's message alone.
                            if (store.requestersByIndex.size() == 0) {
                                if(response!=null){
                                    String msg = response.responseMessage();
                                    if(msg!=null){
                                        // For the conformance app caller every backslash is
                                        // removed: the regex matches one backslash, so {\"a\":1}
                                        // becomes {"a":1}.
                                        if(activity.getCallingPackage().contains("org.fidoalliance.uaf.android.conformanceapp")&&
                                                msg!=null){
                                            msg = msg.replaceAll("\\\\","");
                                        }

                                        Intent data = new Intent();
                                        data.putExtra("UAFIntentType", UAFIntentType.UAF_OPERATION_RESULT.name());
                                        data.putExtra("componentName", componentName);
                                        data.putExtra("message", msg);
                                        // The error code is put as a short, so a reader of this
                                        // extra must fetch it as a short.
                                        data.putExtra("errorCode", (short) AuthenticatorStatus.OK.getCode());

                                        activity.setResult(Activity.RESULT_OK, data);

                                        activity.finish();
                                    }
                                    else{
                                        // A response that produced no message ends with
                                        // ERR_UNKNOWN instead of a result intent.
                                        activity.finishActivity(AuthenticatorStatus.ERR_UNKNOWN.getCode());
                                    }
                                }
                                else{
                                    activity.finishActivity(AuthenticatorStatus.OK.getCode());
                                }
                            }
                        }
            }
        }
    }
}
