/*
 * Stand-in (OCR engine vendor SDK can't be had): holds the JSON text of one recognition. The
 * stand-in engine recognises nothing, so it stays null.
 */
package com.sinovoice.hcicloudsdk.common.ocr;

public class OcrRecogResult {
    String resultText;

    public String getResultText() {
        return resultText;
    }
}
