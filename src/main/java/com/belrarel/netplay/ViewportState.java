/*
 * Holds the placement, size, anchoring and touch-gesture state of a rectangular region on a screen
 * of known size, and answers whether it can currently be dragged, zoomed or repositioned. Plain
 * setters record raw values, while setOffsets and setLayout convert their coordinates using anchor
 * flags, so setAnchorFlags and setOffsetFlags must run before them to affect the result. clampedX
 * and clampedY derive a position from the start point, limited by clampRect, and getFinalX and
 * getFinalY add the stored offset to it. reset restores defaults, copyFrom resets and then copies
 * another instance, and lock or active changes are pushed to an optional listener.
 */
package com.belrarel.netplay;

import android.graphics.Rect;

import java.util.ArrayList;

public class ViewportState {

    private boolean allowHorizontal;
    private boolean allowVertical;
    private boolean active;
    private boolean autoAdjust;
    private Rect bounds;
    /**
     * A side set to -1 is unbounded in clampedX and clampedY; reset puts all four sides at -1.
     */
    private Rect clampRect;
    private Direction direction;
    private int extraHeight;
    private int extraWidth;
    private TouchMode gestureMode;
    private StateListener listener;
    /**
     * Anchor flags read by setOffsets; reset sets all of them to true, which leaves offsets
     * exactly as given.
     */
    private boolean locked, ready, scaled, visible, xOffsetByWidth,
            yOffsetByHeight, xFromRight, yFromBottom;
    /**
     * Anchor flags read by setLayout, with the same default of true from reset.
     */
    private boolean targetXOffsetByWidth,
            targetYOffsetByHeight, targetXFromRight, targetYFromBottom;
    private int offsetX, offsetY, panOffsetX, panOffsetY, screenHeight, screenWidth, startX, startY, targetHeight, targetWidth, targetX, targetY, tapCount;
    private TouchMode mode;
    private boolean moveCompleted;
    /**
     * A side set to -1 is not checked by isWithinMoveBounds. reset does not touch this rect, and a
     * new Rect is all zeros, so until setMoveBounds is called only the point (0,0) passes.
     */
    private Rect moveBounds;
    /**
     * keys and values are parallel lists: the value for keys.get(i) is values.get(i), kept aligned
     * by putValue and copyFrom.
     */
    private ArrayList<String> keys;
    private boolean dirty;
    private ArrayList<String> values;


    /**
     * The rects and lists are created before reset, which calls bounds.set and keys.clear on them.
     * The screen size is set before reset so that bounds covers the whole screen.
     */
    public ViewportState(int width, int height) {
        tapCount = 0;
        panOffsetX = 0;
        panOffsetY = 0;
        bounds = new Rect();
        moveBounds = new Rect();
        clampRect = new Rect();
        keys = new ArrayList<String>();
        values = new ArrayList<String>();
        dirty = false;
        visible = false;
        listener = null;
        setScreenSize(width, height);
        reset();
    }

    /**
     * True only when unlocked, idle (not active) and scaled; clampedX and clampedY use this to
     * decide whether a clamped position is computed.
     */
    public boolean canAdjustPosition() {
        if (locked
                || active
                || !scaled) {
            return false;
        }
        return true;
    }

    /**
     * While idle the decision uses mode, and while active it uses gestureMode; either being NONE
     * in its phase makes nothing actionable.
     */
    public boolean isActionable() {
        if (locked) return false;
        if (active == false
                && mode == TouchMode.NONE)
            return false;
        if (active == true
                && gestureMode == TouchMode.NONE)
            return false;

        return true;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isZooming() {
        if (locked) {
            return false;
        }
        if (!active) {
            return false;
        }
        if (gestureMode != TouchMode.ZOOM) {
            return false;
        }
        return true;
    }


    public void setScaled(boolean value) {
        scaled = value;
    }

    public void setMode(TouchMode value) {
        mode = value;
    }

    /**
     * Example: width 0 and height 90 give targetWidth 160. Integer division truncates, so height
     * 100 gives 1600/9 = 177. If both are 0, both stay 0.
     */
    public void setLayout(TouchMode gesture_mode, Direction direction, int x, int y, int width, int height) {

        try {
            gestureMode = gesture_mode;
            this.direction = direction;

            targetX = x;
            targetY = y;
            targetWidth = width;
            targetHeight = height;
            if (width == 0)
                targetWidth = height * 16 / 9;
            if (height == 0)
                targetHeight = width * 9 / 16;

            // With the flag cleared, x is mirrored against the screen width: screenWidth 1080 and
            // x 100 give 980. With the defaults from reset, x is kept as given.
            if (!targetXFromRight) {
                targetX = screenWidth - x;
            }
            if (!targetYFromBottom) {
                targetY = screenHeight - y;
            }

            // With targetXOffsetByWidth cleared, the width is subtracted after any mirroring: 980
            // minus a width of 160 gives 820.
            if (!targetXOffsetByWidth)
                targetX -= targetWidth;
            if (!targetYOffsetByHeight)
                targetY -= targetHeight;


        }
        catch(Exception e) { }
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setAxisLocks(boolean allowHorizontal, boolean allowVertical) {
        this.allowHorizontal = allowHorizontal;
        this.allowVertical = allowVertical;
    }

    /**
     * The field is updated before the listener runs, and any exception from the listener is
     * swallowed, so the new value stays in place regardless. The listener is called even when the
     * value does not change.
     */
    public void setLocked(boolean value) {
        locked = value;
        try {
            if (listener != null) {
                listener.onLockChanged(value);
            }
        } catch (Exception e) {
        }
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public void setActive(boolean value) {
        active = value;

        try {
            if (listener != null) {
                listener.onActiveChanged(value);
            }
        } catch (Exception e) {
        }

    }

    public void setBounds(int left, int top, int right, int bottom) {
        try {
            bounds.set(left, top, right, bottom);
        } catch (Exception e) {
        }
    }

    public void setClampRect(int left, int top, int right, int bottom) {
        try {
            clampRect.set(left, top, right, bottom);
        } catch (Exception e) {
        }
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setListener(StateListener value) {
        listener = value;
    }

    /**
     * Works like setLayout but fills offsetX, offsetY, extraWidth and extraHeight using the anchor
     * flags from setAnchorFlags. Example: with yFromBottom cleared, screenHeight 1920 and y 200,
     * offsetY becomes 1720. With yOffsetByHeight also cleared and extraHeight 300, it becomes
     * 1420.
     */
    public void setOffsets(int x, int y, int width, int height) {
        try {
            offsetX = x;
            offsetY = y;
            extraWidth = width;
            extraHeight = height;

            // a missing dimension is derived from the other one at 16:9
            if (extraWidth == 0)
                extraWidth = extraHeight * 16 / 9;
            if (extraHeight == 0)
                extraHeight = extraWidth * 9 / 16;

            if (!xFromRight) {
                offsetX = screenWidth - x;
            }
            if (!yFromBottom) {
                offsetY = screenHeight - y;
            }
            if (!xOffsetByWidth)
                offsetX -= extraWidth;
            if (!yOffsetByHeight)
                offsetY -= extraHeight;
        } catch (Exception e) {
        }
    }

    public void setAnchorFlags(boolean xFromRight, boolean yFromBottom, boolean xOffsetByWidth,
                               boolean yOffsetByHeight, boolean autoAdjust) {
        this.xFromRight = xFromRight;
        this.yFromBottom = yFromBottom;
        this.xOffsetByWidth = xOffsetByWidth;
        this.yOffsetByHeight = yOffsetByHeight;
        this.autoAdjust = autoAdjust;
    }

    /**
     * Besides the four setLayout flags, this also sets moveCompleted, which ends dragging in
     * isDragging and can make isPassive true while active.
     */
    public void setOffsetFlags(boolean targetXFromRight, boolean targetYFromBottom, boolean targetXOffsetByWidth,
                               boolean targetYOffsetByHeight, boolean moveCompleted) {
        this.targetXFromRight = targetXFromRight;
        this.targetYFromBottom = targetYFromBottom;
        this.targetXOffsetByWidth = targetXOffsetByWidth;
        this.targetYOffsetByHeight = targetYOffsetByHeight;
        this.moveCompleted = moveCompleted;
    }

    public void incrementTapCount() {
        tapCount++;
    }

    public void setMoveBounds(int left, int top, int right, int bottom) {
        try {
            moveBounds.set(left, top, right, bottom);
        } catch (Exception e) {
        }
    }

    public void setStartX(int value) {
        startX = value;
    }

    public void setStartY(int value) {
        startY = value;
    }

    /**
     * indexOf is a linear search. An existing key has its value replaced in place, and a new key
     * is appended to both lists at the same index, keeping them aligned.
     */
    public void putValue(String key, String value) {
        try {
            int index = keys.indexOf(key);
            if (index == -1) {
                int insert_index = keys.size();
                keys.add(insert_index, key);
                values.add(insert_index, value);
            } else {
                values.set(index, value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * reset runs first, and then every copied field is overwritten. Screen size, visible,
     * listener, tapCount and the pan offsets keep this instance's values. Rects are copied with
     * set and list entries are added one by one, so the two states share no Rect or list. If
     * otherState is null, the exception is swallowed and this state is left at its reset defaults.
     */
    public void copyFrom(ViewportState otherState) {
        reset();
        try {
            ready = otherState.ready;
            xFromRight = otherState.xFromRight;
            yFromBottom = otherState.yFromBottom;
            xOffsetByWidth = otherState.xOffsetByWidth;
            yOffsetByHeight = otherState.yOffsetByHeight;
            targetXFromRight = otherState.targetXFromRight;
            targetYFromBottom = otherState.targetYFromBottom;
            targetXOffsetByWidth = otherState.targetXOffsetByWidth;
            targetYOffsetByHeight = otherState.targetYOffsetByHeight;
            autoAdjust = otherState.autoAdjust;
            mode = otherState.mode;

            offsetX = otherState.offsetX;
            offsetY = otherState.offsetY;
            extraWidth = otherState.extraWidth;
            extraHeight = otherState.extraHeight;

            active = otherState.active;
            moveCompleted = otherState.moveCompleted;
            direction = otherState.direction;
            gestureMode = otherState.gestureMode;
            targetX = otherState.targetX;
            targetY = otherState.targetY;
            targetWidth = otherState.targetWidth;
            targetHeight = otherState.targetHeight;

            scaled = otherState.scaled;

            locked = otherState.locked;
            allowHorizontal = otherState.allowHorizontal;
            allowVertical = otherState.allowVertical;

            bounds.set(otherState.bounds);
            clampRect.set(otherState.clampRect);

            moveBounds.set(otherState.moveBounds);

            keys.clear();
            values.clear();
            for (int i = 0; i < otherState.keys.size(); i++) {
                keys.add(i, otherState.keys.get(i));
                values.add(i, otherState.values.get(i));
            }

            startX = otherState.startX;
            startY = otherState.startY;
        } catch (Exception e) { }
    }

    public boolean isChanged() {
        return dirty;
    }

    public TouchMode getMode() {
        return mode;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public Rect getClampRect() {
        return clampRect;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Equals offsetX alone whenever clampedX falls back to 0.
     */
    public int getFinalX() {
        return offsetX + clampedX();
    }

    public int getTargetX() {
        return targetX;
    }

    public int getFinalY() {
        return offsetY + clampedY();
    }

    public int getTargetY() {
        return targetY;
    }

    public int getTapCount() {
        return tapCount;
    }

    /**
     * The position is computed when canAdjustPosition holds or during an active, scaled zoom;
     * otherwise the result is 0. Example: clampRect left 0 and right 1080, extraWidth 300, startX
     * 900, with no pan offset: 900+300 exceeds 1080, so the result is 780. The left edge is
     * applied before the right edge, so when clampRect is narrower than extraWidth, the right edge
     * decides.
     */
    public int clampedX() {
        try {
            if (canAdjustPosition() || (active && gestureMode == TouchMode.ZOOM && scaled)) {
                int result = startX - panOffsetX;
                Rect clampRect = getClampRect();
                if (clampRect.left != -1 && result < clampRect.left) {
                    result = clampRect.left;
                }
                if (clampRect.right != -1 && result + extraWidth > clampRect.right) {
                    result = clampRect.right - extraWidth;
                }

                return result;
            }
        } catch (Exception e) { }
        return 0;
    }

    /**
     * Same rule as clampedX on the vertical axis, using top, bottom and extraHeight.
     */
    public int clampedY() {
        try {
            if (canAdjustPosition() || (active && gestureMode == TouchMode.ZOOM && scaled)) {
                int result = startY - panOffsetY;
                Rect clampRect = getClampRect();
                if (clampRect.top != -1 && result < clampRect.top) {
                    result = clampRect.top;
                }
                if (clampRect.bottom != -1 && result + extraHeight > clampRect.bottom) {
                    result = clampRect.bottom - extraHeight;
                }

                return result;
            }
        } catch (Exception e) { }
        return 0;
    }

    public int getExtraWidth() {
        return extraWidth;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    /**
     * Defaults: unlocked, idle, unscaled, ZOOM in both modes, DOWN, vertical swipes only, zero
     * offsets and sizes, and no clamping. moveBounds, screen size, visible, tapCount and listener
     * are not changed, and the listener is not told about the lock or active values being cleared.
     */
    public void reset() {
        try {
            ready = true;
            xFromRight = true;
            yFromBottom = true;
            xOffsetByWidth = true;
            yOffsetByHeight = true;
            targetXFromRight = true;
            targetYFromBottom = true;
            targetXOffsetByWidth = true;
            targetYOffsetByHeight = true;
            autoAdjust = true;
            mode = TouchMode.ZOOM;

            offsetX = 0;
            offsetY = 0;
            extraWidth = 0;
            extraHeight = 0;

            // Uses the current screen size, so setScreenSize must come first for bounds to match a
            // new screen.
            bounds.set(0, 0, screenWidth, screenHeight);
            active = false;
            moveCompleted = false;
            direction = Direction.DOWN;
            gestureMode = TouchMode.ZOOM;
            targetX = 0;
            targetY = 0;
            targetWidth = 0;
            targetHeight = 0;

            scaled = false;

            clampRect.set(-1, -1, -1, -1);

            locked = false;
            allowHorizontal = false;
            allowVertical = true;

            if(keys.isEmpty() == false)
                keys.clear();
            if(values.isEmpty() == false)
                values.clear();

            startX = 0;
            startY = 0;
        } catch(Exception e) { }
    }

    /**
     * A drag lasts only while unlocked and active in MOVE mode; setting moveCompleted through
     * setOffsetFlags ends it.
     */
    public boolean isDragging() {
        if (locked) {
            return false;
        }
        if (!active) {
            return false;
        }
        if (moveCompleted) {
            return false;
        }
        if (gestureMode != TouchMode.MOVE) {
            return false;
        }
        return true;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Swipes are judged by axis while either axis is allowed (setAxisLocks). */
    public boolean isSwipeEnabled() {
        return allowHorizontal || allowVertical;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The order of checks matters. A lock with vertical swipes allowed, or an active state whose
     * move has completed, returns true before the general rule. Otherwise the state is passive
     * only when unlocked, idle and autoAdjust is set, which is the case right after reset.
     */
    public boolean isPassive() {
        if (locked && allowVertical) {
            return true;
        }
        if (active && moveCompleted) {
            return true;
        }
        if (locked || active || !autoAdjust) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same lock, active and MOVE conditions as isDragging, but ignores moveCompleted.
     * Edges are inclusive, so a point exactly on moveBounds.right still passes.
     */
    public boolean isWithinMoveBounds(int clientX, int clientY) {

        if (locked) {
            return false;
        }
        if (!active) {
            return false;
        }
        if (gestureMode != TouchMode.MOVE) {
            return false;
        }
        if (moveBounds.left != -1 && moveBounds.left > clientX) {
            return false;
        }
        if (moveBounds.top != -1 && moveBounds.top > clientY) {
            return false;
        }
        if (moveBounds.right != -1 && moveBounds.right < clientX) {
            return false;
        }
        if (moveBounds.bottom != -1 && moveBounds.bottom < clientY) {
            return false;
        }
        return true;
    }

    /**
     * Called synchronously from setLocked and setActive with the new value.
     */
    public interface StateListener {
        void onLockChanged(boolean isLocked);

        void onActiveChanged(boolean isActive);
    }

    public enum Direction {
        UP, DOWN
    }

    /**
     * NONE makes isActionable false in the phase it governs. ZOOM and MOVE select the branches
     * taken in isZooming, isDragging, isWithinMoveBounds and the clamp methods.
     */
    public enum TouchMode {
        NONE, MOVE, ZOOM
    }


}
