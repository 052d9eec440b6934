/*
 * Derives three colors from a bitmap for a popup: a dominant background color, an accent
 * (adjustedColor) and a text color, all computed once in the constructor. extractColors draws the
 * image into a sample bitmap of at most 150×150 pixels of area and calls calculateDominantColor on
 * its left half. It then builds a second Palette over the right 60% of the image, with a hue
 * filter and a contrast filter. pickColorFromSwatches and chooseSwatchColor pick one swatch color
 * from that palette, and adjustContrast turns it into adjustedColor and textColor against the
 * dominant color. dominantColor, dominantHsl and textColor are fields shared between these steps
 * and the filters.
 */
package com.tms.sdk.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.palette.graphics.Palette;

import java.util.List;

public class ColorExtractor {

    /**
     * Wraps the constructor's bitmap; each sampling pass resets its bounds before drawing it.
     */
    private Drawable drawable;
    private int dominantColor;
    private int adjustedColor;
    /**
     * Hue reference for the hue filter in extractColors, set by calculateDominantColor. It stays
     * null when there is no dominant swatch or when the returned color is a near-black or
     * near-white dominant, and null turns that filter off.
     */
    private float[] dominantHsl = null;
    private int textColor;
    private Context context;


    /**
     * All extraction runs synchronously here on the calling thread, so the getters already hold
     * their final values once construction returns.
     */
    public ColorExtractor(Context context, Bitmap bitmap) {
        this.context = context;
        this.drawable = new BitmapDrawable(context.getResources(), bitmap);
        extractColors();
    }


    /**
     * Per-thread scratch array for Lab conversion, so getLightness allocates no array per call;
     * each call overwrites the same three values.
     */
    private static final ThreadLocal<double[]> labBuffer = new ThreadLocal<>();

    private Palette.Filter filter = new Palette.Filter() {

        @Override
        public boolean isAllowed(int rgb, float[] hsl) {
            // Reads dominantColor and textColor from the fields when the palette runs this filter.
            // In extractColors that happens after dominantColor is set and before adjustContrast
            // assigns textColor.
            int finalColor = getDominantColor();

            double contrast = ColorContrast.calculateContrast(finalColor, textColor);

            // While the contrast is too low, only the dominant color passes.
            if (contrast < 4.5) {
                if (rgb != finalColor) {
                    return false;
                }
            }

            return true;
        }

    };

    /**
     * Tries the first group's winner (darkVibrant or vibrant, by population), then the second
     * group's winner (muted or darkMuted, by weighted saturation), then the dominant swatch if it
     * is usable, and finally fallbackColor. A chosen swatch that is tiny next to the dominant one
     * gives way to it.
     */
    private int chooseSwatchColor(Palette.Swatch darkVibrant, Palette.Swatch vibrant, Palette.Swatch darkMuted, Palette.Swatch muted, Palette.Swatch dominant, int fallbackColor) {
        Palette.Swatch primary = pickPrimarySwatch(darkVibrant, vibrant);

        if (primary == null) {
            Palette.Swatch secondary = pickUsableSwatch(muted, darkMuted);
            if (secondary != null) {
                primary = secondary;
            }
        }

        if (primary != null) {
            if (dominant == primary) {
                return primary.getRgb();
            } else {
                // Example: a primary population of 50 against a dominant of 6000 gives about
                // 0.008, under 0.01, so a dominant with saturation 0.3 wins; a primary of 120
                // gives 0.02 and primary is kept.
                float dominantVsPrimary = (float) primary.getPopulation() / dominant.getPopulation();

                if (dominantVsPrimary < 0.01f && dominant.getHsl()[1] > 0.19f) {
                    // If the dominant color is saturated above 19% and the chosen one is
                    // under 1% as prominent, use dominant
                    return dominant.getRgb();
                } else {
                    return primary.getRgb();
                }
            }
        } else {
            if (isUsableSwatch(dominant)) {
                return dominant.getRgb();
            } else {
                return fallbackColor;
            }
        }
    }

    /**
     * Returns the usable swatch with the larger population; ties go to primary, since the
     * proportion is then exactly 1. Example: populations 300 and 600 give 0.5, so secondary is
     * returned.
     */
    private Palette.Swatch pickPrimarySwatch(Palette.Swatch primary, Palette.Swatch secondary) {
        boolean primaryAvailable = isUsableSwatch(primary);
        boolean secondaryAvailable = isUsableSwatch(secondary);

        if (primaryAvailable && secondaryAvailable) {
            float proportion = (float) primary.getPopulation() / secondary.getPopulation();

            if (proportion < 1) {
                return secondary;
            } else {
                return primary;
            }
        } else if (primaryAvailable) {
            return primary;
        } else if (secondaryAvailable) {
            return secondary;
        }

        return null;
    }

    private Palette.Swatch pickUsableSwatch(Palette.Swatch primary, Palette.Swatch secondary) {
        boolean primaryAvailable = isUsableSwatch(primary);
        boolean secondaryAvailable = isUsableSwatch(secondary);

        if (primaryAvailable && secondaryAvailable) {
            // Saturation of primary weighted by its population relative to secondary
            float scoredPrimary = primary.getHsl()[1] * ((float) primary.getPopulation() / secondary.getPopulation());
            float scoredSecondary = secondary.getHsl()[1];

            // Example: primary saturation 0.6 with population 200, against secondary saturation
            // 0.5 with population 400, scores 0.6 × 0.5 = 0.3, below 0.5, so secondary wins; ties
            // also go to secondary.
            if (scoredPrimary > scoredSecondary) {
                return primary;
            } else {
                return secondary;
            }
        } else if (primaryAvailable) {
            return primary;
        } else if (secondaryAvailable) {
            return secondary;
        }

        return null;
    }

    /**
     * A swatch is usable when its population exceeds 0.2% of the 150×150 sample area, that is,
     * roughly more than 45 pixels; null is never usable.
     */
    private boolean isUsableSwatch(Palette.Swatch swatch) {
        return swatch != null && (swatch.getPopulation() / (float) (150 * 150)) > 0.002;
    }

    /**
     * Light means a Lab L component above 50, read through getLightness.
     */
    private static boolean isLightColor(int color) {
        return getLightness(color) > 0.5;
    }

    /**
     * HSL lightness at or below 0.08 counts as near black, and at or above 0.90 as near white.
     */
    private boolean isNearBlackOrWhite(float[] hsl) {
        return isTooDark(hsl) || isTooLight(hsl);
    }

    private boolean isTooDark(float[] hsl) {
        return (hsl[2] <= 8f / 100f);
    }

    private boolean isTooLight(float[] hsl) {
        return (hsl[2] >= 90f / 100f);
    }

    private static double getLightness(int color) {
        // The buffer is shared per thread, so result[0] must be read before any other Lab
        // conversion runs on this thread.
        final double[] result = getLabBuffer();
        toLab(color, result);
        // Component in range [0..100], scaled to [0..1]
        return result[0] / 100;
    }

    /**
     * For a light dominant color, the darkVibrant and darkMuted slots hold the dark swatches and
     * black is the fallback. For a dark one, those same slots hold the light swatches and the
     * fallback is white.
     */
    private int pickColorFromSwatches(int dominantColor, Palette palette) {
        Palette.Swatch darkVibrant;
        Palette.Swatch vibrant = palette.getVibrantSwatch();
        Palette.Swatch darkMuted;
        Palette.Swatch muted = palette.getMutedSwatch();
        Palette.Swatch dominant = palette.getDominantSwatch();
        int fallbackColor;

        if (ColorExtractor.isLightColor(dominantColor)) {
            darkVibrant = palette.getDarkVibrantSwatch();
            darkMuted = palette.getDarkMutedSwatch();
            fallbackColor = 0xFF000000;
        } else {
            darkVibrant = palette.getLightVibrantSwatch();
            darkMuted = palette.getLightMutedSwatch();
            fallbackColor = 0xFFFFFFFF;
        }

        return chooseSwatchColor(darkVibrant, vibrant, darkMuted, muted, dominant, fallbackColor);
    }

    /**
     * The target is a 4.5:1 ratio against
     * dominantColor. textColor ends up as adjustedColor shifted by -20 when the foreground goes
     * darker or +10 when lighter, or stays the extracted color when no correction is needed.
     */
    private void adjustContrast(int dominantColor, int extractedColor) {
        double L1 = ColorContrast.calculateLuminance(dominantColor);
        double L2 = ColorContrast.calculateLuminance(extractedColor);
        double contrast = ColorContrast.calculateContrast(extractedColor, dominantColor);

        // A darker foreground is chosen when the dominant color is brighter than the extracted one
        // and black text passes on it, or when it is not brighter but white text fails on it.
        // Otherwise the search goes toward lighter colors.
        boolean foregroundIsDarker = (L1 > L2 && ColorContrast.satisfiesTextContrast(dominantColor, Color.BLACK)) ||
                (L1 <= L2 && !ColorContrast.satisfiesTextContrast(dominantColor, Color.WHITE));


        // Target contrast ratio
        double targetRatio = 4.5;


        if (contrast < targetRatio) {
            if (foregroundIsDarker) {
                this.adjustedColor = ColorContrast.findContrastColor(extractedColor, dominantColor, true, targetRatio);
                this.textColor = ColorContrast.changeColorLightness(this.adjustedColor, -20);
            } else {
                this.adjustedColor = ColorContrast.findContrastColorAgainstDark(extractedColor, dominantColor, true, targetRatio);
                this.textColor = ColorContrast.changeColorLightness(this.adjustedColor, 10);
            }
        } else {
            // Contrast is already good: keep the extracted color and derive a shifted one from it.
            this.textColor = extractedColor;
            // Here the shift is +20 for a darker foreground and -10 otherwise. The result is
            // rechecked below because the shift can drop its contrast under the target.
            this.adjustedColor = ColorContrast.changeColorLightness(extractedColor, foregroundIsDarker ? 20 : -10);

            if (ColorContrast.calculateContrast(this.adjustedColor, dominantColor) < targetRatio) {
                if (foregroundIsDarker) {
                    this.adjustedColor = ColorContrast.findContrastColor(this.adjustedColor, dominantColor, true, targetRatio);
                    this.textColor = ColorContrast.changeColorLightness(this.adjustedColor, -20);
                } else {
                    this.adjustedColor = ColorContrast.findContrastColorAgainstDark(this.adjustedColor, dominantColor, true, targetRatio);
                    this.textColor = ColorContrast.changeColorLightness(this.adjustedColor, 10);
                }
            }
        }

        ColorContrast.resolveColor(context, dominantColor);
    }


    /**
     * Alpha is dropped; only the RGB channels are converted to CIE Lab into result.
     */
    private static void toLab(int color, double[] result) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        androidx.core.graphics.ColorUtils.RGBToLAB(red, green, blue, result);
    }

    /**
     * Creates the three-element array on first use in each thread and reuses it afterwards.
     */
    private static double[] getLabBuffer() {
        double[] buffer = labBuffer.get();
        if (buffer == null) {
            buffer = new double[3];
            labBuffer.set(buffer);
        }
        return buffer;
    }

    private void extractColors() {
        if (drawable != null) {
            // Scales both sides by the same factor so the area fits 22500 pixels and the aspect
            // ratio is kept; the int compound assignments truncate. Example: 300×300 has area
            // 90000, so the scale is sqrt(0.25) = 0.5, giving 150×150. Smaller images keep their
            // size here.
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            int maxSize = 150 * 150;
            if (w * h > maxSize) {
                double scale = Math.sqrt((maxSize) / (float) (w * h));
                w *= scale;
                h *= scale;
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);

            // clearFilters removes Palette's default filter, so this first generate sees every
            // color; its result is not kept.
            Palette.Builder pb = Palette.from(bitmap).setRegion(0, 0, bitmap.getWidth(), bitmap.getHeight()).clearFilters().resizeBitmapArea(maxSize);
            pb.generate();

            // calculateDominantColor redraws the drawable with its own bounds and sets
            // dominantHsl, which the hue filter below needs, so it must run before the second
            // palette is built.
            dominantColor = calculateDominantColor(drawable);

            // Only the right part of the image, from 40% of its width, is used for the second palette.
            pb.setRegion((int) (bitmap.getWidth() * 0.4F), 0, bitmap.getWidth(), bitmap.getHeight());
            if (dominantHsl != null) {
                pb.addFilter(new Palette.Filter() {
                    @Override
                    public boolean isAllowed(int rgb, float[] hsl) {
                        // Only colors more than 10 degrees of hue away from the dominant one pass.
                        float diff = Math.abs(hsl[0] - dominantHsl[0]);
                        // The upper bound handles hue wrap-around: hues 5 and 355 differ by 350
                        // and are treated as close. Example: a dominant hue of 200 rejects 205
                        // (diff 5) and accepts 250 (diff 50).
                        return diff > 10 && diff < 350;

                    }
                });


            }

            // Filters accumulate on the builder, so the second generate applies the contrast
            // filter and also the hue filter when it was added.
            pb.addFilter(filter);

            Palette palette2 = pb.generate();

            int swatchColor = pickColorFromSwatches(dominantColor, palette2);
            adjustContrast(dominantColor, swatchColor);

        }

    }

    /**
     * Unlike extractColors, this always rescales to about 150×150 of area, enlarging small images
     * too: 75×75 gets a scale of sqrt(22500 / 5625) = 2, giving 150×150. Only the left half is
     * sampled.
     */
    public int calculateDominantColor(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        double scale = Math.sqrt((150 * 150) / (float) (w * h));
        w *= scale;
        h *= scale;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);

        int maxSize = 150 * 150;
        Palette palette = Palette.from(bitmap).setRegion(0, 0, bitmap.getWidth() / 2, bitmap.getHeight()).clearFilters().resizeBitmapArea(maxSize).generate();
        Palette.Swatch dominant = palette.getDominantSwatch();
        // With no dominant swatch, the result is white and there is no hue reference.
        if (dominant == null) {
            dominantHsl = null;
            return Color.WHITE;
        } else {
            if (!isNearBlackOrWhite(dominant.getHsl())) {
                dominantHsl = dominant.getHsl();
                return dominant.getRgb();
            }

            // Dominant color is near black or white: look for the most populous other usable swatch.
            List<Palette.Swatch> swatchList = palette.getSwatches();
            Palette.Swatch bestSwatch = null;
            float tempScore = -1f;
            // Keeps the most populous non-dominant swatch that is not near black or white; the
            // strict comparison lets the earlier swatch win a tie.
            for (Palette.Swatch swatch : swatchList) {
                if (swatch != dominant) {
                    float score = swatch.getPopulation();
                    if (score > tempScore && !isNearBlackOrWhite(swatch.getHsl())) {
                        bestSwatch = swatch;
                        tempScore = score;
                    }
                }
            }

            if (bestSwatch == null) {
                this.dominantHsl = null;
                return dominant.getRgb();
            }

            // A near-extreme dominant is kept when it outnumbers the best alternative by more than
            // 2.5 to 1. Example: 5000 against 1500 gives 3.3, so dominant stays; 5000 against 2500
            // gives 2.0, so the alternative and its hue are used.
            if (dominant.getPopulation() / tempScore > 2.5f) {
                dominantHsl = null;
                return dominant.getRgb();
            } else {
                this.dominantHsl = bestSwatch.getHsl();

                return bestSwatch.getRgb();
            }

        }
    }


    /**
     * These getters only read values fixed during construction.
     */
    public int getDominantColor() {
        return dominantColor;
    }

    public int getAdjustedColor() {
        return adjustedColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
