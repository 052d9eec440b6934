/*
 * Reads a player configuration from a JSON object into public fields that callers read afterwards.
 * The constructor fills defaults and records the screen size, which parse uses to turn fractional
 * values into pixels. parse walks the top-level keys and ignores names it does not know. For the
 * nested objects pmode, position, limit, rarea and callback, it walks their keys too. A field
 * keeps its default, or the value an earlier key gave it, wherever a key is missing or its string
 * is not one of the accepted words.
 */
package com.belrarel.netplay;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * parse can be called more than once. Each call overwrites only the fields whose keys it finds,
 * except the callback lists, which keep growing.
 */
public class ParamValidator {
    /**
     * Screen size in pixels, fixed at construction. Fractional horizontal values are multiplied by
     * screenWidth and fractional vertical ones by screenHeight.
     */
    public int screenWidth;
    public int screenHeight;
    public boolean live;
    /**
     * Set from "src" exactly as given; it stays the empty string until a "src" key is parsed.
     */
    public String src;
    /**
     * Pixel position and size, either given directly or computed from a fraction of the screen
     * size by the "position" branch of parse.
     */
    public int posX;
    /**
     * The percent flags are set from "pmode", where "p" gives true and "r" gives false. Position
     * values decide between pixels and fraction by their own text, independent of these flags.
     */
    public boolean posXPercent;
    public int posY;
    public boolean posYPercent;
    public int posWidth;
    public boolean posWidthPercent;
    public int posHeight;
    public boolean posHeightPercent;
    /**
     * Set from the boolean "mmode" key; true by default.
     */
    public boolean mouseMode;
    public Rect limitRect = new Rect();
    /**
     * Filled from "rarea" the same way limitRect is filled from "limit". Its sides start at 0,
     * since only new Rect() sets them.
     */
    public Rect renderRect = new Rect();
    public boolean attach;
    public boolean showStatus;
    /**
     * Defaults to ZOOM. "dmode" accepts "none", "move" and "zoom"; any other word leaves the
     * current mode.
     */
    public ViewportState.TouchMode dragMode;
    /**
     * Defaults to DOWN and changes only through "dtype".
     */
    public ViewportState.Direction dragDirection;
    /**
     * Parallel lists: entry i of callbackNames belongs with entry i of callbackValues.
     */
    public ArrayList<String> callbackNames;
    public ArrayList<String> callbackValues;

    /**
     * Only stores the screen size and fills in defaults; nothing is parsed here. The screen size
     * must be right before parse runs, because fractions are scaled by it.
     */
    public ParamValidator(final int screenWidth, final int screenHeight) {
        this.callbackNames = new ArrayList<String>();
        this.callbackValues = new ArrayList<String>();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.src = "";
        this.live = true;
        this.attach = false;
        this.posXPercent = true;
        this.posYPercent = true;
        this.posWidthPercent = true;
        this.posHeightPercent = true;
        this.mouseMode = true;
        // Every side starts at -1. parse overwrites only the sides named in "limit".
        this.limitRect.set(-1, -1, -1, -1);
        this.showStatus = false;
        this.dragMode = ViewportState.TouchMode.ZOOM;
        this.dragDirection = ViewportState.Direction.DOWN;
        this.posX = 0;
        this.posY = 0;
        this.posWidth = 0;
        this.posHeight = 0;
        if (!this.callbackNames.isEmpty()) {
            this.callbackNames.clear();
        }
        if (!this.callbackValues.isEmpty()) {
            this.callbackValues.clear();
        }
    }

    /**
     * Fields are assigned as each key is reached, so a failure partway keeps the earlier
     * assignments and skips the rest. Only JSONException is caught. A position or rectangle value
     * that is not a number makes parseInt or parseFloat throw NumberFormatException out of this
     * method.
     */
    public void parse(final JSONObject jsonObject) {
        try {
            // Each top-level name occurs once in a JSONObject, and each branch writes its own
            // fields, so the iteration order does not change the result.
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String name = keys.next();
                if (name.equals("src")) {
                    this.src = jsonObject.getString(name);
                } else if (name.equals("pmode")) {
                    // pmode maps x, y, w and h to "p" or "r". Other names and other words reach a
                    // continue and leave the flags unchanged.
                    final JSONObject jsonObject2 = jsonObject.getJSONObject(name);
                    final Iterator<String> keys2 = jsonObject2.keys();
                    while (keys2.hasNext()) {
                        final String name2 = keys2.next();
                        final String string = jsonObject2.getString(name2);
                        if (name2.equals("x")) {
                            if (string.equals("p")) {
                                this.posXPercent = true;
                            } else {
                                if (!string.equals("r")) {
                                    continue;
                                }
                                this.posXPercent = false;
                            }
                        } else if (name2.equals("y")) {
                            if (string.equals("p")) {
                                this.posYPercent = true;
                            } else {
                                if (!string.equals("r")) {
                                    continue;
                                }
                                this.posYPercent = false;
                            }
                        } else if (name2.equals("w")) {
                            if (string.equals("p")) {
                                this.posWidthPercent = true;
                            } else {
                                if (!string.equals("r")) {
                                    continue;
                                }
                                this.posWidthPercent = false;
                            }
                        } else {
                            if (!name2.equals("h")) {
                                continue;
                            }
                            if (string.equals("p")) {
                                this.posHeightPercent = true;
                            } else {
                                if (!string.equals("r")) {
                                    continue;
                                }
                                this.posHeightPercent = false;
                            }
                        }
                    }
                } else if (name.equals("mmode")) {
                    // A value that getBoolean cannot read as a boolean throws JSONException, which
                    // ends the whole parse at this key.
                    this.mouseMode = jsonObject.getBoolean(name);
                } else {
                    // Each accepted word sets dragMode and moves on with continue. An unknown word
                    // such as "pan" changes nothing.
                    if (name.equals("dmode")) {
                        final String string2 = jsonObject.getString(name);
                        if (string2.equals("none")) {
                            this.dragMode = ViewportState.TouchMode.NONE;
                            continue;
                        }
                        if (string2.equals("move")) {
                            this.dragMode = ViewportState.TouchMode.MOVE;
                            continue;
                        }
                        if (!string2.equals("zoom")) {
                            continue;
                        }
                        this.dragMode = ViewportState.TouchMode.ZOOM;
                        continue;
                    } else {
                        // Only "up" and "down" change dragDirection; any other word keeps the
                        // current value.
                        if (name.equals("dtype")) {
                            final String string3 = jsonObject.getString(name);
                            if (string3.equals("up")) {
                                this.dragDirection = ViewportState.Direction.UP;
                                continue;
                            }
                            if (string3.equals("down")) {
                                this.dragDirection = ViewportState.Direction.DOWN;
                                continue;
                            }
                            continue;
                        }
                        // Each of x, y, w and h is a pixel count unless its text contains a dot,
                        // in which case it is a fraction of the screen. With screenWidth 1080, x
                        // "0.25" gives (int)(1080 * 0.25) = 270, and x "270" gives 270 directly.
                        if (name.equals("position")) {
                            final JSONObject jsonObject3 = jsonObject.getJSONObject(name);
                            final Iterator<String> keys3 = jsonObject3.keys();
                            while (keys3.hasNext()) {
                                final String name3 = keys3.next();
                                final String string4 = jsonObject3.getString(name3);
                                if (name3.equals("x")) {
                                    // The cast truncates toward zero, so 1080 * 0.333 = 359.64
                                    // becomes 359. x and w scale by screenWidth, y and h by
                                    // screenHeight.
                                    if (string4.indexOf(".") != -1) {
                                        this.posX = (int)(this.screenWidth * Float.parseFloat(string4));
                                    } else {
                                        this.posX = Integer.parseInt(string4);
                                    }
                                } else if (name3.equals("y")) {
                                    if (string4.indexOf(".") != -1) {
                                        this.posY = (int)(this.screenHeight * Float.parseFloat(string4));
                                    } else {
                                        this.posY = Integer.parseInt(string4);
                                    }
                                } else if (name3.equals("w")) {
                                    if (string4.indexOf(".") != -1) {
                                        this.posWidth = (int)(this.screenWidth * Float.parseFloat(string4));
                                    } else {
                                        this.posWidth = Integer.parseInt(string4);
                                    }
                                } else {
                                    if (!name3.equals("h")) {
                                        continue;
                                    }
                                    if (string4.indexOf(".") != -1) {
                                        this.posHeight = (int)(this.screenHeight * Float.parseFloat(string4));
                                    } else {
                                        this.posHeight = Integer.parseInt(string4);
                                    }
                                }
                            }
                        } else if (name.equals("attach")) {
                            // Set from the boolean "attach" key; false by default.
                            this.attach = jsonObject.getBoolean(name);
                        } else {
                            // Keys l, t, r and b set the sides of limitRect with the same dot rule
                            // as position. l and r scale by screen width, t and b by screen
                            // height, and other names are skipped.
                            if (name.equals("limit")) {
                                final JSONObject jsonObject4 = jsonObject.getJSONObject(name);
                                final Iterator<String> keys4 = jsonObject4.keys();
                                while (keys4.hasNext()) {
                                    final String name4 = keys4.next();
                                    final String string5 = jsonObject4.getString(name4);
                                    if (name4.equals("l")) {
                                        if (string5.indexOf(".") != -1) {
                                            this.limitRect.left = (int)(this.screenWidth * Float.parseFloat(string5));
                                        } else {
                                            this.limitRect.left = Integer.parseInt(string5);
                                        }
                                    } else if (name4.equals("t")) {
                                        if (string5.indexOf(".") != -1) {
                                            this.limitRect.top = (int)(this.screenHeight * Float.parseFloat(string5));
                                        } else {
                                            this.limitRect.top = Integer.parseInt(string5);
                                        }
                                    } else if (name4.equals("r")) {
                                        if (string5.indexOf(".") != -1) {
                                            this.limitRect.right = (int)(this.screenWidth * Float.parseFloat(string5));
                                        } else {
                                            this.limitRect.right = Integer.parseInt(string5);
                                        }
                                    } else {
                                        if (!name4.equals("b")) {
                                            continue;
                                        }
                                        if (string5.indexOf(".") != -1) {
                                            this.limitRect.bottom = (int)(this.screenHeight * Float.parseFloat(string5));
                                        } else {
                                            this.limitRect.bottom = Integer.parseInt(string5);
                                        }
                                    }
                                }
                                continue;
                            }
                            // Same rules as limit, written into renderRect; sides not named keep
                            // their previous values.
                            if (name.equals("rarea")) {
                                final JSONObject jsonObject5 = jsonObject.getJSONObject(name);
                                final Iterator<String> iterator = jsonObject5.keys();
                                while (iterator.hasNext()) {
                                    final String s = iterator.next();
                                    final String string6 = jsonObject5.getString(s);
                                    if (s.equals("l")) {
                                        if (string6.indexOf(".") != -1) {
                                            this.renderRect.left = (int)(this.screenWidth * Float.parseFloat(string6));
                                        } else {
                                            this.renderRect.left = Integer.parseInt(string6);
                                        }
                                    } else if (s.equals("t")) {
                                        if (string6.indexOf(".") != -1) {
                                            this.renderRect.top = (int)(this.screenHeight * Float.parseFloat(string6));
                                        } else {
                                            this.renderRect.top = Integer.parseInt(string6);
                                        }
                                    } else if (s.equals("r")) {
                                        if (string6.indexOf(".") != -1) {
                                            this.renderRect.right = (int)(this.screenWidth * Float.parseFloat(string6));
                                        } else {
                                            this.renderRect.right = Integer.parseInt(string6);
                                        }
                                    } else {
                                        if (!s.equals("b")) {
                                            continue;
                                        }
                                        if (string6.indexOf(".") != -1) {
                                            this.renderRect.bottom = (int)(this.screenHeight * Float.parseFloat(string6));
                                        } else {
                                            this.renderRect.bottom = Integer.parseInt(string6);
                                        }
                                    }
                                }
                                continue;
                            }
                            // showStatus is false unless "status" says otherwise.
                            if (name.equals("status")) {
                                this.showStatus = jsonObject.getBoolean(name);
                                continue;
                            }
                            // live is true unless "live" says otherwise.
                            if (name.equals("live")) {
                                this.live = jsonObject.getBoolean(name);
                                continue;
                            }
                            // Only "callback" remains; any other unknown top-level name reaches
                            // this continue and is ignored.
                            if (!name.equals("callback")) {
                                continue;
                            }
                            // Every name and value pair of the callback object is appended, with
                            // no check for duplicates, so parsing the same input twice lists each
                            // callback twice.
                            final JSONObject jsonObject6 = jsonObject.getJSONObject(name);
                            final Iterator<String> keys5 = jsonObject6.keys();
                            while (keys5.hasNext()) {
                                final String name5 = keys5.next();
                                final String string7 = jsonObject6.getString(name5);
                                // Inserting both entries at the old size appends them to the ends,
                                // so the two lists stay the same length with matching indexes.
                                final int size = this.callbackNames.size();
                                this.callbackNames.add(size, name5);
                                this.callbackValues.add(size, string7);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
        }
    }
}
