/* Stand-in (OCR engine vendor SDK can't be had): system init parameters. */
package com.sinovoice.hcicloudsdk.common;

public class InitParam extends ParamProcessor {
}
