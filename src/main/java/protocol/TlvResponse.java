package protocol;

import uaf.command.ResponseData;

/** ASM Authenticate response data (AuthenticateOut): base64url TLV assertion and its scheme. */
public class TlvResponse extends ResponseData {
    private String assertion;
    private String assertionScheme;

    public TlvResponse(String assertion, String assertionScheme) {
        this.assertion = assertion;
        this.assertionScheme = assertionScheme;
    }

    public String getAssertion() { return assertion; }
}
