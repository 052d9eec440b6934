/*
 * Turns Authenticate replies from an ASM into a UAF authentication response message. Each call
 * reads the raw reply from the request context and parses it with AuthenticateOut as the payload.
 * It demands a non-empty assertion and scheme, then adds the payload to a static list.
 * responseMessage turns every stored payload into a signed assertion, wraps them with the request
 * header and fcParams, and serializes the result.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticatorSignAssertion;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticateOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;

import util.IntentLogger;

import exception.ASMException;

import java.util.ArrayList;
import java.util.List;

import context.RequestContext;

public class AuthenticateResponse extends ASMReceiver {
    public static String TAG = IntentLogger.getTag(AuthenticateResponse.class);

    private RequestContext uafProtocol;

    /**
     * These lists are static, so data from every instance accumulates here until responseMessage
     * serializes it and clears both lists, or a new AuthenticateRequest clears them. Several
     * execute(false) calls of one authentication can therefore feed one message.
     */
    protected static List<AuthenticatorSignAssertion> assertions = new ArrayList<AuthenticatorSignAssertion>();
    protected static List<Object> responseDataList = new ArrayList<Object>();

    public AuthenticateResponse(RequestContext uafProtocol, AuthenticatorInfo authenticatorInfo, AuthenticationRequest authenticationRequest, String fcParams) {
        this.uafProtocol = uafProtocol;
        // fcParams and header go into the base fields that responseMessage reads.
        this.fcParams = fcParams;
        this.header = authenticationRequest.getHeader();
    }

    @Override
    public void doHouseKeeping(Object responseData) {
        responseDataList.add(responseData);
    }

    @Override
    public ASMResponse getASMResponse() {
        // disableHtmlEscaping keeps characters such as = and < literal instead of Gson's unicode
        // escapes, so Base64 text stays as sent.
        String raw = uafProtocol.getResponse();
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.disableHtmlEscaping().create();
        return gson.fromJson(raw, new TypeToken<ASMResponse<AuthenticateOut>>() {
        }.getType());
    }

    @Override
    public Object getResponseData(ASMResponse asmResponse) {
        // This is a cast only; isValidResponse has already checked the type before this runs.
        return (AuthenticateOut) asmResponse.getResponseData();
    }

    @Override
    public void isValidResponse(ASMResponse asmResponse) {
        // Runs before doHouseKeeping, so only payloads with both an assertion and a scheme reach
        // the static list; a missing or wrong payload throws UAF_ASM_STATUS_ERROR.
        if (asmResponse.getResponseData() != null && asmResponse.getResponseData() instanceof AuthenticateOut) {
            AuthenticateOut authenticateOut = (AuthenticateOut) asmResponse.getResponseData();
            if (authenticateOut.getAssertion() == null || authenticateOut.getAssertion().isEmpty()
                    || authenticateOut.getAssertionScheme() == null || authenticateOut.getAssertionScheme().isEmpty()) {
                throw new ASMException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
            }
        } else {
            throw new ASMException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
    }

    @Override
    public String responseMessage() {
        // For example, after two execute(false) calls and one execute(true), the list holds three
        // payloads and the message carries three assertions.
        for (Object asmResponseData : responseDataList) {
            AuthenticateOut authenticateOut = (AuthenticateOut) asmResponseData;
            AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
            assertion.setAssertion(authenticateOut.getAssertion());
            assertion.setAssertionScheme(authenticateOut.getAssertionScheme());
            assertions.add(assertion);
        }

        AuthenticationResponse authenticationResponse = new AuthenticationResponse();
        authenticationResponse.setHeader(header);
        authenticationResponse.setFcParams(fcParams);
        authenticationResponse.setAssertions(assertions);

        // The response goes inside a one-element JSON array, and that array's text becomes the
        // uafProtocolMessage string of the outer message, so it is JSON nested as a string.
        List<AuthenticationResponse> authenticationResponseList = new ArrayList<AuthenticationResponse>();
        authenticationResponseList.add(authenticationResponse);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String uafProtocolMessage = gson.toJson(authenticationResponseList);

        UAFMessage uafMessage = new UAFMessage();
        uafMessage.setUafProtocolMessage(uafProtocolMessage);

        String message = gson.toJson(uafMessage);
        // Clearing comes after both toJson calls, so the message keeps the assertions while the
        // next authentication starts empty.
        assertions.clear();
        responseDataList.clear();
        return message;
    }
}
