/*
 * Runs a camera screen that scans a credit card and returns what it read to the caller.
 * setupCardView wires the recognition view to this activity as its listener and installs the
 * overlay. Results arrive in onCreditCardDetected, which rejects numbers that fail validation or
 * are too short. Otherwise it packs the image, number, expiry and a validity flag into the result
 * intent. Fatal errors finish with RESULT_CANCELED, while the cancel button finishes without
 * setting any result.
 */
package sk.com.talsavia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cylazo.recognizer.creditcard.DioCreditCardInfo;
import com.cylazo.recognizer.creditcard.util.Utils;
import com.cylazo.recognizer.creditcard.widget.DioCreditCardView;

public class CaptureActivity extends Activity implements DioCreditCardView.RecognitionListener {

    public static final String DATA_RECOGNIZED_CARD_IMAGE_BASE64 = "DATA_RECOGNIZED_CARD_IMAGE_BASE64";
    public static final String DATA_RECOGNIZED_CARD_NUMBER = "DATA_RECOGNIZED_CARD_NUMBER";
    public static final String DATA_RECOGNIZED_CARD_EXPIRY_MONTH = "DATA_RECOGNIZED_CARD_EXPIRY_MONTH";
    public static final String DATA_RECOGNIZED_CARD_EXPIRY_YEAR="DATA_RECOGNIZED_CARD_EXPIRY_YEAR";
    public static final String RESULT_KIND = "kind";

    public static final int RESULT_CARD = 0;
    public static final int RESULT_INPUT = 1;
    public static final int RESULT_CANCEL = 2;

    private DioCreditCardView cardView;
    private ProgressDialog progressDialog;
    /**
     * Toggled by onFlashBtnClick, which also relabels the pressed button to show the action the
     * next press will take.
     */
    public boolean flashOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        this.setupCardView();
    }

    public void onCancelBtnClick(View v) {
        finish();
    }

    public void onFlashBtnClick(View v) {
        flashOn = !flashOn;
        cardView.setFlash(flashOn);
        if (flashOn) {
            ((Button)v).setText("플레쉬 오프");
        } else {
            ((Button)v).setText("플레쉬 온");
        }
    }

    public void onCaptureBtnClick(View v) {
        // captureImage() takes a picture only in capture mode, which setupCardView() leaves off.
        cardView.setCaptureMode(true);
        cardView.captureImage();
    }

    private void setupCardView() {
        cardView = (DioCreditCardView) findViewById(R.id.dio_credit_card_view);
        cardView.setRecognitionListener(this);

        cardView.setCaptureMode(false);
        cardView.setRetryCount(2);

        //오버레이 뷰 설정
        CameraOverlayView cameraOverlayView = new CameraOverlayView(this);
        cardView.setOverlayView(cameraOverlayView);
    }

    @Override
    protected void onDestroy() {
        if (cardView != null) {
            cardView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStartRecognition() {
    }

    @Override
    public void onCreditCardDetected(Bitmap cardImage, DioCreditCardInfo creditCardInfo) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // 번호 검증에 실패했거나 15자리 미만이면 잘못된 카드 번호로 처리 (ex) AmericanExpress 15, 기타 16)
        if(creditCardInfo.getNumberValidationInfo() != 1 || creditCardInfo.getNumberCount() < 15) {
            // Returns without setting a result or finishing, so the scanning screen stays open
            // after the toast.
            Toast.makeText(this, R.string.wrong_card_number, Toast.LENGTH_LONG).show();
            return;
        }
        else {

            Intent intent = new Intent();
            int check;
            // Because the branch above already requires number validation 1, this is always 1
            // here, and check ends up mirroring the expiry result: expiry info 0 gives 1 * 0 = 0,
            // so ValidationCheck is false.
            check = creditCardInfo.getNumberValidationInfo() != 1 ? 0 : 1;
            check *= creditCardInfo.getExpiryValidataionInfo() != 1 ? 0 : 1;


            intent.putExtra(DATA_RECOGNIZED_CARD_IMAGE_BASE64, Utils.getBase64EncodedString(cardImage));
            // The number is cut to the digit count the recognizer reported, so a 15-digit card
            // yields exactly 15 characters.
            intent.putExtra(DATA_RECOGNIZED_CARD_NUMBER, formatCardNumber(creditCardInfo.getNumberCount(), creditCardInfo.getNumber()));
            intent.putExtra(DATA_RECOGNIZED_CARD_EXPIRY_MONTH, creditCardInfo.getExpiryMonth());
            intent.putExtra(DATA_RECOGNIZED_CARD_EXPIRY_YEAR, creditCardInfo.getExpiryYear());
            intent.putExtra("ValidationCheck", check == 1 ? true : false);


            // The caller reads the extras by the key constants above; "ValidationCheck" is the
            // only key written as a bare literal.
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }

    // 15자리 또는 16자리 카드 번호는 앞에서부터 해당 자릿수만큼만 반환
    private String formatCardNumber(int digits, String number) {
        // Requires number to hold at least digits characters, otherwise charAt throws. For
        // example, digits 15 with a 17-character string returns its first 15 characters.
        if (digits==15){
            return "" + number.charAt(0) + number.charAt(1) + number.charAt(2) + number.charAt(3)
                    + number.charAt(4) + number.charAt(5) + number.charAt(6) + number.charAt(7)
                    + number.charAt(8) + number.charAt(9) + number.charAt(10) + number.charAt(11)
                    + number.charAt(12) + number.charAt(13) + number.charAt(14);
        } else if (digits == 16) {
            return "" + number.charAt(0) + number.charAt(1) + number.charAt(2) + number.charAt(3)
                    + number.charAt(4) + number.charAt(5) + number.charAt(6) + number.charAt(7)
                    + number.charAt(8) + number.charAt(9) + number.charAt(10) + number.charAt(11)
                    + number.charAt(12) + number.charAt(13) + number.charAt(14) + number.charAt(15);
        }
        // Any count other than 15 or 16 leaves the string unchanged.
        return number;
    }

    @Override
    public void onError(DioCreditCardView.ERROR_CODE code) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Only these three codes close the screen; every other error code is ignored and scanning
        // stays on screen.
        if (code == DioCreditCardView.ERROR_CODE.LICENSE_CHECK_FAILED || code == DioCreditCardView.ERROR_CODE.NOT_INITIALIZED
                || code == DioCreditCardView.ERROR_CODE.FILE_NOT_FOUND) {
            Toast.makeText(this, "Error code: " + code, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

}
