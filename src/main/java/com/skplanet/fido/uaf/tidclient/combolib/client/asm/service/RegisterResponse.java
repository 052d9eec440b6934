/*
 * Collects Register replies from ASMs and turns them into the single UAF registration response
 * message sent back to the server. doHouseKeeping appends each RegisterOut to a static list that
 * every instance shares. responseMessage converts all of them into assertions, wraps them in one
 * RegistrationResponse with the request's header and fcParams, and serializes the result twice.
 * Because both lists are static, RegisterRequest's constructor and responseMessage empty them so
 * one registration's replies do not leak into the next.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticatorRegistrationAssertion;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.RegisterOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;

import context.RequestContext;
import exception.ASMException;
import util.IntentLogger;

import java.util.ArrayList;
import java.util.List;

public class RegisterResponse extends ASMReceiver {

    public static String TAG = IntentLogger.getTag(RegisterResponse.class);

    // Collected across responses until responseMessage() builds the reply and clears them, or a
    // new RegisterRequest clears them
    protected static List<AuthenticatorRegistrationAssertion> assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
    protected static List<Object> responses = new ArrayList<Object>();

    private RequestContext uafProtocol;

    public RegisterResponse(RequestContext uafProtocol, AuthenticatorInfo authenticatorInfo, RegistrationRequest registrationRequest, String fcParams) {
        this.uafProtocol = uafProtocol;
        this.fcParams = fcParams;
        // header and fcParams are fields inherited from the receiver base class; responseMessage
        // copies them into the reply.
        this.header = registrationRequest.getHeader();
    }

    @Override
    public void doHouseKeeping(Object responseData) {
        responses.add(responseData);
    }

    @Override
    public ASMResponse getASMResponse() {
        String respString = uafProtocol.getResponseString();
        // Parsed with a plain Gson; HTML escaping only matters when writing JSON, which happens in
        // responseMessage.
        ASMResponse<RegisterOut> asmResponse = new Gson().fromJson(respString, new TypeToken<ASMResponse<RegisterOut>>() {
        }.getType());
        return asmResponse;
    }

    @Override
    public Object getResponseData(ASMResponse asmResponse) {
        RegisterOut registerOut = (RegisterOut) asmResponse.getResponseData();
        return (RegisterOut) asmResponse.getResponseData();
    }

    @Override
    public void isValidResponse(ASMResponse asmResponse) {
        if (null == asmResponse.getResponseData() || !(asmResponse.getResponseData() instanceof RegisterOut)) {
            throw new ASMException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
        RegisterOut registerOut = (RegisterOut) asmResponse.getResponseData();
        // Rejects a RegisterOut whose assertion or assertion scheme is null or empty, since both
        // go into the reply.
        if (null == registerOut.getAssertion() || registerOut.getAssertion().isEmpty()
                || null == registerOut.getAssertionScheme() || registerOut.getAssertionScheme().isEmpty()) {
            throw new ASMException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
    }

    @Override
    public String responseMessage() {
        try {
            // For example, two stored RegisterOut replies become two assertions in one
            // RegistrationResponse, in the order they arrived.
            for (Object o : responses) {

                RegisterOut registerOut = (RegisterOut) o;
                AuthenticatorRegistrationAssertion regAssertion = new AuthenticatorRegistrationAssertion();
                regAssertion.setAssertion(registerOut.getAssertion());
                regAssertion.setAssertionScheme(registerOut.getAssertionScheme());

                assertions.add(regAssertion);
            }

            RegistrationResponse registResponse = new RegistrationResponse();
            registResponse.setHeader(header);
            registResponse.setFcParams(fcParams);
            registResponse.setAssertions(assertions);

            // The UAF protocol message is a JSON array, so even a single response is wrapped in a
            // list and serialized as [ {...} ].
            List<RegistrationResponse> registrationResponses = new ArrayList<RegistrationResponse>();
            registrationResponses.add(registResponse);

            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String registerResponseSet = gson.toJson(registrationResponses);

            UAFMessage uafMessage = new UAFMessage();
            uafMessage.setUafProtocolMessage(registerResponseSet);

            // The array text becomes the string value of uafProtocolMessage, so the final JSON
            // holds the response set as an escaped string inside an outer object.
            String responseMessage = gson.toJson(uafMessage);

            return responseMessage;
        } finally {
            // Resets the lists for the next registration, whether or not building the reply succeeded.
            assertions.clear();
            responses.clear();
        }
    }

}
