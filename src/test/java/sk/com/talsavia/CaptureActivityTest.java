/*
 * Drives the card-scan screen under Robolectric with a registered back camera and a live preview
 * surface, then feeds it generated NV21 preview frames. Setup builds the activity, takes the
 * texture view out of the card widget and reads its private camera field, so each test works on
 * the camera the screen itself opened. Sharp frames are seeded random bytes and blurred ones a
 * flat grey. The tests check that a sharp frame ends the scan through the licence error, that
 * blurred frames change nothing, that the buttons drive torch, focus and cancel, and how a
 * detected card sets the result.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;

import com.cylazo.recognizer.creditcard.widget.DioCreditCardTextureView;
import com.cylazo.recognizer.creditcard.widget.DioCreditCardView;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The card-scan screen as MainActivity starts it: engine start behind the licence check, buttons, blur check. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private ActivityController<CaptureActivity> controller;
    private CaptureActivity activity;
    private DioCreditCardTextureView preview;
    /**
     * The camera the preview opened once its surface arrived, read by reflection so shadowOf can
     * inject frames and read back parameters.
     */
    private Camera camera;

    @Before
    public void openScreenAndCamera() {
        // Runs AsyncTask work inline on the calling thread, so frame processing is done by the
        // time the looper is idled; close resets it so later tests get the default executor again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera id 0 faces back with a 90 degree sensor orientation; without registered camera
        // info the preview has no camera to open.
        ShadowCamera.addCameraInfo(0, info);

        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        activity = controller.get();
        DioCreditCardView cardView = activity.findViewById(R.id.dio_credit_card_view);
        // The texture view is the card view's first child; another child order would fail this
        // cast.
        preview = (DioCreditCardTextureView) cardView.getChildAt(0);
        // the surface a real screen would get from the display
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        // Calling the listener by hand with a 720 by 1280 surface is what opens the camera, so the
        // camera field is read only after this call.
        preview.onSurfaceTextureAvailable(surface, 720, 1280);
        camera = ReflectionHelpers.getField(preview, "camera");
    }

    @After
    public void close() {
        ShadowPausedAsyncTask.reset();
        // Removes the registered camera so the next test starts without one.
        ShadowCamera.clearCameraInfo();
    }

    private byte[] frame(boolean sharp) {
        Camera.Size size = preview.getPreviewSize();
        // NV21 is a full-size luma plane plus an interleaved chroma plane of half that size, 1.5
        // bytes per pixel; a 640 by 480 preview, for example, needs 640 * 480 * 3 / 2 = 460800
        // bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Seed 7 gives the same noisy, edge-rich frame on every run, while a constant fill of 120
        // has no edges at all and is the blurred case.
        if (sharp) new Random(7).nextBytes(nv21);
        else java.util.Arrays.fill(nv21, (byte) 120);
        return nv21;
    }

    private void previewFrame(boolean sharp) {
        shadowOf(camera).invokePreviewCallback(frame(sharp));
        // The frame's outcome is posted to the main thread, so the looper must be idled before a
        // toast or a finish can be seen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanEndsBehindTheLicenceCheckWithCanceledResult() {
        previewFrame(true);   // first usable frame starts the auto focus
        previewFrame(true);   // a sharp frame is recognised: the engine reports its start-up error

        // The engine's start-up error cancels the screen instead of returning a card, and its
        // error code is shown as a toast.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Error code: LICENSE_CHECK_FAILED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blurredPreviewFramesAreDropped() {
        previewFrame(true);
        // After focus has started, flat frames neither finish the screen nor raise a toast.
        previewFrame(false);
        previewFrame(false);

        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsCancelToggleTheTorchAndCapture() {
        Button flash = activity.findViewById(R.id.btn_capture_flash);
        flash.performClick();
        // The first click switches the camera to torch mode and the label to its other text; the
        // second returns the flash to off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals("플레쉬 오프", flash.getText().toString());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        activity.findViewById(R.id.btn_capture_shot).performClick();
        // The shot button only requests auto focus and leaves the screen open.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_capture_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /** What the recognition widget hands the screen once its engine reads a card (not reachable here behind the licence). */
    @Test
    public void aReadCardEndsWithItsNumberExpiryAndImageAndAWrongNumberKeepsScanning() {
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(50, 32, android.graphics.Bitmap.Config.ARGB_8888);
        com.cylazo.recognizer.creditcard.DioCreditCardInfo wrong = new com.cylazo.recognizer.creditcard.DioCreditCardInfo();
        wrong.setNumber("4111111111111112");
        // This number differs from the accepted one only in its last digit; it raises the
        // wrong-number toast and scanning goes on.
        activity.onCreditCardDetected(image, wrong);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.wrong_card_number), ShadowToast.getTextOfLatestToast());

        com.cylazo.recognizer.creditcard.DioCreditCardInfo card = new com.cylazo.recognizer.creditcard.DioCreditCardInfo();
        card.setNumber("4111111111111111");
        // Current year plus one with its first two digits dropped, so the expiry stays in the
        // future whenever the test runs.
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1).substring(2);
        card.setExpiryDate("03", year);
        activity.onCreditCardDetected(image, card);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        android.content.Intent result = shadowOf(activity).getResultIntent();
        assertEquals("4111111111111111", result.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_NUMBER));
        assertEquals("03", result.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_EXPIRY_MONTH));
        assertEquals(year, result.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_EXPIRY_YEAR));
        // An accepted card also carries ValidationCheck set to true.
        assertTrue(result.getBooleanExtra("ValidationCheck", false));
        byte[] jpeg = android.util.Base64.decode(result.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_IMAGE_BASE64), android.util.Base64.DEFAULT);
        // The first two bytes FF D8 are the JPEG start-of-image marker, so the card image comes
        // back JPEG-encoded in Base64.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
