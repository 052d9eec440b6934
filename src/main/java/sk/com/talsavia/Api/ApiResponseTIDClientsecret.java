package sk.com.talsavia.Api;

/** Sign-in SDK client parameters for this device. */
public class ApiResponseTIDClientsecret {
    public String clientId;
    public String clientSecret;
    public String returnUri;
    public String state;
    public String nonce;
    public String chnl_q;
    public String loginId;
}
