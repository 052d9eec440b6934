package com.cylazo.recognizer.creditcard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views drawn over the camera preview. It holds the guide rectangle the card must fit
 * in (DioCreditCardView crops the recognised image to it) and hands it to drawOverlay on every
 * draw. Without a rectangle set by a subclass, layout centres one of the card ratio (1.586) over
 * 80% of the width.
 */
public abstract class AbstractOverlayView extends View {

    public interface OverlayDrawCallback {
        void onDraw(Canvas canvas, RectF guideRect, int overlayWidth, int overlayHeight);
    }

    private final RectF guideRect = new RectF();
    private boolean customGuideRect;
    private OverlayDrawCallback drawCallback;

    public AbstractOverlayView(Context context) {
        super(context);
    }

    public AbstractOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void drawOverlay(Canvas canvas, RectF guideRect, int overlayWidth, int overlayHeight);

    public RectF getGuideRect() {
        return guideRect;
    }

    public void setGuideRect(float left, float top, float right, float bottom) {
        guideRect.set(left, top, right, bottom);
        customGuideRect = true;
        invalidate();
    }

    public void setDrawCallback(OverlayDrawCallback callback) {
        drawCallback = callback;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && !customGuideRect) {
            float width = (right - left) * 0.8f;
            float height = width / 1.586f;
            float l = ((right - left) - width) / 2;
            float t = ((bottom - top) - height) / 2;
            setGuideRect(l, t, l + width, t + height);
            customGuideRect = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas, guideRect, getWidth(), getHeight());
        if (drawCallback != null) {
            drawCallback.onDraw(canvas, guideRect, getWidth(), getHeight());
        }
    }
}
