/*
 * Wraps a MediaPlayer on the music stream and the system AudioManager behind a SurfaceView. Its
 * playback, seek, volume and mute calls swallow every failure, and the getters fall back to false
 * or 0. setVideoSrc resets the player, prepares the source asynchronously and remembers it.
 * resetPlayer stops and resets the player and marks a reload, so the next play sets the remembered
 * source again before starting. The surface callback attaches the player to the surface when the
 * surface is created.
 */
package com.belrarel.netplay;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private int maxVolume;
    private boolean muted;
    /**
     * Set by resetPlayer and cleared by setVideoSrc; play reloads videoSrc while this is set.
     */
    private boolean needsReload;
    private String videoSrc;

    public boolean isPlaying()
    {
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public void release()
    {
        try {
            // Unmutes the system music stream first, because setMute changes the stream itself and
            // not only this player. stop is tried on its own so that a player that cannot stop is
            // still released.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            try { mediaPlayer.stop(); } catch (Exception e) {}
            mediaPlayer.release();

        } catch (Exception e) {

        }
    }

    public void pause()
    {
        try {
            mediaPlayer.pause();

        } catch (Exception e) {
        }
    }

    public void play()
    {
        try {
            if (needsReload)
                setVideoSrc(videoSrc);

            if (mediaPlayer.isPlaying() == false) {
                // Puts the surface above its window before playback starts.
                setZOrderOnTop(true);
                mediaPlayer.start();
            }

        } catch (Exception e) {
        }
    }

    public void seekTo(int nTime)
    {
        try {
            mediaPlayer.seekTo(nTime);

        } catch (Exception e) {

        }
    }

    public void resetPlayer()
    {
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            needsReload = true;

        } catch (Exception e) {

        }
    }

    public int getCurVolume()
    {
        try {
            // Reads the system music stream volume, or 0 on failure.
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {

        }
        return 0;
    }

    public int getCurrentPosition()
    {
        try {
            return mediaPlayer.getCurrentPosition();

        } catch (Exception e) {

        }
        return 0;
    }

    public int getDuration()
    {
        try {
            return mediaPlayer.getDuration();

        } catch (Exception e) {

        }
        return 0;
    }

    public boolean getIsMute()
    {
        return muted;
    }

    public int getMaxVolume()
    {
        try {
            // Returns the stream maximum read in the constructor.
            return maxVolume;
        } catch (Exception e) {
        }

        return 16;
    }

    public void setCurVol(int nVol)
    {
        try {
            // Sets the system music stream volume; FLAG_PLAY_SOUND also plays the feedback sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVol, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {

        }
    }

    public void setMute(boolean mute)
    {
        // The flag is stored before the system call, so getIsMute reports the request even if that
        // call fails.
        muted = mute;
        try {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);

        } catch (Exception e) {

        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        try {
            mediaPlayer.setOnErrorListener(listener);

        } catch (Exception e) {

        }
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        try {
            mediaPlayer.setOnInfoListener(listener);

        } catch (Exception e) {

        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        try {
            mediaPlayer.setOnPreparedListener(listener);

        } catch (Exception e) {

        }
    }

    public void setVideoSrc(String src)
    {
        try {
            // Cleared first, so a load that fails is not retried by play. videoSrc changes only
            // after prepareAsync was called without throwing.
            needsReload = false;

            mediaPlayer.reset();
            mediaPlayer.setDataSource(src);
            // Preparation runs asynchronously; a listener set through setOnPreparedListener is
            // told when the player is ready.
            mediaPlayer.prepareAsync();

            this.videoSrc = src;

        } catch (Exception e) {

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
        try { mediaPlayer.setDisplay(surfaceholder); } catch (Exception e) {}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {

    }

    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
