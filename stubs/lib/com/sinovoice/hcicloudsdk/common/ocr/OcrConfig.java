/* Stand-in (OCR engine vendor SDK can't be had): session and recognition parameters. */
package com.sinovoice.hcicloudsdk.common.ocr;

import com.sinovoice.hcicloudsdk.common.ParamProcessor;

public class OcrConfig extends ParamProcessor {
}
