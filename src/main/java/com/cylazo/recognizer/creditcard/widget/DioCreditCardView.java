/*
 * Stacks a camera texture view under a guide overlay and feeds camera preview frames, or pictures
 * taken on request, into the credit card recognizer singleton on a background AsyncTask. Preview
 * frames pass a sharpness check on the centre ninth of the luminance plane before being wrapped in
 * a RecognizeUnit. RecognizeTask turns the unit into a rotated bitmap, crops it to the on-screen
 * guide rectangle mapped into image coordinates, upscales narrow crops and runs the engine.
 * onPostExecute merges validated number and expiry fields into the shared recognizeResult and
 * calls the listener once the retry budget reaches zero. The recognizing flag keeps preview frames
 * from starting a task while one is running.
 */
package com.cylazo.recognizer.creditcard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cylazo.recognizer.creditcard.DioCreditCardInfo;
import com.cylazo.recognizer.creditcard.DioCreditCardRecognizer;
import com.cylazo.recognizer.creditcard.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Selvy for Credit card
 * 
 */
public final class DioCreditCardView extends RelativeLayout {

	/**
	 * Set in onPreExecute and cleared in onPostExecute; while true, onPreviewFrame starts no new
	 * task.
	 */
	private AtomicBoolean recognizing = new AtomicBoolean(false);
	/**
	 * Serializes the NV21-to-JPEG-to-Bitmap conversion across concurrently running RecognizeTask
	 * instances.
	 */
	private final Object lock = new Object();

	/**
	 * When true, preview frames only feed the blur check and start no recognition; only pictures
	 * requested through captureImage are recognized.
	 */
	private boolean captureMode = false;
	/**
	 * Blocks a second captureImage call until onPostExecute clears it.
	 */
	private boolean captureRequested = false;

	/**
	 * On these devices captureImage skips auto focus, and doInBackground skips the low-sharpness
	 * rejection that applies before a peak is recorded.
	 */
	private boolean lgeDevice = false;
	
	/**
	 * Recognition budget: preview frames start tasks only while it is above zero, each successful
	 * recognition decrements it, and the listener receives the merged result when it reaches zero.
	 */
	private AtomicInteger retryCount = new AtomicInteger(1);

	// On the first preview frame, auto focus is started instead of recognizing.
	private boolean firstFrame = true;
    /**
     * Highest blur score seen while focus is pending, with zero meaning none recorded; written
     * from the preview callback and the background task, hence volatile. Frames scoring below 80%
     * of it are rejected.
     */
    private volatile double peakBlur = 0;

	/**
	 * Holds the card info merged across frames; a later frame overwrites a field only when that
	 * field's validation flag is 1.
	 */
	private RecognizeResult recognizeResult;
	/**
	 * Stores a failed engine initialization code; each RecognizeTask then returns it as its error
	 * without touching the image.
	 */
	private int initError = ERROR_CODE.SUCCESS.ordinal();

	private RecognitionListener recognitionListener;
	private DioCreditCardTextureView textureView;
	private AbstractOverlayView overlayView;

	/**
	 * This callback is called whenever a new preview frame is available.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		// Runs the blur check while focus is pending, then, outside capture mode, either starts
		// auto focus on the first qualifying frame or hands the frame to a new RecognizeTask.
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (textureView == null) {
				return;
			}
			Camera.Size camSize = textureView.getPreviewSize();
			if (camSize == null) {
				return;
			}

			// Check blur value
			if (textureView.isFocusPending()) {
				// Takes the centre ninth of the frame from the first width*height bytes, the
				// luminance plane in NV21. For 1280x720, w=426 and h=240, and row i is copied from
				// offset (240+i)*1280+426.
				int w = camSize.width / 3;
				int h = camSize.height / 3;

				byte[] pixel = new byte[w * h];

				for (int i = 0; i < h; i++) {
					int srcOffset = (h + i) * camSize.width + w;
					System.arraycopy(data, srcOffset, pixel, i * w, w);
				}

				double blurVal = Utils.getBlurValue(pixel, w, h);

				// Keeps the sharpest score seen so doInBackground can reject frames that fall well
				// below it.
				if (peakBlur < blurVal) {
		            peakBlur = blurVal;
		        }

    			// While focus is pending, frames scoring 12 or less are dropped, except in capture
    			// mode, where they fall through to the capture-mode return anyway.
    			if ((blurVal <= 12) && !captureMode) {	// Too blur image
    				return;
    			}
			}

			// in capture mode, recognition runs on taken pictures only
			if (captureMode) {
				return;
			}

			// A zero retryCount stops recognition of preview frames entirely, as does a running
			// task.
			if (data != null && textureView != null && overlayView != null && !recognizing.get() && retryCount.get() > 0) {

				int previewFormat = textureView.getPreviewFormat();
				int previewDegree = textureView.getCameraOrientationDegree();
				int cameraViewWidth = textureView.getWidth();
				int cameraViewHeight = textureView.getHeight();
				int previewWidth = camSize.width;
				int previewHeight = camSize.height;
				RectF guideRect = overlayView.getGuideRect();

				// The first qualifying frame only starts auto focus and is not recognized; every
				// later qualifying frame is recognized.
				if (firstFrame) {
					textureView.startAutoFocus();
					firstFrame = false;

				} else {
					// new thread for recognizing
					RecognizeUnit unit = new RecognizeUnit(data, previewFormat, previewDegree, previewWidth, previewHeight, cameraViewWidth, cameraViewHeight, guideRect);
					new RecognizeTask().execute(unit);
				}
			}
		}
	};

	/**
	 * Called when auto focus completes; takes a picture when a capture was requested, or retries focusing on failure.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		// In capture mode a successful focus with a pending request takes the picture and a failed
		// one refocuses. Outside capture mode only a failure refocuses.
		public void onAutoFocus(boolean success, Camera camera) {
			if (captureMode) {
				if (captureRequested && success && textureView != null) {
					textureView.takePicture(pictureCallback);
				} else if (!success && textureView != null) { // retry auto focus
					textureView.startAutoFocus(autoFocusCallback);
				}
				return;
			}

			// retry auto focus
			if (!success && textureView != null) {
				textureView.startAutoFocus(autoFocusCallback);
				return;
			}
		}
	};

	/**
	 * Called with the taken picture in capture mode; starts recognizing it.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		// Decodes the JPEG picture and sends it through the same task as preview frames, but as a
		// bitmap sized by the picture rather than the preview; this path does not check the
		// recognizing flag.
		public void onPictureTaken(byte[] data, Camera camera) {
			if (textureView == null) {
				return;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			int cameraViewWidth = textureView.getWidth();
			int cameraViewHeight = textureView.getHeight();
			RectF guideRect = overlayView.getGuideRect();
			int previewDegree = textureView.getCameraOrientationDegree();

			RecognizeUnit unit = new RecognizeUnit(bitmap, ImageFormat.JPEG, previewDegree, bitmap.getWidth(), bitmap.getHeight(), cameraViewWidth, cameraViewHeight, guideRect);
			new RecognizeTask().execute(unit);
		}
	};

	/**
	 * Initialize recognizer and add view into layout
	 * 
	 * @param context
	 */
	private void initViews(Context context) {
		String version = "Selvy OCR For CreditCard " + DioCreditCardRecognizer.getInstance().getVersion();

		recognizeResult = new RecognizeResult();
		// The merged info object is created once per view and filled in by onPostExecute across
		// recognitions.
		recognizeResult.mDioCreditCardInfo = new DioCreditCardInfo();
		textureView = new DioCreditCardTextureView(context);
		textureView.setPreviewCallback(previewCallback);
		this.addView(textureView);

		overlayView = new DioCreditCardOverlayView(context);
		this.addView(overlayView);

		this.setBackgroundColor(Color.BLACK);

		// The engine reports errors as ints that index ERROR_CODE.values(), so the enum's order
		// must match the engine's codes.
		int err = DioCreditCardRecognizer.getInstance().initialize(context);
		if (err != ERROR_CODE.SUCCESS.ordinal()) {
			if (recognitionListener != null) {
				recognitionListener.onError(ERROR_CODE.values()[err]);
			} else {
				initError = err;
			}
		}
		
        if(Build.MANUFACTURER.equals("LGE")) {
        	lgeDevice = true;
        }			
	}

	/**
	 * Works only in capture mode and while no request is pending; the picture is taken from
	 * onAutoFocus after a successful focus, or directly on LGE devices.
	 */
	public void captureImage() {
		if (captureRequested || !captureMode) {
			return;
		}
		captureRequested = true;
		if (textureView != null) {
			if (lgeDevice) {
				textureView.takePicture(pictureCallback);	// LGE devices take the picture without auto focus
			} else {
				textureView.startAutoFocus(autoFocusCallback);
			}
		}
	}

	// ////////////////////////////////////////////////////
	// Override methods for View life cycle
	// ////////////////////////////////////////////////////

	@Override
	protected void onDetachedFromWindow() {
		// Removing the preview callback before finalizing the engine keeps new frames from
		// starting tasks afterwards; the nulled views make the callbacks return early.
		super.onDetachedFromWindow();
		if (textureView != null) {
			textureView.setPreviewCallback(null);
		}
		DioCreditCardRecognizer.getInstance().finalizeEngine();
		this.removeView(textureView);
		this.removeView(overlayView);
		textureView = null;
		overlayView = null;
		this.setDrawingCacheEnabled(false);
	}

	// ////////////////////////////////////////////////////
	// Layout or draw methods
	// ////////////////////////////////////////////////////
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Both children fill the whole layout, in this view's own coordinates, so guide rectangle
		// and camera view share one coordinate space.
		if (changed) {
			if (textureView != null) {
				textureView.layout(0, 0, right - left, bottom - top);
			}
			if (overlayView != null) {
				overlayView.layout(0, 0, right - left, bottom - top);
			}
		}
	}

	// ////////////////////////////////////////////////////
	// APIs
	// ////////////////////////////////////////////////////

	/**
	 * Provide callback for results as well as errors.
	 * 
	 */
	public void setRecognitionListener(RecognitionListener cb) {
		recognitionListener = cb;
	}

	/**
	 * Replaces the overlay only when one is present; after detaching, overlayView is null and the
	 * call does nothing.
	 */
	public void setOverlayView(AbstractOverlayView view) {
		if (overlayView != null) {
			this.removeView(overlayView);
			overlayView = view;
			this.addView(overlayView);
		}
	}
	
	public void setOverlayDrawCallback(AbstractOverlayView.OverlayDrawCallback cb) {
		if (overlayView != null) {
			overlayView.setDrawCallback(cb);
		}
	}
	
	/**
	 * Call this method when you want to start camera preview.
	 * 
	 * @return true if the camera start succeeded, otherwise Selvy failed to start it.
	 */
	public boolean startCapture() {
		// Returns false without starting the preview when the camera fails to open or the view has
		// been detached.
		if (textureView == null || !textureView.cameraOpen()) {
			return false;
		}
		textureView.cameraStart();
		return true;
	}

	/**
	 * Call this method when you want to stop camera preview or stay in other activities.
	 * 
	 * This method should be called for ensuring to release the camera resource.
	 */
	public void stopCapture() {
		// Stops the preview before releasing the camera.
		if (textureView != null) {
			textureView.cameraStop();
			textureView.cameraRelease();
		}
	}

	/**
	 * Turn on/off flash.
	 */
	public void setFlash(boolean bOnOff) {
		if (textureView != null) {
			textureView.setFlash(bOnOff);
		}
	}

	/**
	 * Zero or negative counts are ignored, so the budget can only be set to a positive number of
	 * successful recognitions.
	 */
	public void setRetryCount(int count) {
		if (count > 0) {
			retryCount.set(count);
		}
	}
	
	public void setCaptureMode(boolean captureMode) {
		this.captureMode = captureMode;
	}


	// ////////////////////////////////////////////////////
	// Public types
	// ////////////////////////////////////////////////////

	/**
	 * Error codes
	 * 
	 */
	public enum ERROR_CODE {
		/**
		 * operation succeeded
		 */
		SUCCESS,
		/**
		 * operation failed
		 */
		FAIL,
		/**
		 * Any files not found
		 */
		FILE_NOT_FOUND,
		/**
		 * Check license failed.
		 */
		LICENSE_CHECK_FAILED,
		/**
		 * Ordinals double as the engine's integer error codes, so new constants must be added
		 * without reordering.
		 */
		NOT_INITIALIZED,
		INVALID_IMAGE
	}

	/**
	 * Listener for communicating with activity
	 * 
	 */
	public static interface RecognitionListener {
		/**
		 * Called when starting recognition
		 */
		public void onStartRecognition();

		/**
		 * Get credit card image and result information
		 * 
		 * @param cropImage
		 *            cropped card image
		 * @param creditCardInfo
		 *            recognized card information
		 */
		public void onCreditCardDetected(Bitmap cropImage, DioCreditCardInfo creditCardInfo);

		/**
		 * Get error which occurred in Selvy module
		 * 
		 * @param errorCode
		 */
		public void onError(ERROR_CODE errorCode);
	}

	// ////////////////////////////////////////////////////
	// Internal types
	// ////////////////////////////////////////////////////

	public class RecognizeResult {
		/**
		 * Result of one task; only SUCCESS results carry the cropped bitmap, the card info and the
		 * elapsed milliseconds.
		 */
		public ERROR_CODE mErrorCode;
		public Bitmap mRecognizedBitmap;
		public DioCreditCardInfo mDioCreditCardInfo;
		public long mRecognizeTime;
	}

	/**
	 * Carries either raw preview bytes in mData or a decoded picture in mBitmap, plus the sizes
	 * and rotation needed to map the guide rectangle onto the image.
	 */
	public class RecognizeUnit {
		public byte[] mData;
		public Bitmap mBitmap;
		public int mPreviewFormat, mPreviewDegree;
		public int mPreviewWidth, mPreviewHeight;
		public int mCameraViewWidth, mCameraViewHeight;
		public RectF mGuideRect;

		public RecognizeUnit(byte[] data, int previewFormat, int previewDegree, int previewWidth, int previewHeight, int cameraViewWidth, int cameraViewHeight, RectF guideRect) {
			// Invalid input leaves the data null and an empty guide rectangle, which
			// doInBackground rejects as INVALID_IMAGE.
			if (data == null || guideRect.isEmpty()) {
				mData = null;
				mPreviewFormat = 0;
				mGuideRect = new RectF(0, 0, 0, 0);
				return;
			}
			mData = data;
			mPreviewFormat = previewFormat;
			mPreviewDegree = previewDegree;
			mPreviewWidth = previewWidth;
			mPreviewHeight = previewHeight;
			mCameraViewWidth = cameraViewWidth;
			mCameraViewHeight = cameraViewHeight;
			mGuideRect = guideRect;
		}

		/**
		 * Called only after a successful recognition, dropping references to the frame bytes and
		 * guide rectangle.
		 */
		public void release() {
			mData = null;
			mGuideRect = null;
		}

		public RecognizeUnit(Bitmap bitmap, int previewFormat, int previewDegree, int previewWidth, int previewHeight, int cameraViewWidth, int cameraViewHeight, RectF guideRect) {
			if (bitmap == null || bitmap.isRecycled() || guideRect.isEmpty()) {
				mData = null;
				mPreviewFormat = 0;
				mGuideRect = new RectF(0, 0, 0, 0);
				return;
			}
			mBitmap = bitmap;
			mPreviewFormat = previewFormat;
			mPreviewDegree = previewDegree;
			mPreviewWidth = previewWidth;
			mPreviewHeight = previewHeight;
			mCameraViewWidth = cameraViewWidth;
			mCameraViewHeight = cameraViewHeight;
			mGuideRect = guideRect;
		}
	}

	private class RecognizeTask extends AsyncTask<RecognizeUnit, RecognizeResult, RecognizeResult> {

		/**
		 * Runs on the UI thread before the background work; the start notification is sent only in
		 * capture mode.
		 */
		protected void onPreExecute() {
			recognizing.set(true);
			if (recognitionListener != null && captureMode) {
				recognitionListener.onStartRecognition();
			}
		}

		protected RecognizeResult doInBackground(RecognizeUnit... args) {
			long startTime = System.currentTimeMillis();
			RecognizeResult result = new RecognizeResult();

			if (initError != ERROR_CODE.SUCCESS.ordinal()) {
				result.mErrorCode = ERROR_CODE.values()[initError];
				return result;
			}

			RecognizeUnit iu = args[0];
            double blurValue = 0;

            if (iu != null && iu.mData != null) {
                // Same centre-ninth sharpness measure as in onPreviewFrame, applied again to the
                // exact frame being recognized.
                int w = iu.mPreviewWidth / 3;
                int h = iu.mPreviewHeight / 3;

                byte[] pixel = new byte[w * h];

                for (int i = 0; i < h; i++) {
                    int srcOffset = (h + i) * iu.mPreviewWidth + w;
                    System.arraycopy(iu.mData, srcOffset, pixel, i * w, w);
                }

                blurValue = Utils.getBlurValue(pixel, w, h);
            } else if (iu != null && iu.mBitmap != null && !iu.mBitmap.isRecycled()) {
                // A picture reuses the peak as its own score, so the 80% test always passes for
                // it; with no peak recorded its score is 0 and, on non-LGE devices, it fails the
                // 3.2 test.
                blurValue = peakBlur;
            }

            // Rejects low sharpness: with no peak, a score under 3.2 on non-LGE devices; with a
            // peak of 40, a score of 30 fails because 32 > 30, while 35 passes. Rejection clears
            // the peak and restarts auto focus through the UI handler.
            if ((!lgeDevice && peakBlur == 0 && blurValue < 3.2f) || iu.mGuideRect.isEmpty() || (peakBlur != 0 && (peakBlur * 0.8) > blurValue)) {
                result.mErrorCode = ERROR_CODE.INVALID_IMAGE;
                peakBlur = 0;
    		    uiHandler.sendMessage(uiHandler.obtainMessage(10001, textureView));
                return result;
            }

			Bitmap origBitmap = null;

			if (iu.mData != null) {
				// Compresses the NV21 frame to a quality-100 JPEG and decodes it to get a Bitmap,
				// then rotates it by the camera orientation so it matches the screen.
				synchronized (lock) {
					YuvImage img = new YuvImage(iu.mData, ImageFormat.NV21, iu.mPreviewWidth, iu.mPreviewHeight, null);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					img.compressToJpeg(new Rect(0, 0, iu.mPreviewWidth, iu.mPreviewHeight), 100, stream);
					byte[] byteArray = stream.toByteArray();
					Bitmap temp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					origBitmap = Utils.rotateImage(temp, iu.mPreviewDegree);
				}
			} else if (iu.mBitmap != null && !iu.mBitmap.isRecycled()) {
				origBitmap = Utils.rotateImage(iu.mBitmap, iu.mPreviewDegree);
			}

			if(origBitmap == null) {
                result.mErrorCode = ERROR_CODE.INVALID_IMAGE;
				return result;
            }

			// Assumes the image is scaled to the view width and centred vertically, with y its top
			// offset. View 1080x1920 and image 720x1080 give scale 1.5 and y=150, so a guide top
			// of 450 maps to (450-150)/1.5 = 200.
			float scale = (float) iu.mCameraViewWidth / origBitmap.getWidth();
			float y = (iu.mCameraViewHeight - origBitmap.getHeight() * scale) / 2.0f; // y position of image on view
			RectF orgGuideRect = new RectF(iu.mGuideRect.left / scale, (iu.mGuideRect.top - y) / scale, iu.mGuideRect.right / scale,
					(iu.mGuideRect.bottom - y) / scale);
			Bitmap cropBitmap = Utils.cropImage(origBitmap, orgGuideRect);

			origBitmap.recycle();
			if(cropBitmap == null) {
                result.mErrorCode = ERROR_CODE.INVALID_IMAGE;
				return result;
			}

			// Crops narrower than 872 px are upscaled to 872 wide keeping aspect ratio: 600x378
			// becomes 872x549. If scaling returns null, the original crop is kept.
			if (cropBitmap.getWidth() < 872) {
				float nScale = 872.0f / cropBitmap.getWidth();
				int nHeight = (int)(cropBitmap.getHeight() * nScale);
				Bitmap rescaleBitmap = Bitmap.createScaledBitmap(cropBitmap, 872, nHeight, true);
				if (rescaleBitmap != null) {
					cropBitmap.recycle();
					cropBitmap = rescaleBitmap;
				}
			}

            int errorCode = DioCreditCardRecognizer.getInstance().recognize(cropBitmap);
			result.mErrorCode = ERROR_CODE.values()[errorCode];
			if (errorCode != ERROR_CODE.SUCCESS.ordinal()) {
                cropBitmap.recycle();

                // Outside capture mode a failed recognition clears the peak and restarts auto
                // focus so later frames can be retried.
                if (!captureMode) {
                    peakBlur = 0;
                    uiHandler.sendMessage(uiHandler.obtainMessage(10001, textureView));
                }
				return result;
			}

			if (result.mRecognizedBitmap != null && !result.mRecognizedBitmap.isRecycled()) {
				result.mRecognizedBitmap.recycle();
				result.mRecognizedBitmap = null;
			}
			result.mRecognizedBitmap = cropBitmap;

			// Records elapsed time from task start, including conversion and cropping, into both
			// the result and the card info.
			result.mDioCreditCardInfo = DioCreditCardRecognizer.getInstance().getResult();
			result.mRecognizeTime = System.currentTimeMillis() - startTime;
			result.mDioCreditCardInfo.mRecognizeTime = result.mRecognizeTime;
            iu.release();
			return result;
		}

		/**
		 * Runs on the UI thread. With retryCount 3, a frame with only the number valid leaves 2; a
		 * next frame with the expiry valid completes both fields, sets 0 and delivers. Running out
		 * without a valid number resets the budget to 1 so scanning goes on.
		 */
		protected void onPostExecute(RecognizeResult result) {
			if (recognitionListener != null && result != null) {
				if (result.mErrorCode == ERROR_CODE.SUCCESS && result.mDioCreditCardInfo !=null) {
					retryCount.getAndDecrement();
					if(result.mDioCreditCardInfo.getNumberValidationInfo() ==1) {
						recognizeResult.mDioCreditCardInfo.setNumber(result.mDioCreditCardInfo.getNumber());
					}
					if(result.mDioCreditCardInfo.getExpiryValidataionInfo() ==1) {
						recognizeResult.mDioCreditCardInfo.setExpiryDate(result.mDioCreditCardInfo.getExpiryMonth(), result.mDioCreditCardInfo.getExpiryYear());						
					}
					if(recognizeResult.mDioCreditCardInfo.getNumberValidationInfo() ==1 && recognizeResult.mDioCreditCardInfo.getExpiryValidataionInfo() ==1) {
						retryCount.set(0);
					}else if(retryCount.get()<=0 && recognizeResult.mDioCreditCardInfo.getNumberValidationInfo() !=1) {
						// retries used up without a valid number: allow one more
						retryCount.set(1);
					}
					if(retryCount.get() ==0) {
						recognitionListener.onCreditCardDetected(result.mRecognizedBitmap, recognizeResult.mDioCreditCardInfo);
						// The bitmap is recycled right after the listener returns, so a listener
						// that keeps the image must copy it during the call.
						if (!result.mRecognizedBitmap.isRecycled()) {
	                        result.mRecognizedBitmap.recycle();
	                    }						
					}
				} else {
	                // These errors stop all further preview recognition by zeroing the budget;
	                // other errors, such as INVALID_IMAGE, leave it unchanged.
	                if ((result.mErrorCode == ERROR_CODE.LICENSE_CHECK_FAILED)
	                    || (result.mErrorCode == ERROR_CODE.NOT_INITIALIZED) 
	                    || (result.mErrorCode == ERROR_CODE.FILE_NOT_FOUND)) {
	                    retryCount.set(0);
	                }
	                recognitionListener.onError(result.mErrorCode);
				}
			}
			// In capture mode this re-allows captureImage and restarts the preview, which stops
			// after a picture is taken.
			recognizing.set(false);
			if (captureMode) {
				captureRequested = false;
			    if (textureView != null) {
			        textureView.startPreview();
			    }
			}
		}
	}

	// ////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////
	public DioCreditCardView(Context context) {
		// Each constructor builds the children and initializes the engine, before any listener can
		// be set.
		super(context);
		initViews(context);
	}

	public DioCreditCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public DioCreditCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}


    // Restarts auto focus on the texture view passed as the message object
    static Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Message 10001 carries the texture view as its object, so this static handler holds
            // no reference to the layout; doInBackground posts it so auto focus is started through
            // the handler rather than on the background thread.
            switch (msg.what) {
                case 10001: {
                    DioCreditCardTextureView textureView = (DioCreditCardTextureView)msg.obj;
                    if (textureView != null) {
                        textureView.startAutoFocus();
                    }
                }
            }
        }
    };

}
