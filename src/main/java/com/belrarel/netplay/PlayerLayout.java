/*
 * Hosts one PlayerView child and moves it between inline, zoom-box and full-screen placements,
 * driven by touch, by the child's buttons and by JSON sent from the page. Placement settings live
 * in two ViewportState objects, created once the view has a size. setupLayout and
 * setPlayerProperty fill pendingLayout and bump mainLayout's tap count. setPlayerVideo copies
 * pendingLayout into mainLayout only when that count differs from lastCount, so each new
 * configuration is applied once, at the next video. Placement changes go through applyVideoBounds,
 * while drags move the child through a ViewDragHelper whose settle animation computeScroll
 * advances.
 */
package com.belrarel.netplay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sk.com.talsavia.AppConstants;
import sk.com.talsavia.MainActivity;

public class PlayerLayout extends FrameLayout {

	/**
	 * Attached only to mainLayout, so lock changes on pendingLayout never touch the window flags.
	 */
	ViewportState.StateListener layoutListener;
	private GestureDetector gestureDetector;
	private Activity activity;
	private PlayerView controlView;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Set once a move passes a drag threshold. An ACTION_UP with it still false counts as a tap
	 * that shows the controls, and updateProgress does nothing while it is set.
	 */
	private boolean touchConsumed;
	/**
	 * Live placement settings. This stays null until initializeLayout runs, which is how
	 * setPlayerProperty and setPlayerVideo detect a view that has not been laid out yet.
	 */
	private ViewportState mainLayout;
	/**
	 * Settings staged by setupLayout or setPlayerProperty and copied into mainLayout by
	 * setPlayerVideo.
	 */
	private ViewportState pendingLayout;
	private boolean initialized;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Tap count seen at the last copy of pendingLayout into mainLayout.
	 */
	private int lastCount;
	/**
	 * These margins and savedWidth/savedHeight hold the inline placement that setFullVideo
	 * captures before its first lock and that restoreSavedSize puts back.
	 */
	private int savedTopMargin;
	private int savedLeftMargin;
	/**
	 * Time of the last ACTION_DOWN, used by the fling check on ACTION_UP.
	 */
	private long touchDownTime;
	private boolean landscape;
	/**
	 * Axis chosen for the current gesture. Both flags are cleared on every ACTION_DOWN and by
	 * restorePortrait.
	 */
	private boolean horizontalSwipe;
	private boolean verticalSwipe;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN that landed in the video while the viewport
	 * was actionable.
	 */
	private int touchDownX;
	private int startY;
	private int savedWidth;
	private int savedHeight;
	/**
	 * JSON held by setPlayerProperty until the viewports exist; an empty string means nothing is
	 * pending.
	 */
	private String pendingProperties;

    private ViewDragHelper touchHandler;

	public interface ChangeStyleListener {
	}

    public PlayerLayout(Context context) {
        this(context, null);
    }

    public PlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws. The activity is used for
        // orientation requests and window flags.
        activity = (Activity) context;
        pendingProperties = "";
        controlView = new PlayerView(context);
        // The child starts at zero size; applyVideoBounds gives it real bounds later.
        addView(controlView, new FrameLayout.LayoutParams(0, 0));
        controlView.setOnWebViewCallback(new PlayerView.PlayerCallback() {
            public void onCloseClick() {
                restorePortrait();
            }

            public void onFullClick() {
                setFullVideo(landscape);
            }

            public void onMiniClick() {
                enterZoomMode();
            }

            // zoom box -> inline, full screen -> saved inline size, inline -> full screen
            public void onSizeClick() {
                if (isZoomMode())
                    restoreFromDrag();
                else if (mainLayout.isLocked())
                    restoreSavedSize();
                else
                    setFullVideo(landscape);
            }
        });
        // Drags move the video; a swipe once judged horizontal or vertical keeps to its axis.
        touchHandler = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == controlView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return verticalSwipe ? child.getLeft() : left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return horizontalSwipe ? child.getTop() : top;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getHeight();
            }
        });
        // While the video is dragged, a tap shows the controls.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showControls();
                return true;
            }
        });
        // Full screen (locked) hides the status bar.
        layoutListener = new ViewportState.StateListener() {
            public void onLockChanged(boolean isLocked) {
                if (isLocked)
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            public void onActiveChanged(boolean isActive) {
            }
        };
    }

	/**
	 * Takes coordinates local to this layout and shifts them by the layout's screen position. It
	 * then tests them against the child's on-screen rectangle, with the right and bottom edges
	 * excluded. For example, a layout at screen (0, 80) and a touch at (100, 20) gives (100, 100).
	 * A hidden child, or any exception, counts as a miss.
	 */
	private boolean isTouchInVideo(int sx, int sy) {
		boolean rc = false;
		try {
			if (controlView.isHidden())
				return false;

			int[] loc = new int[2];
			controlView.getLocationOnScreen(loc);
			int[] offset = new int[2];
			getLocationOnScreen(offset);
			sx += offset[0];
			sy += offset[1];
			rc = sx >= loc[0] && sx < loc[0] + controlView.getWidth() && sy >= loc[1]
					&& sy < loc[1] + controlView.getHeight();

		} catch (Exception e) {
			rc = false;
		}

		return rc;
	}

	/**
	 * Does nothing while a drag owns the touch. Otherwise it re-sets the child's duration from the
	 * child's own getDuration value, and any failure is ignored.
	 */
	private void updateProgress(int nWidth, int nHeight) {
		try {
			if (touchConsumed)
				return;

			int nMax = controlView.getDuration();

			controlView.setDuration(nMax);

		} catch (Exception e) {

		}
	}

	/**
	 * Stores the size, which setFullVideo saves and showControls passes on, and then moves the
	 * child. When the viewport allows position adjustment and the box's vertical centre lies
	 * outside the layout, the control bar is shown. For example, y = -300 and h = 400 put the
	 * centre at -100.
	 */
	private void applyVideoBounds(int x, int y, int w, int h) {
		try {
			updateProgress(w, h);
			videoWidth = w;
			videoHeight = h;

			controlView.setBounds(x, y, w, h);

			if (mainLayout.canAdjustPosition()) {
				if (y + h / 2 < 0 || y + h / 2 > this.getHeight()) {
					showControlBar();
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Stages the built-in configuration in pendingLayout and bumps the tap count so the next
	 * setPlayerVideo applies it. The zoom box sits at 5% of the screen width and 12% of the
	 * height, and is 40% of the width wide; its move bounds cover the top half. For a viewport
	 * reporting 1080 by 1920 this gives x 54, y 230, width 432 and move bounds ending at y 960.
	 */
	public void setupLayout() {
		mainLayout.incrementTapCount();
		pendingLayout.reset();
		pendingLayout.setAnchorFlags(true, true, true, true, true);
		pendingLayout.setMode(ViewportState.TouchMode.ZOOM);
		pendingLayout.setOffsets(0, 0, mainLayout.getScreenWidth(), 0);
		pendingLayout.setBounds(0, 0, mainLayout.getScreenWidth(), mainLayout.getScreenHeight());
		pendingLayout.setOffsetFlags(false, false, false, false, true);
		pendingLayout.setScaled(true);
		pendingLayout.setClampRect(0, 0, mainLayout.getScreenWidth(), mainLayout.getScreenHeight());
		pendingLayout.setStartX(0);
		pendingLayout.setLayout(ViewportState.TouchMode.ZOOM, ViewportState.Direction.DOWN,
				(int) (mainLayout.getScreenWidth() * 0.05), (int) (mainLayout.getScreenHeight() * 0.12),
				(int) (mainLayout.getScreenWidth() * 0.4), 0);
		pendingLayout.setMoveBounds(0, 0, mainLayout.getScreenWidth(), (int) (mainLayout.getScreenHeight() * 0.5));
		pendingLayout.setAxisLocks(true, true);
	}

	/**
	 * Does its work only once, on the first call that finds a nonzero size; onSizeChanged and
	 * onWindowFocusChanged both call it because either may come first. It builds both viewports
	 * from the layout size, records the display size for setFullVideo and stages the defaults. It
	 * then replays any JSON that setPlayerProperty stored earlier.
	 */
	public void initializeLayout() {
		if (initialized)
			return;
		if (this.getWidth() <= 0)
			return;
		if (this.getHeight() <= 0)
			return;

		initialized = true;
		mainLayout = new ViewportState(this.getWidth(), this.getHeight());
		pendingLayout = new ViewportState(this.getWidth(), this.getHeight());
		mainLayout.setListener(layoutListener);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Display metrics are read only here, so screenWidth and screenHeight keep the orientation
		// the view was first laid out in.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		setupLayout();

		if (pendingProperties.equals("") == false)
			setPlayerProperty(pendingProperties);

	}

	/**
	 * Advances the settle animation started by smoothSlideViewTo in onTouchEvent, requesting
	 * another frame until it finishes.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		try {
			if (touchHandler.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
			}

		} catch (Exception e) {

		}
	}

	public boolean isPlayingVideo() {
		return controlView.isPlaying();
	}

	public boolean isZoomMode() {
		return mainLayout.isZooming();
	}

	public void pauseVideo() {
		controlView.pause();
	}

	/**
	 * Leaves any enlarged placement: it forces portrait, stops playback and clears the lock, the
	 * active state and the swipe axes. If setPlayerVideo had told the page to hide its on-air
	 * area, the page is told to show it again. The visible flag makes that call happen only once.
	 */
	public void restorePortrait() {
		try {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			controlView.stop();
			setBackgroundColor(Color.TRANSPARENT);
			mainLayout.setLocked(false);
			mainLayout.setActive(false);
			horizontalSwipe = false;
			verticalSwipe = false;
			if (mainLayout.isVisible()) {
				mainLayout.setVisible(false);
				MainActivity.instance.loadGoodsUrl("javascript:mainOnairShow();");
			}

		} catch (Exception e) {
		}
	}

	public void showControls() {
		if (false == controlView.isControlShown()) {
			controlView.setControlShow(3000);
		}
		// updateProgress runs before touchConsumed is cleared, so it is skipped when the tap ended
		// a consumed gesture.
		updateProgress(videoWidth, videoHeight);
		touchConsumed = false;
	}

	/**
	 * Returns the child from a zoom box to the viewport's final inline bounds, shows the bottom
	 * view again and turns dragging off. It does nothing when the child is hidden or the viewport
	 * reports a change.
	 */
	public void restoreFromDrag() {
		try {
			if (controlView.isHidden() || mainLayout.isChanged())
				return;

			controlView.setVisibleBottomView(View.VISIBLE);

			controlView.hideControls();
			setBackgroundColor(Color.TRANSPARENT);
			mainLayout.setLocked(false);
			mainLayout.setActive(false);
			applyVideoBounds(mainLayout.getFinalX(), mainLayout.getFinalY(), mainLayout.getExtraWidth(),
					mainLayout.getExtraHeight());
			if (mainLayout.isPassive()) {
				controlView.collapse();
			}
			controlView.setDragMode(ViewportState.TouchMode.NONE);

		} catch (Exception e) {
		}
	}

	public void showControlBar() {
		controlView.showControlBar();
	}

	/**
	 * Undoes setFullVideo using the bounds it saved. Unlike restoreFromDrag, it leaves the active
	 * flag alone, so in zoom mode dragging is turned back on.
	 */
	public void restoreSavedSize() {
		try {
			if (controlView.isHidden())
				return;

			controlView.hideControls();
			setBackgroundColor(Color.TRANSPARENT);
			mainLayout.setLocked(false);
			applyVideoBounds(savedLeftMargin, savedTopMargin, savedWidth, savedHeight);
			if (mainLayout.isPassive()) {
				controlView.collapse();
			}
			if (isZoomMode())
				controlView.setDragMode(ViewportState.TouchMode.ZOOM);

		} catch (Exception e) {
		}
	}

	/**
	 * Hides the bottom view and the controls first, and stops there unless the viewport's mode is
	 * ZOOM. Otherwise it marks the viewport active, moves the child to the target box and enables
	 * zoom dragging.
	 */
	public void enterZoomMode() {
		try {
			if (controlView.isHidden())
				return;

			controlView.setVisibleBottomView(View.GONE);

			controlView.hideControls();
			if (mainLayout.getMode() != ViewportState.TouchMode.ZOOM)
				return;

			setBackgroundColor(Color.TRANSPARENT);
			mainLayout.setLocked(false);
			mainLayout.setActive(true);
			applyVideoBounds(mainLayout.getTargetX(), mainLayout.getTargetY(), mainLayout.getTargetWidth(),
					mainLayout.getTargetHeight());
			if (mainLayout.isPassive()) {
				controlView.collapse();
			}
			controlView.setDragMode(ViewportState.TouchMode.ZOOM);

		} catch (Exception e) {
		}
	}

	/**
	 * Rotating to landscape goes full screen when the viewport is enabled. Rotating to portrait
	 * updates the viewport's screen size only when system auto-rotate is on, and drops from full
	 * screen back to the saved inline size. Before initializeLayout, mainLayout is null and the
	 * handler ends in the catch.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				landscape = true;
				if (mainLayout.isEnabled())
					setFullVideo(landscape);

				break;

			case Configuration.ORIENTATION_PORTRAIT:
				landscape = false;
				if (Settings.System.getInt(
						MainActivity.instance.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
					mainLayout.setScreenSize(getWidth(), getHeight());
				}

				if (mainLayout.isLocked())
					restoreSavedSize();

				break;
			}

		} catch (Exception e) {

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		initializeLayout();
	}

	/**
	 * Raw coordinates drive swipe distances and the fling check, while view-local coordinates feed
	 * isTouchInVideo. A gesture feeds the drag helper only if its ACTION_DOWN landed in the video
	 * while the viewport was actionable. The event is claimed when it is in the video or the
	 * layout is locked; otherwise false is returned so the event goes back to the parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x2, y2;

		try {
			x2 = (int) event.getRawX();
			y2 = (int) event.getRawY();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A new touch hides visible controls; a tap shows them again on ACTION_UP.
				if (controlView.isControlShown())
					controlView.hideControls();

				touchDownTime = System.currentTimeMillis();

				if (isTouchInVideo((int) event.getX(), (int) event.getY()) == true) {
					if (mainLayout.isActionable()) {
						touchDownX = x2;
						startY = y2;
						touchConsumed = false;
						touchHandler.processTouchEvent(event);
					}
				}

				// Axes are reset for every new gesture, even one outside the video.
				horizontalSwipe = false;
				verticalSwipe = false;
				break;

			case MotionEvent.ACTION_UP:
				// For a release in the video on a passive viewport, an unconsumed gesture is a tap
				// that shows the controls.
				if (isTouchInVideo((int) event.getX(), (int) event.getY()) == true && mainLayout.isPassive()) {
					if (!touchConsumed) {
						if (!controlView.isControlShown())
							controlView.setControlShow(3000);
						updateProgress(videoWidth, videoHeight);
						touchConsumed = false;
					} else {
						touchConsumed = false;
						if (mainLayout.isActionable()) {
							// A release inside the move bounds snaps the child back to its inline
							// placement.
							if (mainLayout.isWithinMoveBounds(x2, y2)) {
								restoreFromDrag();
							} else {
								if (horizontalSwipe) {
									// A horizontal swipe closes the player when it is a fling,
									// meaning under 150 ms and over 10% of the screen width in
									// either direction. It also closes the player when released in
									// the outer 10% at either edge. With a 1080 px width, that
									// means moving over 108 px, or releasing at x below 108 or
									// above 972. Otherwise the box slides back to its target
									// position.
									long gap = System.currentTimeMillis() - touchDownTime;
									if (gap < 150 && (touchDownX - x2 > mainLayout.getScreenWidth() * 0.1 || touchDownX
											- x2 < -mainLayout.getScreenWidth() * 0.1)) {
										restorePortrait();
									} else {
										if (x2 < mainLayout.getScreenWidth() * 0.1 || x2 > mainLayout.getScreenWidth() * 0.9)
											restorePortrait();
										else {
											touchHandler.smoothSlideViewTo(controlView, mainLayout.getTargetX(), mainLayout.getTargetY());
											invalidate();
											touchHandler.processTouchEvent(event);

										}
									}
								} else
									touchHandler.processTouchEvent(event);
							}
						}
					}
				} else {
					// Same release handling as above, for releases outside the video or on a
					// viewport that is not passive, but with no tap case.
					touchConsumed = false;
					if (mainLayout.isActionable()) {
						if (mainLayout.isWithinMoveBounds(x2, y2)) {
							restoreFromDrag();
						} else {
							if (horizontalSwipe) {
								long gap = System.currentTimeMillis() - touchDownTime;
								if (gap < 150 && (touchDownX - x2 > mainLayout.getScreenWidth() * 0.1 || touchDownX
										- x2 < -mainLayout.getScreenWidth() * 0.1)) {
									restorePortrait();
								} else {
									if (x2 < mainLayout.getScreenWidth() * 0.1 || x2 > mainLayout.getScreenWidth() * 0.9)
										restorePortrait();
									else {
										touchHandler.smoothSlideViewTo(controlView, mainLayout.getTargetX(), mainLayout.getTargetY());
										invalidate();
										touchHandler.processTouchEvent(event);
									}
								}
							} else
								touchHandler.processTouchEvent(event);
						}
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mainLayout.isActionable()) {
					if (mainLayout.isSwipeEnabled()) {
						// decide once per gesture whether it is a horizontal or a vertical swipe
						if (!horizontalSwipe && !verticalSwipe) {
							// Thresholds are raw pixels, 48 horizontally and 27 vertically.
							// Horizontal is tested first, so a diagonal move past both thresholds
							// counts as horizontal.
							if ((touchDownX - x2 > 48  || touchDownX - x2 < -48)) {
								horizontalSwipe = true;
								touchConsumed = true;
							} else if ((startY - y2 > 27 || startY - y2 < -27)) {
								verticalSwipe = true;
								touchConsumed = true;
							}
						}
						if (horizontalSwipe || verticalSwipe)
							touchHandler.processTouchEvent(event);

					} else {
						// Without swipes, any move over 20 px on either axis starts a drag, and
						// once started every later move is passed on.
						if ((touchDownX - x2 > 20 || touchDownX - x2 < -20)
								|| (startY - y2 > 20 || startY - y2 < -20)
								|| touchConsumed) {
							touchConsumed = true;
							touchHandler.processTouchEvent(event);
						}
					}

				}

				break;
			}

			// Taps are detected only while the viewport reports dragging.
			if (mainLayout.isDragging())
				gestureDetector.onTouchEvent(event);

		} catch (Exception e) {
		}

		boolean touchInVideo = isTouchInVideo((int) event.getX(), (int) event.getY());
		if (touchInVideo != false || mainLayout.isLocked())
			return true;

		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		initializeLayout();
	}

	public void setFullVideo(boolean forcePortrait) {
		try {
			if (controlView.isHidden())
				return;

			controlView.hideControls();

			// Bounds are saved only on the first lock, so repeated calls such as from rotation
			// keep the original inline size for restoreSavedSize.
			if (mainLayout.isLocked() == false) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) controlView.getLayoutParams();
				savedLeftMargin = lp.leftMargin;
				savedTopMargin = lp.topMargin;
				savedWidth = videoWidth;
				savedHeight = videoHeight;
			}

			mainLayout.setLocked(true);
			setBackgroundColor(Color.BLACK);

			// With the argument true, the box fits 16:9 into the recorded sizes swapped. For 1080
			// by 2340, 1080 * 16 / 9 = 1920 is below 2340, giving x 210, y 0 and a 1920 by 1080
			// box. For 1080 by 1800, 1920 is not below 1800, so the box is 1800 by 1012 at y 34.
			if (forcePortrait) {
				if (screenWidth * 16 / 9 < screenHeight) {
					int off = screenWidth * 16 / 9;
					applyVideoBounds(screenHeight / 2 - off / 2, 0, off, screenWidth);
				} else {
					int off = screenHeight * 9 / 16;
					applyVideoBounds(0, screenWidth / 2 - off / 2, screenHeight, off);
				}

			} else {
				// Otherwise a full-width 16:9 box is centred vertically: a width of 1080 gives a
				// height of 607, which on a 2340 height puts y at 867.
				int off = screenWidth * 9 / 16;
				applyVideoBounds(0, screenHeight / 2 - off / 2, screenWidth, off);

			}

			if (mainLayout.isPassive()) {
				controlView.collapse();
			}
			controlView.setDragMode(ViewportState.TouchMode.NONE);

		} catch (Exception e) {
		}
	}

	/**
	 * When the child is hidden, this first places it at the viewport's inline bounds with lock and
	 * active cleared. It then shows the child at the last applied size and passes it the source
	 * together with the viewport's ready flag.
	 */
	public void setPlayVideo(String url) {
		try {
			if (controlView.isHidden()) {
				mainLayout.setActive(false);
				mainLayout.setLocked(false);
				applyVideoBounds(mainLayout.getFinalX(), mainLayout.getFinalY(), mainLayout.getExtraWidth(),
						mainLayout.getExtraHeight());
			}

			controlView.showVideo(videoWidth, videoHeight);
			controlView.setSource(url, mainLayout.isReady());

		} catch (Exception e) {
		}
	}

	/**
	 * The string is parsed first, so invalid JSON is dropped even before initialization, when it
	 * would otherwise be stored. Each top-level key must hold an object, which a ParamValidator
	 * built with the screen size parses. The keys default, zoom, scroll and full each set their
	 * own part of pendingLayout, and other keys are ignored. A value that is not an object throws,
	 * leaving later keys unapplied although the tap count has already moved.
	 */
	public void setPlayerProperty(String url) {
		try {
			JSONObject root = new JSONObject(url);
			if (mainLayout == null) {
				pendingProperties = url;
				return;
			}

			if (pendingProperties.equals("") == false)
				pendingProperties = "";

			mainLayout.incrementTapCount();

			Iterator<String> iter = root.keys();
			pendingLayout.reset();

			while (iter.hasNext()) {
				String key = String.valueOf(iter.next());
				JSONObject obj = root.getJSONObject(key);
				ParamValidator window = new ParamValidator(mainLayout.getScreenWidth(), mainLayout.getScreenHeight());

				window.parse(obj);

				if (key.equals("default")) {
					pendingLayout.setAnchorFlags(window.posXPercent, window.posYPercent, window.posWidthPercent,
							window.posHeightPercent, window.mouseMode);
					pendingLayout.setMode(window.dragMode);
					pendingLayout.setOffsets(window.posX, window.posY, window.posWidth, window.posHeight);
					pendingLayout.setBounds(window.limitRect.left, window.limitRect.top, window.limitRect.right,
							window.limitRect.bottom);

				} else if (key.equals("zoom")) {
					pendingLayout.setOffsetFlags(window.posXPercent, window.posYPercent, window.posWidthPercent,
							window.posHeightPercent, window.mouseMode);
					pendingLayout.setLayout(window.dragMode, window.dragDirection, window.posX, window.posY,
							window.posWidth, window.posHeight);
					pendingLayout
							.setMoveBounds(window.renderRect.left, window.renderRect.top, window.renderRect.right,
									window.renderRect.bottom);

				} else if (key.equals("scroll")) {
					pendingLayout.setScaled(window.attach);
					pendingLayout.setClampRect(window.limitRect.left, window.limitRect.top, window.limitRect.right,
							window.limitRect.bottom);
					pendingLayout.setStartX(window.posX);
					pendingLayout.setStartY(window.posY);

				} else if (key.equals("full")) {
					pendingLayout.setAxisLocks(window.showStatus, window.mouseMode);
				}
			}

		} catch (JSONException e) {
		}

	}

	/**
	 * Nothing happens until a configuration has been staged, or when the JSON has an empty src. If
	 * the tap count has moved since the last call, pendingLayout is copied into mainLayout and the
	 * child is moved to the inline bounds, so staged settings take effect here. The method then
	 * stores callback pairs, an optional start position and the title, and plays the source.
	 */
	public void setPlayerVideo(String url) {
		
		if(mainLayout == null || mainLayout.getTapCount() == 0) {
			return;
		}

		try {
			JSONObject obj = new JSONObject(url);
			ParamValidator window = new ParamValidator(mainLayout.getScreenWidth(), mainLayout.getScreenHeight());

			window.parse(obj);
			if (window.src.equals(""))
			{
				return;
			}
			if (lastCount != mainLayout.getTapCount()) {
				lastCount = mainLayout.getTapCount();
				mainLayout.copyFrom(pendingLayout);
				applyVideoBounds(mainLayout.getFinalX(), mainLayout.getFinalY(), mainLayout.getExtraWidth(),
						mainLayout.getExtraHeight());
				mainLayout.setActive(false);
			}
			mainLayout.setReady(window.live);

			for (int i = 0; i < window.callbackNames.size(); i++) {
				// Callback names and values are paired by index.
				mainLayout.putValue(window.callbackNames.get(i), window.callbackValues.get(i));
			}

			Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			try {
				// A positive playerX scales the screen height below the status bar: 0.25 with a
				// 2000 px screen and an 80 px status bar gives 480. It also bumps the tap count,
				// so the next call copies pendingLayout again. pendingLayout takes the value only
				// when its clamped y is zero.
				if (Double.parseDouble(obj.getString("playerX")) > 0) {
					mainLayout.incrementTapCount();
					int rate = (int) (Double.parseDouble(obj.getString("playerX")) * (size.y - MainActivity.instance
							.getStatusBarHeight()));
					mainLayout.setStartY(rate);
					if (pendingLayout.clampedY() == 0)
						pendingLayout.setStartY(rate);
				}
			} catch (JSONException | NumberFormatException e) {

			}

			try {
				controlView.setTitleAndUrl(obj.getString("title"), obj.getString("linkUrl"), obj.getString("size"));
			} catch (JSONException e) {
				// A missing title, linkUrl or size falls back to a default title with full size.
				controlView.setTitleAndUrl("No Title", "", "full");
			}

			try {
				// encode only the last path segment of the source; a query string is kept as it is
				int q = window.src.indexOf('?');
				String query = q < 0 ? "" : window.src.substring(q);
				String[] index = (q < 0 ? window.src : window.src.substring(0, q)).split("/");
				index[index.length - 1] = URLEncoder.encode(index[index.length - 1], "UTF-8");
				String temp = "";
				for (int i = 0; i < index.length; i++) {
					temp += index[i];
					if (i < index.length - 1) {
						temp += "/";
					}
				}
					setPlayVideo(temp.replace("+", "%20") + query);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// A missing size key throws here, and the outer catch skips the sizing step.
			if (obj.getString("size").equals("full")) {
				setFullVideo(true);
			} else {
				// On the main page, the page is told the player's share of the usable height, for
				// example 480 / 1920 = 0.25. The viewport is then marked visible so that
				// restorePortrait later tells the page to show its area again.
				if (MainActivity.instance.getMainUrl().contains(AppConstants.MAIN_PAGE_URL)) {
					double increase = (double) mainLayout.getExtraHeight()
							/ (size.y - MainActivity.instance.getStatusBarHeight());
					MainActivity.instance.loadGoodsUrl("javascript:mainOnairHide(" + increase + ")");
					mainLayout.setVisible(true);
				}
			}

		} catch (JSONException e) {
		}
	}

	public void setMainWebView(WebScrollView wv) {
	}

	public void setOnChangeStyleListener(ChangeStyleListener webView) {
	}

}
