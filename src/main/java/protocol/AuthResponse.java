package protocol;

import uaf.command.ResponseData;

/** ASM Register response data (RegisterOut): base64url TLV assertion and its scheme. */
public class AuthResponse extends ResponseData {
    private String assertion;
    private String assertionScheme;

    public AuthResponse(String assertion, String assertionScheme) {
        this.assertion = assertion;
        this.assertionScheme = assertionScheme;
    }

    public String getAssertion() { return assertion; }
}
