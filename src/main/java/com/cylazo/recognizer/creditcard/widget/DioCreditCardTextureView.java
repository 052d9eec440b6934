/*
 * Shows the back camera's preview on a TextureView through the legacy Camera API. The surface
 * callbacks drive it. When the texture appears, the camera is opened, sized, oriented and started
 * with the stored preview callback, and the view transform is fitted to the preview; when the
 * texture is destroyed, the preview stops and the camera is released. An orientation listener
 * keeps the display orientation matched to the window. cameraLock serializes release, flash,
 * capture and focus work, and two timestamps track whether an autofocus pass is still running.
 */
package com.cylazo.recognizer.creditcard.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.util.List;

public final class DioCreditCardTextureView extends TextureView implements TextureView.SurfaceTextureListener,
        Camera.AutoFocusCallback
{
    /**
     * Handed to the camera only inside cameraStart. Setting it while a preview is running takes
     * effect at the next start.
     */
    private Camera.PreviewCallback previewCallback;

    /**
     * True between a successful cameraStart and cameraStop. It stops cameraStart from
     * reconfiguring a running preview.
     */
    private boolean previewing = false;

    /**
     * The last degrees passed to setDisplayOrientation. -1 means none yet, which forces the next
     * orientation check to apply its value.
     */
    private int cameraOrientation = -1;

    private final Object cameraLock = new Object();

    private Camera camera;
    /**
     * A focus pass is pending while lastFocusStart is later than lastFocusEnd. Starting end above
     * start makes the initial state idle.
     */
    private long lastFocusStart = 0;
    private long lastFocusEnd = 1;
    /**
     * One-shot receiver for the next autofocus result; it is cleared after being called.
     */
    Camera.AutoFocusCallback pendingFocusCallback = null;
    private OrientationEventListener orientationListener;

    public DioCreditCardTextureView( Context context ) {
        super( context );
        registerSurfaceListener();
    }

    public DioCreditCardTextureView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        registerSurfaceListener();
    }

    public DioCreditCardTextureView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        registerSurfaceListener();
    }

    /**
     * Combines the window rotation with camera 0's sensor angle. For a back camera the rotation is
     * subtracted: sensor 90 gives 90 at window rotation 0, 0 at 90, and (90 - 270 + 360) % 360 =
     * 180 at 270. A front camera adds instead. Before Gingerbread, a back camera at 90 is assumed.
     */
    @SuppressLint("ObsoleteSdkInt")
    private int computeDisplayOrientation( WindowManager windowManager ){
        int degrees = 0;
        final int rotation = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) ?
                windowManager.getDefaultDisplay().getRotation() :
                windowManager.getDefaultDisplay().getOrientation();

        switch( rotation ){
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.getCameraInfo(0, info);
        } else {
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;

        }

        if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = ( info.orientation + degrees ) % 360;
        } else {
            result = ( info.orientation - degrees + 360 ) % 360;
        }

        return result;
    }

    /**
     * Among sizes whose ratio is within 0.1 of w/h, picks the height nearest h. If none qualify,
     * it picks the nearest height of any ratio. For example, for 1280x720, 1920x1080 qualifies
     * with distance 360, while 4000x3000 is skipped. Ties keep the earlier entry, and a null or
     * empty list gives null.
     */
    private Camera.Size getOptimalPictureSize( List<Camera.Size> sizes, int w, int h )
    {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double)w / h;
        if( sizes == null )
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        for( Camera.Size size : sizes )
        {
            double ratio = (double)size.width / size.height;
            if( Math.abs( ratio - targetRatio ) > ASPECT_TOLERANCE )
                continue;

            if( Math.abs( size.height - targetHeight ) < minDiff ){
                optimalSize = size;
                minDiff = Math.abs( size.height - targetHeight );
            }
        }

        if( optimalSize == null ){
            minDiff = Double.MAX_VALUE;
            for( Camera.Size size : sizes ){
                if( Math.abs( size.height - targetHeight ) < minDiff ){
                    optimalSize = size;
                    minDiff = Math.abs( size.height - targetHeight );
                }
            }
        }

        return optimalSize;
    }

    private void registerSurfaceListener( ){
        this.setSurfaceTextureListener( this );
    }

    /**
     * Binds the camera to this view's SurfaceTexture, so it must run after the texture exists;
     * without one, the camera is released and false is returned. Continuous-picture focus is set
     * only when the device lists it. The preview is not started here.
     */
    public boolean cameraOpen()
    {
        previewing = false;

        try {
            camera = Camera.open();
        } catch ( Exception e ) {
            return false;
        }

        if( camera != null )
        {
            try
            {
                SurfaceTexture surfaceTexture = getSurfaceTexture();
                if( surfaceTexture == null )
                {
                    cameraRelease();
                    return false;
                }
                camera.setPreviewTexture(surfaceTexture);

                List<String> focusModes = getSupportedFocusModes();

                if( focusModes != null && focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
                {
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                    camera.setParameters( params );
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                cameraRelease();
                return false;
            }
        }

        return true;
    }

    public void cameraRelease()
    {
        synchronized ( cameraLock )
        {
            if( camera != null )
            {
                camera.release();
                camera = null;
            }
            // Stamping the end time clears any pending focus, so a reopened camera can focus
            // again. Resetting the orientation to -1 makes the next camera receive its display
            // orientation.
            lastFocusEnd = System.currentTimeMillis();

            cameraOrientation = -1;
        }
    }

    /**
     * Before layout, the view size is 0 by 0.
     */
    public void cameraStart()
    {
        int width = getWidth();
        int height = getHeight();

        cameraStart( width, height );
    }

    public void cameraStop()
    {
        if( camera != null && previewing )
        {
            // The callback is detached first, so no frames are delivered while or after stopping.
            camera.setPreviewCallback( null );
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * For example, a start of 1000 and an end of 900 means pending. onAutoFocus, or a failed
     * trigger, moves the end past the start.
     */
    boolean isFocusPending(){ return (lastFocusEnd < lastFocusStart); }

    /**
     * Scales the view vertically about its centre so the preview keeps its aspect ratio with its
     * width matching the view. At offset 0 or 180 the preview dimensions are swapped. For example,
     * a 1280x720 preview in a 1080x1800 view becomes 720x1280, with ratioW 1.5, ratioH 0.711 and
     * scale 1.067, so the shown height is 1920 and the extra is cropped.
     */
    public void fitPreviewArea( int width, int height )
    {
        if( camera == null )
            return;

        Camera.Parameters cameraParameters = camera.getParameters();
        Camera.Size previewSize = cameraParameters.getPreviewSize();
        int offset = getRotationalOffset();

        boolean swapDimensions =  ( offset == 0 || offset == 180 ) ? true : false;

        int cameraPreviewWidth = previewSize.width;
        int cameraPreviewHeight = previewSize.height;

        if( swapDimensions )
        {
            int tempWidth = cameraPreviewWidth;
            cameraPreviewWidth = cameraPreviewHeight;
            cameraPreviewHeight = tempWidth;
        }

        float ratioW = (float)width / cameraPreviewWidth;
        float ratioH = (float)cameraPreviewHeight / height;

        float scaleTransform = ratioW * ratioH;

        int px = width / 2;
        int py = height / 2;

        Matrix transform =  new Matrix();
        transform.setScale( 1, scaleTransform, px, py );
        setTransform( transform );
    }

    public int getCameraOrientationDegree()
    {
        return cameraOrientation;
    }

    /**
     * Clamps w to 480..720, then picks the size whose height (at 90 or 270 degrees) or width
     * (otherwise) is nearest that target. For example, w 1080 at 90 degrees targets 720, so
     * 1280x720 wins with distance 0. A null or empty list gives null.
     */
    public Camera.Size getOptimalSize( List<Camera.Size> sizes, int w, int h, int degree )
    {
        if( sizes == null )
            return null;


        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        boolean isVertical = ( degree == 90 || degree == 270 );
        int targetSize = Math.min( Math.max( w, 480 ), 720 );

        for( Camera.Size size : sizes )
        {
            if( Math.abs( (isVertical? size.height : size.width) - targetSize ) < minDiff ){
                optimalSize = size;
                minDiff = Math.abs( (isVertical? size.height : size.width) - targetSize );
            }
        }

        return optimalSize;
    }

    public int getPreviewFormat()
    {
        // Returns 0 when no camera is open.
        if( camera == null )
            return 0;

        Camera.Parameters cameraParameters = camera.getParameters();
        return cameraParameters.getPreviewFormat();
    }

    public Camera.Size getPreviewSize()
    {
        if( camera == null )
            return null;

        Camera.Parameters cameraParameters = camera.getParameters();
        Camera.Size size = cameraParameters.getPreviewSize();

        return size;
    }

    int getRotationalOffset()
    {
        WindowManager windowManager = (WindowManager)getContext().getSystemService( Context.WINDOW_SERVICE );
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int result = 0;
        switch ( rotation )
        {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
        }

        return result;
    }

    public List<String> getSupportedFocusModes()
    {
        if( camera == null )
            return null;

        Camera.Parameters cameraParameters = camera.getParameters();
        return cameraParameters.getSupportedFocusModes();
    }

    /**
     * Marks the pass finished and puts the camera back into the continuous-picture mode that
     * startAutoFocus switched away from. It then forwards the result once to any pending callback.
     */
    @Override
    public void onAutoFocus( boolean success, Camera camera )
    {
        lastFocusEnd = System.currentTimeMillis();
        synchronized ( cameraLock )
        {
            if( this.camera != null )
            {
                Camera.Parameters params = this.camera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                try {
                    this.camera.setParameters(params);
                } catch (Exception e) {
                    Log.e("CardScanLog", "onAutoFocus : " + e );
                }
            }
        }

        if( pendingFocusCallback != null )
        {
            pendingFocusCallback.onAutoFocus( success, camera );
            pendingFocusCallback = null;
        }
    }

    /**
     * Order matters here: opening needs the texture, cameraStart chooses the preview size, and
     * fitPreviewArea reads that size. The listener is built once and re-enabled on each new
     * surface. getContext must be an Activity.
     */
    @Override
    public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
    {
        cameraOpen();
        cameraStart( width, height );
        fitPreviewArea( width, height );

        if( orientationListener == null )
        {
            orientationListener = new OrientationEventListener( getContext(), SensorManager.SENSOR_DELAY_UI ) {
                @Override
                public void onOrientationChanged( int orientation )
                {
                    WindowManager windowManager = ( (Activity)getContext() ).getWindowManager();
                    setCameraDisplayOrientationByWindow( windowManager );
                }
            };
        }
        orientationListener.enable();
    }

    @Override
    public boolean onSurfaceTextureDestroyed( SurfaceTexture surface )
    {
        // Stops before releasing. Returning true lets the TextureView release the SurfaceTexture.
        // The listener is disabled but kept for reuse.
        cameraStop();
        cameraRelease();

        if( orientationListener != null )
            orientationListener.disable();

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height )
    {
        // Refits the transform only; the preview size is not chosen again.
        fitPreviewArea( width, height );
        if( orientationListener == null )
        {
            orientationListener = new OrientationEventListener( getContext(), SensorManager.SENSOR_DELAY_UI ) {
                @Override
                public void onOrientationChanged( int orientation )
                {
                    WindowManager windowManager = ( (Activity)getContext() ).getWindowManager();
                    setCameraDisplayOrientationByWindow( windowManager );
                }
            };
        }
        orientationListener.enable();
    }

    @Override
    public void onSurfaceTextureUpdated( SurfaceTexture surface ){}

    /**
     * Returns false when there is no camera or window manager. setDisplayOrientation is called
     * only when the computed value has changed.
     */
    public boolean setCameraDisplayOrientationByWindow( WindowManager windowManager )
    {
        if( this.camera == null || windowManager == null )
            return false;


        final int degrees = computeDisplayOrientation( windowManager );
        if( degrees != cameraOrientation ){
            this.camera.setDisplayOrientation( degrees );
            cameraOrientation = degrees;
        }

        return true;
    }

    public void setFlash( boolean useFlash )
    {
        synchronized ( cameraLock )
        {
            try
            {
                if( camera != null )
                {
                    Camera.Parameters params = camera.getParameters();
                    // Torch mode keeps the light on during preview. Failures, such as an
                    // unsupported mode, are only logged.
                    if( useFlash )
                        params.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
                    else
                        params.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );

                    camera.setParameters( params );
                }
            }catch( Exception e )
            {
                Log.e( "CardScanLog", "setFlash : " + e );
            }
        }
    }

    public void setPreviewCallback( Camera.PreviewCallback previewCallback )
    {
        this.previewCallback = previewCallback;
    }

    /**
     * Skipped when no camera is open or a pass is pending. Otherwise it switches to AUTO, cancels
     * any earlier pass, stamps the start and receives the result itself. If triggering fails, the
     * end is stamped so the view does not stay pending.
     */
    public void startAutoFocus()
    {
        synchronized ( cameraLock )
        {
            if( camera != null && !isFocusPending() )
            {
                try
                {
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                    camera.setParameters( params );
                    camera.cancelAutoFocus();
                    lastFocusStart = System.currentTimeMillis();
                    camera.autoFocus( this );
                }catch( Exception e )
                {
                    lastFocusEnd = System.currentTimeMillis();
                    Log.e( "CardScanLog", "could not trigger auto focus: " + e );
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores callback before triggering. When skipped, the callback is neither stored nor called.
     */
    public void startAutoFocus( Camera.AutoFocusCallback callback )
    {
        synchronized ( cameraLock )
        {
            if( camera != null && !isFocusPending() )
            {
                try
                {
                    pendingFocusCallback = callback;

                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                    camera.setParameters( params );
                    camera.cancelAutoFocus();
                    lastFocusStart = System.currentTimeMillis();
                    camera.autoFocus( this );
                }catch( Exception e )
                {
                    lastFocusEnd = System.currentTimeMillis();
                    Log.e( "CardScan", "could not trigger auto focus: " + e );
                }
            }
        }
    }

    /**
     * Restarts frames without changing previewing or the callback, for example after takePicture,
     * which stops the preview in this API.
     */
    public void startPreview()
    {
        if( camera != null )
            camera.startPreview();
    }

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
    {
        @Override
        public void onShutter() {}
    };
    /**
     * No raw callback is requested; the JPEG data goes to pictureCallback.
     */
    public void takePicture( Camera.PictureCallback pictureCallback )
    {
        synchronized ( cameraLock )
        {
            if( camera != null ) {
                camera.takePicture(shutterCallback, null, pictureCallback);
            }
        }
    }

    /**
     * Does nothing without a camera or while a preview is running. The preview size follows the
     * view width and display orientation, and the picture size follows the preview's aspect ratio.
     * previewing becomes true only once setParameters and startPreview succeed, so a failed start
     * can be retried.
     */
    public void cameraStart( int width, int height )
    {
        if( camera != null && previewing == false )
        {
            WindowManager windowManager = ( (Activity)getContext() ).getWindowManager();

            setCameraDisplayOrientationByWindow( windowManager );
            Camera.Parameters cameraParam = camera.getParameters();

            int degree = computeDisplayOrientation( ( (Activity)getContext() ).getWindowManager() );
            Camera.Size previewSize = getOptimalSize( cameraParam.getSupportedPreviewSizes(), width, height, degree );
            Camera.Size pictureSize = getOptimalPictureSize( cameraParam.getSupportedPictureSizes(), previewSize.width, previewSize.height );
            cameraParam.setPreviewSize( previewSize.width, previewSize.height );
            cameraParam.setPictureSize( pictureSize.width, pictureSize.height );

            try {
                camera.setParameters( cameraParam );
                camera.startPreview();
                camera.setPreviewCallback( previewCallback );

                previewing = true;
            }catch ( Exception e ){
                e.printStackTrace();
                return;
            }
        }
    }

}
