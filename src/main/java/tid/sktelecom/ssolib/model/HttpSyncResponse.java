package tid.sktelecom.ssolib.model;

/** Outcome of a blocking HTTP call: a result code ("OK" or a failure) and the reply body. */
public class HttpSyncResponse {
    private String resultCode;
    private String result;

    public String getResultCode() { return resultCode; }
    public void setResultCode(String resultCode) { this.resultCode = resultCode; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
}
