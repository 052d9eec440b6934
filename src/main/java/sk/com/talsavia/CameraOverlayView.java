/*
 * Camera overlay that works out a centred guide box during layout and draws a framing bitmap
 * stretched into it. onLayout passes the box to the inherited setGuideRect, and drawOverlay paints
 * the bitmap into whatever guide rectangle it is given. The transparent background leaves
 * everything outside the bitmap see-through.
 */
package sk.com.talsavia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import com.cylazo.recognizer.creditcard.widget.AbstractOverlayView;

public final class CameraOverlayView extends AbstractOverlayView {

    public CameraOverlayView(Context context) {
        super(context);

        new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        configureLayer();
    }

    private void configureLayer() {
        // Draws this view on a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setBackgroundColor(Color.TRANSPARENT);
    }

    /* (non-Javadoc)
     * @see com.cylazo.recognizer.creditcard.widget.AbstractOverlayView#drawOverlay(android.graphics.Canvas, android.graphics.RectF, int, int)
     */
    @Override
    public void drawOverlay(Canvas canvas, RectF guideRect, int overlayWidth, int overlayHeight) {
        // Skips drawing until a guide box exists, and whenever the box has no area.
        if (guideRect == null || guideRect.isEmpty()) {
            return;
        }

        Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.camera_box);

        // A null source rectangle draws the whole bitmap scaled to fill the guide box, so the
        // frame stretches to the box's shape.
        canvas.drawBitmap(bmp, null, guideRect, null);
    }

    @Override
    protected void onLayout(boolean hasResized, int left, int top, int right, int bottom) {
        if (hasResized) {
            int width = right - left;
            int height = bottom - top;

            float boxWidth = 0;
            float boxHeight = 0;
            // Grows the box in steps of 5 by 3.18, an aspect of about 1.57, until either side
            // passes 80% of the view. Example: a 1000x2000 view stops at 805 wide and about 512
            // tall, so one side ends just over 80%. Even a zero-size view runs one step.
            while (boxWidth <= width * 0.8f && boxHeight <= (float) height * 0.8) {
                boxWidth += 5;
                boxHeight += 3.18f;
            }

            float boxLeft = (width - boxWidth) / 2;
            float boxTop = (height - boxHeight) / 2;
            float boxRight = boxLeft + boxWidth;
            float boxBottom = boxTop + boxHeight;

            setGuideRect(boxLeft, boxTop, boxRight, boxBottom);
        }
    }
}
