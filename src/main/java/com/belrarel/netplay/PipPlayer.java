/*
 * Plays a video from a URL on its own surface. The constructor makes the surface translucent and
 * registers this view for surface callbacks. It also builds one MediaPlayer on the music stream,
 * with this view as its prepared and error listener. loadVideo resets the player and prepares it
 * synchronously, and onPrepared then starts playback. surfaceCreated attaches the player to the
 * surface once the surface exists, and detaching the view from its window releases the player.
 */
package com.belrarel.netplay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class PipPlayer extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private SurfaceHolder surfaceHolder = null;
    public MediaPlayer mediaPlayer = null;
    public String videoUrl = "";

    public void loadVideo(String url) {

        try {
            // Resetting first lets a new source be set whatever state the previous one left. Once
            // the player has been released these calls throw IllegalStateException, which is only
            // printed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (IllegalStateException e) {
            e.printStackTrace();

        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
                               int arg3) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Exceptions here, for example from a released player, are dropped.
        try { mediaPlayer.setDisplay(holder); } catch (Exception e) {}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this release, later calls such as loadVideo throw and end in their catch blocks.
        mediaPlayer.release();
    }

    public PipPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    // on initialization
    public PipPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // use surfaceHolder to manage Media display
        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT); // set the format to
        // translucent
        surfaceHolder.addCallback(this);

        // Create a new MediaPlayer to load from a URL
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaPlayer.release();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mediaPlayer.reset();

        // Returning false reports the error as not handled. The reset leaves the player idle until
        // loadVideo sets a new source.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
    }

    public void setSurfaceSize(int width, int height) {
        // Fixes the surface buffer size; the view's own layout size is not changed here.
        surfaceHolder.setFixedSize(width, height);
    }
}
