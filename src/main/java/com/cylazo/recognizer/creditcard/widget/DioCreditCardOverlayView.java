/*
 * Draws the scanner mask. The whole view is filled with translucent white, then a rounded window
 * over the card rectangle is cleared so whatever lies beneath shows through.
 */
package com.cylazo.recognizer.creditcard.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public final class DioCreditCardOverlayView extends AbstractOverlayView
{
    private Paint overlayPaint;

    Xfermode clearMode = new PorterDuffXfermode( PorterDuff.Mode.CLEAR );

    public DioCreditCardOverlayView( Context context )
    {
        super( context );

        setUpOverlay();
    }

    public DioCreditCardOverlayView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        setUpOverlay();
    }

    public DioCreditCardOverlayView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );

        setUpOverlay();
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpOverlay()
    {
        if( Build.VERSION.SDK_INT >= 14 )
        {
            // Drawing into a software layer lets the CLEAR mode erase this view's own pixels,
            // which leaves a transparent window.
            setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        }

        setBackgroundColor( Color.TRANSPARENT );

        overlayPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        // Alpha 178 of 255 gives white at about 70 percent opacity.
        overlayPaint.setARGB( 178, 255, 255, 255 );
        overlayPaint.setStyle( Paint.Style.FILL );
    }

    @Override
    public void drawOverlay( Canvas canvas, RectF resultRectF, int fRectMagin, int magin )
    {
        // A null or empty rect draws nothing at all, not even the mask.
        if( resultRectF == null || resultRectF.isEmpty() )
            return;

        canvas.drawPaint( overlayPaint );

        Xfermode xmodeBackup = overlayPaint.getXfermode();

        overlayPaint.setXfermode( clearMode );

        canvas.drawRoundRect( resultRectF, 20, 20, overlayPaint );

        // The mode is restored so that the next call's drawPaint paints the mask instead of
        // clearing the whole view.
        overlayPaint.setXfermode( xmodeBackup );
    }

}
