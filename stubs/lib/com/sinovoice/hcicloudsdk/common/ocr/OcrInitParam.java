/* Stand-in (OCR engine vendor SDK can't be had): OCR capability init parameters. */
package com.sinovoice.hcicloudsdk.common.ocr;

import com.sinovoice.hcicloudsdk.common.ParamProcessor;

public class OcrInitParam extends ParamProcessor {
}
