/* Stand-in (OCR engine vendor SDK can't be had): one OCR session, its cap key and current image. */
package com.sinovoice.hcicloudsdk.common;

public class Session {
    public String capKey;
    public boolean started;
    public Object image;
}
