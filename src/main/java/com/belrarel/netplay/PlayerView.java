/*
 * Plays a video in a frame layout that reserves a 50 dp bar at its bottom. Play, volume, seek and
 * close controls are drawn in two overlay windows added through the activity's window manager: a
 * full one shown in landscape and a small one in portrait. The overlays are inflated and added on
 * the first setControlShow and share one set of window params, which setBounds keeps in step with
 * the view. restoreOrientation removes them again. A main-thread handler hides the overlays after
 * a delay and, once an http source is set, moves the seek bar every second until the view is
 * hidden. Close, size, full and mini clicks go out through PlayerCallback, while play and volume
 * buttons keep their state in the drawable id stored as each button's tag.
 */
package com.belrarel.netplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;

import sk.com.talsavia.MainActivity;
import sk.com.talsavia.R;
import sk.com.talsavia.ServerUrls;

/**
 * Set a PlayerCallback before the overlays can be requested: setControlShow calls it without a
 * null check in ZOOM mode, while onClick checks it on every branch.
 */
@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class PlayerView extends FrameLayout implements View.OnClickListener {

    // Receives the clicks that the view does not handle itself; onClick calls these only when a
    // callback has been set.
    public interface PlayerCallback {

        /**
         * Called for both close buttons, and also before the share page is loaded when the title
         * or action button is clicked.
         */
        void onCloseClick();

        void onFullClick();

        /**
         * Called for either mini button; afterwards the view switches its drag mode to ZOOM.
         */
        void onMiniClick();

        /**
         * Called for the size button, and by setControlShow in place of showing the overlays when
         * the drag mode is ZOOM.
         */
        void onSizeClick();
    }

    private Activity activity;

    private Button actionButton;

    private TextView fullPlayTime;

    // True once both overlays have been added to the window manager. restoreOrientation clears it,
    // so the next setControlShow inflates and adds them again.
    private boolean controlAdded;

    // Full overlay, shown in landscape. It is inflated lazily, so it stays null until the first
    // setControlShow.
    private View controlView;

    private boolean controlShown;

    private TextView playTime;

    // setControlShow does nothing until this is true. hideControls sets it, first through hide()
    // at the end of the constructor.
    private boolean ready;

    private Handler handler;

    // setBounds subtracts heightOffset from the overlay height and adds yOffset to the overlay
    // top.
    private int heightOffset;

    private ImageView closeButton;

    private ImageView portraitCloseButton;

    private LinearLayout fullButtonLayout;

    private LinearLayout miniButtonLayout;

    private PlayerCallback callback;

    private ImageView iconView;

    private TextView titleView;

    private ImageView playButton;

    private ImageView portraitPlayButton;

    private ImageView sizeButton;

    private ImageView miniButton;

    private ImageView volumeButton;

    private ImageView portraitVolumeButton;

    private VideoSurfaceView videoView;

    private LinearLayout bottomLayout;

    // Null until setDragMode is called. ZOOM sends setControlShow to onSizeClick instead of the
    // overlays.
    private ViewportState.TouchMode dragMode;

    // Appended to the server base URL when the title or action button is clicked.
    private String shareUrl;

    // setControlShow returns early while this is positive; setSource, stop and restoreOrientation
    // reset it to 0.
    private int showCount;

    private SeekBar seekBar;

    // Compact overlay shown in portrait. It holds its own play, volume and close buttons under the
    // same ids as controlView.
    private View smallControlView;

    private String title;

    OnTouchListener touchListener;

    // showVideo sets this and hide clears it. Message 2 reposts itself only while it is true, so
    // hiding stops the seek-bar updates.
    private boolean visible;

    private WindowManager.LayoutParams layoutParams;

    private int yOffset;

    private WindowManager windowManager;

    // Must run after both overlays and the bottom bar exist. Because the overlays reuse the same
    // ids, each button is looked up in its own overlay. Each play and volume button stores its
    // current drawable id as its tag, which onClick compares to decide what a click does.
    private void bindViews() {
        actionButton = (Button) controlView.findViewById(R.id.btn_action1);
        actionButton.setOnClickListener(this);
        playButton = (ImageView) controlView.findViewById(R.id.btn_play);
        playButton.setBackgroundResource(R.drawable.player_bt_pause);
        playButton.setTag(R.drawable.player_bt_pause);
        playButton.setOnClickListener(this);
        portraitPlayButton = (ImageView) smallControlView.findViewById(R.id.btn_play);
        portraitPlayButton.setBackgroundResource(R.drawable.portrait_player_bt_pause);
        portraitPlayButton.setTag(R.drawable.portrait_player_bt_pause);
        portraitPlayButton.setOnClickListener(this);
        playTime = (TextView) controlView.findViewById(R.id.play_time);
        fullPlayTime = (TextView) controlView.findViewById(R.id.full_play_time);
        volumeButton = (ImageView) controlView.findViewById(R.id.btn_volume);
        volumeButton.setBackgroundResource(R.drawable.player_bt_soundoff);
        volumeButton.setTag(R.drawable.player_bt_soundoff);
        volumeButton.setOnClickListener(this);
        portraitVolumeButton = (ImageView) smallControlView.findViewById(R.id.btn_volume);
        portraitVolumeButton.setBackgroundResource(R.drawable.portrait_player_bt_soundoff);
        portraitVolumeButton.setTag(R.drawable.portrait_player_bt_soundoff);
        portraitVolumeButton.setOnClickListener(this);
        closeButton = (ImageView) controlView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        portraitCloseButton = (ImageView) smallControlView.findViewById(R.id.btn_close);
        portraitCloseButton.setOnClickListener(this);
        titleView = (TextView) controlView.findViewById(R.id.title);
        titleView.setOnClickListener(this);
        seekBar = (SeekBar) controlView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new Date(progress);
                // Keeps the elapsed label in step with every progress change, whether from
                // dragging or from the once-a-second updates of message 2.
                playTime.setText(formatTime(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging cancels the pending hide so the overlay stays up. Releasing seeks the
                // player and arms a new hide 3 seconds later.
                handler.removeMessages(1);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());
                Message obtainMessage = handler.obtainMessage(1);
                handler.sendMessageDelayed(obtainMessage, 3000);
            }
        });
        sizeButton = (ImageView) controlView.findViewById(R.id.btn_size);
        sizeButton.setOnClickListener(this);
        miniButton = (ImageView) controlView.findViewById(R.id.btn_mini);
        miniButton.setOnClickListener(this);
        // The full and mini buttons here live in the bottom bar inside this view, not in an
        // overlay.
        fullButtonLayout = (LinearLayout) bottomLayout.findViewById(R.id.btn_full);
        fullButtonLayout.setOnClickListener(this);
        miniButtonLayout = (LinearLayout) bottomLayout.findViewById(R.id.btn_mini);
        miniButtonLayout.setOnClickListener(this);
    }

    // Shrinks the view to zero size, empties the surface buffer and hides the overlays. An
    // exception silently skips the remaining steps. setBounds fails quietly on its own when the
    // view has no layout params yet, as happens during construction.
    public void hide() {
        try {
            this.visible = false;
            setBounds(0, 0, 0, 0);
            this.videoView.getHolder().setFixedSize(0, 0);
            hideControls();
            setVisibility(View.GONE);
            this.videoView.setVisibility(View.GONE);
            setBackgroundColor(-16777216);
        } catch (Exception e) {
        }
    }

    public boolean isHidden() {
        return !this.visible;
    }

    public int getCurVolume() {
        try {
            return this.videoView.getCurVolume();
        } catch (Exception e) {
            return 0;
        }
    }

    // Reports 0 unless the video is playing, so a paused video also gives 0.
    public int getDuration() {
        if (this.videoView.isPlaying()) {
            return this.videoView.getDuration();
        }
        return 0;
    }

    public int getMaxVolume() {
        return this.videoView.getMaxVolume();
    }

    // Looks up the platform dimension named status_bar_height. The result is 0 when the lookup
    // finds nothing or throws.
    public int getStatusBarHeight() {
        int i = 0;
        try {
            int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                i = getResources().getDimensionPixelSize(identifier);
            }
        } catch (Exception e) {
        }
        return i;
    }

    public boolean isMute() {
        return this.videoView.getIsMute();
    }

    public boolean isPlaying() {
        return this.videoView.isPlaying();
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isControlShown() {
        return this.controlShown;
    }

    // Requests orientation 1 (portrait), stops the seek-bar polling, resets the player, removes
    // both overlays and releases the video view.
    public void restoreOrientation() {
        this.activity.setRequestedOrientation(1);
        this.handler.removeMessages(2);
        this.showCount = 0;
        this.videoView.resetPlayer();
        hideControls();
        try {
            // controlAdded is cleared before removal, so even if removeViewImmediate throws, the
            // next setControlShow inflates and adds fresh overlays.
            if (this.controlAdded && this.controlView != null) {
                this.controlAdded = false;
                this.windowManager.removeViewImmediate(this.controlView);
                this.windowManager.removeViewImmediate(this.smallControlView);
            }
        } catch (Exception e) {
        }
        WindowManager.LayoutParams attributes = this.activity.getWindow().getAttributes();
        this.activity.getWindow().setAttributes(attributes);
        this.videoView.release();
    }

    public void pause() {
        try {
            this.videoView.pause();
        } catch (Exception e) {
        }
    }

    // The duration is treated as milliseconds, like every formatTime input, so seek bar progress
    // values are player positions.
    public void setDuration(int duration) {
        this.seekBar.setMax(duration);
        this.fullPlayTime.setText(formatTime(duration));
    }

    // Cancels any pending hide and hides both overlays without removing them. It also sets ready,
    // which setControlShow requires.
    public void hideControls() {
        try {
            ready = true;
            handler.removeMessages(1);
            if (controlView != null) {
                controlView.setVisibility(View.GONE);
                smallControlView.setVisibility(View.GONE);
            }
            controlShown = false;
        } catch (IllegalArgumentException e) {
            controlShown = false;
        }
    }

    // Every click first re-arms the hide, so the overlays stay up for 3 seconds after the last
    // click.
    public void onClick(View view) {
        Message obtainMessage = this.handler.obtainMessage(1);
        this.handler.removeMessages(1);
        this.handler.sendMessageDelayed(obtainMessage, 3000);
        if (view == this.playButton) {
            // A pause tag means the video is playing: the click pauses it and switches icon and
            // tag to play. Otherwise the click plays the video and switches them back.
            if (view.getTag().equals(R.drawable.player_bt_pause)) {
                this.videoView.pause();
                view.setBackgroundResource(R.drawable.player_bt_play);
                view.setTag(R.drawable.player_bt_play);
                return;
            }
            this.videoView.play();
            view.setBackgroundResource(R.drawable.player_bt_pause);
            view.setTag(R.drawable.player_bt_pause);
        } else if (view == this.portraitPlayButton) {
            if (view.getTag().equals(R.drawable.portrait_player_bt_pause)) {
                this.videoView.pause();
                view.setBackgroundResource(R.drawable.portrait_player_bt_play);
                view.setTag(R.drawable.portrait_player_bt_play);
                return;
            }
            this.videoView.play();
            view.setBackgroundResource(R.drawable.portrait_player_bt_pause);
            view.setTag(R.drawable.portrait_player_bt_pause);
        } else if (view == this.volumeButton) {
            // The soundoff icon is shown while sound is on, so a click on it mutes and switches to
            // soundon; updateIcons uses the same mapping.
            if (view.getTag().equals(R.drawable.player_bt_soundoff)) {
                this.volumeButton.setBackgroundResource(R.drawable.player_bt_soundon);
                this.volumeButton.setTag(R.drawable.player_bt_soundon);
                this.videoView.setMute(true);
                return;
            }
            this.volumeButton.setBackgroundResource(R.drawable.player_bt_soundoff);
            this.volumeButton.setTag(R.drawable.player_bt_soundoff);
            this.videoView.setMute(false);
        } else if (view == this.portraitVolumeButton) {
            if (view.getTag().equals(R.drawable.portrait_player_bt_soundoff)) {
                this.portraitVolumeButton.setBackgroundResource(R.drawable.portrait_player_bt_soundon);
                this.portraitVolumeButton.setTag(R.drawable.portrait_player_bt_soundon);
                this.videoView.setMute(true);
                return;
            }
            this.portraitVolumeButton.setBackgroundResource(R.drawable.portrait_player_bt_soundoff);
            this.portraitVolumeButton.setTag(R.drawable.portrait_player_bt_soundoff);
            this.videoView.setMute(false);
        } else if (view == this.closeButton || view == this.portraitCloseButton) {
            if (this.callback != null) {
                this.callback.onCloseClick();
            }
        } else if (view != this.iconView && view != this.titleView && view != this.actionButton) {
            // The mini branch switches to ZOOM only when a callback is set.
            if (view == this.sizeButton) {
                if (this.callback != null) {
                    this.callback.onSizeClick();
                }
            } else if (view == this.fullButtonLayout) {
                if (this.callback != null) {
                    this.callback.onFullClick();
                }
            } else if ((view == this.miniButton || view == this.miniButtonLayout) && this.callback != null) {
                this.callback.onMiniClick();
                setDragMode(ViewportState.TouchMode.ZOOM);
            }
        } else {
            // Title and action clicks close the player through the callback, then ask MainActivity
            // to open the base URL followed by shareUrl.
            if (this.callback != null) {
                this.callback.onCloseClick();
            }
            MainActivity.instance.loadGoodsUrl(ServerUrls.getBaseUrl() + shareUrl);
        }
    }

    // Positions this view by its frame margins and makes it 50 dp taller than the video for the
    // bottom bar. At density 2.0, bounds of 720 by 405 give a view 505 pixels high. Only the
    // overlay params change here; the overlays pick them up on the next updateViewLayout in
    // setControlShow. Exceptions, such as missing layout params, are swallowed.
    public void setBounds(int left, int top, int width, int height) {
        try {
            LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            int applyDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            layoutParams.width = width;
            layoutParams.height = applyDimension + height;
            setLayoutParams(layoutParams);
            this.videoView.getHolder().setFixedSize(width, height);
            this.layoutParams.x = left;
            WindowManager.LayoutParams layoutParams2 = this.layoutParams;
            layoutParams2.y = top + this.yOffset;
            layoutParams2.width = width;
            this.layoutParams.height = height - this.heightOffset;
        } catch (Exception e) {
        }
    }

    // Shrinks both overlays to 1 by 1 pixel through a copy, so the shared params keep the real
    // size for the next setControlShow. The full hide is scheduled 100 ms later.
    public void collapse() {
        WindowManager.LayoutParams layoutParams2 = new WindowManager.LayoutParams();
        layoutParams2.copyFrom(this.layoutParams);
        layoutParams2.width = 1;
        layoutParams2.height = 1;
        if (this.controlAdded) {
            windowManager.updateViewLayout(controlView, layoutParams2);
            windowManager.updateViewLayout(smallControlView, layoutParams2);
        }
        controlShown = false;
        Message obtainMessage = handler.obtainMessage(1);
        handler.removeMessages(1);
        handler.sendMessageDelayed(obtainMessage, 100);
    }

    // Only stores the values; the title reaches the overlay on the next setControlShow.
    public void setTitleAndUrl(String title, String url, String album) {
        this.title = title;
        this.shareUrl = url;
    }

    // Sets each button's icon and tag from the player's actual state, so the tags that onClick
    // compares stay correct after playback changes made elsewhere.
    private void updateIcons() {
        if (isPlaying()) {
            this.playButton.setBackgroundResource(R.drawable.player_bt_pause);
            this.playButton.setTag(R.drawable.player_bt_pause);
            this.portraitPlayButton.setBackgroundResource(R.drawable.portrait_player_bt_pause);
            this.portraitPlayButton.setTag(R.drawable.portrait_player_bt_pause);
        } else {
            this.playButton.setBackgroundResource(R.drawable.player_bt_play);
            this.playButton.setTag(R.drawable.player_bt_play);
            this.portraitPlayButton.setBackgroundResource(R.drawable.portrait_player_bt_play);
            this.portraitPlayButton.setTag(R.drawable.portrait_player_bt_play);
        }
        if (isMute()) {
            this.volumeButton.setBackgroundResource(R.drawable.player_bt_soundon);
            this.volumeButton.setTag(R.drawable.player_bt_soundon);
            this.portraitVolumeButton.setBackgroundResource(R.drawable.portrait_player_bt_soundon);
            this.portraitVolumeButton.setTag(R.drawable.portrait_player_bt_soundon);
            return;
        }
        this.volumeButton.setBackgroundResource(R.drawable.player_bt_soundoff);
        this.volumeButton.setTag(R.drawable.player_bt_soundoff);
        this.portraitVolumeButton.setBackgroundResource(R.drawable.portrait_player_bt_soundoff);
        this.portraitVolumeButton.setTag(R.drawable.portrait_player_bt_soundoff);
    }

    // The once-a-second seek-bar polling starts only for http sources. A URL without a scheme
    // makes getScheme return null, and the resulting exception is swallowed before setVideoSrc
    // runs, so that source is never set.
    public void setSource(String url, boolean autoplay) {
        try {
            this.showCount = 0;
            if (Uri.parse(url).getScheme().equals("http")) {
                Message obtainMessage = this.handler.obtainMessage(2);
                this.handler.removeMessages(2);
                this.handler.sendMessageDelayed(obtainMessage, 100);
            }
            this.videoView.setVideoSrc(url);
        } catch (Exception e) {
        }
    }

    // Returns at once while showCount is positive or before ready is set, and calls onSizeClick in
    // ZOOM mode. Otherwise it adds the overlays on first use, applies the current params, title
    // and icons, and shows the full overlay in landscape or the small one otherwise. A timeout of
    // 0 schedules no hide, but a hide already queued stays in place.
    public void setControlShow(int timeout) {
        if (this.showCount > 0 || !this.ready) {
            return;
        }
        if (this.dragMode == ViewportState.TouchMode.ZOOM) {
            this.callback.onSizeClick();
            return;
        }
        try {
            // The overlays are added hidden and made visible further down. A failure here leaves
            // controlAdded false, so the next call tries again.
            if (!this.controlAdded) {
                this.controlView = MainActivity.instance.getLayoutInflater().inflate(R.layout.player_control, null);
                this.smallControlView = MainActivity.instance.getLayoutInflater().inflate(R.layout.player_control_small, null);
                this.controlView.setOnTouchListener(this.touchListener);
                this.smallControlView.setOnTouchListener(this.touchListener);
                this.controlView.setVisibility(View.GONE);
                this.smallControlView.setVisibility(View.GONE);
                this.windowManager.addView(this.controlView, this.layoutParams);
                this.windowManager.addView(this.smallControlView, this.layoutParams);
                bindViews();
                this.controlAdded = true;
            }
        } catch (Exception e) {
        }
        try {
            this.titleView.setText(this.title);
            if (this.controlAdded) {
                this.windowManager.updateViewLayout(this.controlView, this.layoutParams);
                this.windowManager.updateViewLayout(this.smallControlView, this.layoutParams);
                updateIcons();
            }
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE.
            if (MainActivity.instance.getResources().getConfiguration().orientation == 2) {
                this.controlView.setVisibility(View.VISIBLE);
            } else if (this.dragMode != ViewportState.TouchMode.ZOOM) {
                this.smallControlView.setVisibility(View.VISIBLE);
            }
            this.controlShown = true;
            Message obtainMessage = this.handler.obtainMessage(1);
            if (timeout != 0) {
                this.handler.removeMessages(1);
                this.handler.sendMessageDelayed(obtainMessage, (long) timeout);
            }
        } catch (Exception e2) {
        }
    }

    public void setDragMode(ViewportState.TouchMode mode) {
        this.dragMode = mode;
    }

    public void setOnWebViewCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    // Takes a View visibility constant. The video keeps its 50 dp bottom margin whatever the bar's
    // visibility.
    public void setVisibleBottomView(int visible) {
        this.bottomLayout.setVisibility(visible);
    }

    // The two arguments go to setFixedSize as the surface width and height. Setting visible here
    // does not restart the seek-bar polling; only setSource starts it.
    public void showVideo(int left, int top) {
        try {
            this.videoView.setVisibility(View.VISIBLE);
            this.setVisibility(View.VISIBLE);
            this.videoView.getHolder().setFixedSize(left, top);
            this.visible = true;
        } catch (Exception e) {
        }
    }

    // Unlike restoreOrientation, this leaves the overlays attached and the orientation unchanged.
    public void stop() {
        try {
            this.handler.removeMessages(2);
            this.showCount = 0;
            this.videoView.resetPlayer();
            hide();
        } catch (Exception e) {
        }
    }

    // Formats a time in milliseconds as h:mm:ss.
    public String formatTime(int timems) {
        // For 3725000 ms: 3725 s, 3725 / 3600 = 1 hour, (3725 / 60) % 60 = 2 minutes and 3725 % 60
        // = 5 seconds, giving 1:02:05.
        long seconds = timems / 1000;
        long hourscount = seconds / 3600;
        long minscount = (seconds / 60) % 60;
        long sscount = seconds % 60;

        String result = "";

        String hStr = "" + hourscount;
        // Minutes and seconds are padded to two digits but hours are not, so 36000000 ms gives
        // 10:00:00.
        String mStr = minscount == 0 ? "00" : minscount < 10 ? "0" + minscount : "" + minscount;
        String sStr = sscount == 0 ? "00" : sscount < 10 ? "0" + sscount : "" + sscount;
        result = hStr + ":" + mStr + ":" + sStr;
        return result;
    }

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, because its window manager hosts the overlays and its
        // window receives the orientation requests.
        this.activity = (Activity) context;
        this.windowManager = this.activity.getWindowManager();
        // Message 1 hides the overlays. Message 2 moves the seek bar with the playing position,
        // once a second while the video is shown.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    hideControls();
                } else if (msg.what == 2) {
                    if (seekBar != null && isPlaying()) {
                        seekBar.setProgress(videoView.getCurrentPosition());
                    }
                    if (visible) {
                        sendEmptyMessageDelayed(2, 1000);
                    }
                }
            }
        };
        // One set of params for both overlay windows: positioned from the top left, touchable,
        // leaving key input and touches outside them to the activity.
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // A tap on an overlay outside its buttons hides the overlays.
        this.touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideControls();
                }
                return true;
            }
        };

        // The bar height of 50 dp converted to pixels; setBounds adds the same amount to the view
        // height.
        int bottomHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
        this.videoView = new VideoSurfaceView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the video above the bar, which is pinned to the bottom with the
        // same height.
        videoParams.bottomMargin = bottomHeight;
        addView(this.videoView, videoParams);
        // Playback starts as soon as the player is prepared, whatever autoplay value setSource
        // receives.
        this.videoView.setOnPreparedListener(mp -> videoView.play());
        this.bottomLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.player_bottom, this, false);
        addView(this.bottomLayout, new LayoutParams(LayoutParams.MATCH_PARENT, bottomHeight, Gravity.BOTTOM));
        // The view starts hidden, and the call sets ready through hideControls so setControlShow
        // can run later.
        hide();
    }

    // Shows the overlays and keeps them up (no hide timeout).
    public void showControlBar() {
        // Subject to the same early returns as setControlShow, including the switch to onSizeClick
        // in ZOOM mode.
        setControlShow(0);
    }

}
