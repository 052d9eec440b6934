package com.tms.sdk.popup;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/** Contrast helpers for colourised notifications (WCAG contrast ratio, lightness steps). */
public class ColorContrast {

    public static double calculateLuminance(int color) {
        return ColorUtils.calculateLuminance(color);
    }

    public static double calculateContrast(int foreground, int background) {
        return ColorUtils.calculateContrast(ColorUtils.setAlphaComponent(foreground, 255),
                ColorUtils.setAlphaComponent(background, 255));
    }

    public static boolean satisfiesTextContrast(int background, int foreground) {
        return calculateContrast(foreground, background) >= 4.5;
    }

    /** Darkens (findFg) the colour in LAB lightness until it reaches minRatio against other. */
    public static int findContrastColor(int color, int other, boolean findFg, double minRatio) {
        return step(color, other, minRatio, -1);
    }

    /** Lightens the colour until it reaches minRatio against a dark other. */
    public static int findContrastColorAgainstDark(int color, int other, boolean findFg, double minRatio) {
        return step(color, other, minRatio, +1);
    }

    private static int step(int color, int other, double minRatio, int dir) {
        double[] lab = new double[3];
        ColorUtils.colorToLAB(color, lab);
        int c = color;
        for (int i = 0; i < 100 && calculateContrast(c, other) < minRatio; i++) {
            lab[0] = Math.max(0, Math.min(100, lab[0] + dir));
            c = ColorUtils.LABToColor(lab[0], lab[1], lab[2]);
        }
        return c;
    }

    /** The colour with its LAB lightness moved by amount (-100..100). */
    public static int changeColorLightness(int color, int amount) {
        double[] lab = new double[3];
        ColorUtils.colorToLAB(color, lab);
        lab[0] = Math.max(0, Math.min(100, lab[0] + amount));
        return ColorUtils.LABToColor(lab[0], lab[1], lab[2]);
    }

    /** The colour as shown: opaque, alpha dropped. */
    public static int resolveColor(Context context, int color) {
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }
}
