package uaf.command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;

/** A parsed authenticator command response: its tag and its status code. */
public abstract class AuthCmdResponse {
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public abstract CommandTag getTag();
}
