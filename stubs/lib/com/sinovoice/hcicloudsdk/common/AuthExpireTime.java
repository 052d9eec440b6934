/* Stand-in (OCR engine vendor SDK can't be had): expiry of the engine's authorisation, in seconds. */
package com.sinovoice.hcicloudsdk.common;

public class AuthExpireTime {
    long expireTime;

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long seconds) {
        expireTime = seconds;
    }
}
