/*
 * Saves and loads the drawing highlight style as one JSON string under a single key in the
 * "cgs_app" SharedPreferences. The style holds a stroke width in dp, a transparency percent, and
 * an optional override colour. Style's constructor clamps or replaces every field, so each Style,
 * whether built by clamp, load or a caller, is in range. load falls back to the default style when
 * the entry is missing or malformed. Style's methods turn the settings into pixel widths and ARGB
 * colours for drawing.
 */
package com.daldevia.cgsapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class DrawingHighlightPreferences {
    static final String PREFERENCES_NAME = "cgs_app";
    static final String KEY = "drawing_highlight_style";

    /**
     * Non-finite widths become DEFAULT_WIDTH_DP and finite ones are clamped to this range.
     */
    static final float MIN_WIDTH_DP = 1f;
    static final float MAX_WIDTH_DP = 12f;
    static final float DEFAULT_WIDTH_DP = 4f;

    /**
     * At 0 the source alpha is kept and at 100 the result is fully transparent.
     */
    static final int MIN_TRANSPARENCY = 0;
    static final int MAX_TRANSPARENCY = 100;
    static final int DEFAULT_TRANSPARENCY = 20;

    /**
     * A marker meaning keep the source RGB rather than an actual colour; unsupported colours are
     * replaced by it.
     */
    static final int USE_SOURCE_COLOR = 0x00000000;
    /**
     * Only these exact opaque ARGB values are accepted as overrides. Because their alpha byte is
     * 0xff they are negative ints, for example COLOR_RED is -65536.
     */
    static final int COLOR_RED = 0xffff0000;
    static final int COLOR_GREEN = 0xff00ff00;
    static final int COLOR_CYAN = 0xff36ccda;
    static final int COLOR_BLUE = 0xff4c8dff;
    static final int COLOR_YELLOW = 0xffffd43b;
    static final int COLOR_ORANGE = 0xffff8748;
    static final int COLOR_PURPLE = 0xffd875ff;
    static final int COLOR_PINK = 0xffff6fae;
    static final int COLOR_WHITE = 0xfff2f7ff;

    private DrawingHighlightPreferences() {
    }

    static final class Style {
        final float widthDp;
        final int transparencyPercent;
        final int colorRgb;

        Style(float widthDp, int transparencyPercent) {
            this(widthDp, transparencyPercent, USE_SOURCE_COLOR);
        }

        Style(float widthDp, int transparencyPercent, int colorRgb) {
            // For example, 20 becomes 12, 0.5 becomes 1, and NaN becomes 4.
            this.widthDp = Float.isFinite(widthDp)
                    ? Math.max(MIN_WIDTH_DP, Math.min(MAX_WIDTH_DP, widthDp))
                    : DEFAULT_WIDTH_DP;
            // For example, -5 becomes 0 and 150 becomes 100.
            this.transparencyPercent = Math.max(MIN_TRANSPARENCY,
                    Math.min(MAX_TRANSPARENCY, transparencyPercent));
            this.colorRgb = isSupportedColor(colorRgb) ? colorRgb : USE_SOURCE_COLOR;
        }

        /**
         * Transparency 20 gives 0.8 and transparency 100 gives 0.
         */
        float opacityFactor() {
            return (MAX_TRANSPARENCY - transparencyPercent) / (float) MAX_TRANSPARENCY;
        }

        float widthPx(float density) {
            // A non-positive or non-finite density falls back to 1, so the pixel width then equals
            // the dp width.
            float safeDensity = Float.isFinite(density) && density > 0 ? density : 1f;
            return widthDp * safeDensity;
        }

        /**
         * The source alpha is scaled and the RGB comes from the override or the source. 0x80112233
         * at 20% transparency gives round(128 * 0.8) = 102 (0x66), so 0x66112233, or 0x66ff0000
         * with COLOR_RED.
         */
        int applyAlpha(int color) {
            int alpha = Math.round((color >>> 24) * opacityFactor());
            int rgb = colorRgb == USE_SOURCE_COLOR ? color & 0x00ffffff : colorRgb & 0x00ffffff;
            return (alpha << 24) | rgb;
        }

        /**
         * Scales by the layer's width relative to the core width; width 4 dp at density 2 with
         * source 2 and core 1 gives 8 * 2 = 16 px. An invalid or non-positive width uses ratio 1.
         */
        float layerWidthPx(float sourceWidth, float coreSourceWidth, float density) {
            float proportion = sourceWidth > 0f && Float.isFinite(sourceWidth)
                    && coreSourceWidth > 0f && Float.isFinite(coreSourceWidth)
                    ? sourceWidth / coreSourceWidth : 1f;
            float safeProportion = Float.isFinite(proportion) && proportion > 0f ? proportion : 1f;
            return widthPx(density) * safeProportion;
        }
    }

    /**
     * All normalising happens in Style's constructor.
     */
    static Style clamp(float widthDp, int transparencyPercent) {
        return new Style(widthDp, transparencyPercent);
    }

    static Style clamp(float widthDp, int transparencyPercent, int colorRgb) {
        return new Style(widthDp, transparencyPercent, colorRgb);
    }

    private static boolean isSupportedColor(int color) {
        return color == USE_SOURCE_COLOR
                || color == COLOR_RED
                || color == COLOR_GREEN
                || color == COLOR_CYAN
                || color == COLOR_BLUE
                || color == COLOR_YELLOW
                || color == COLOR_ORANGE
                || color == COLOR_PURPLE
                || color == COLOR_PINK
                || color == COLOR_WHITE;
    }

    static Style load(Context context) {
        return load(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    static Style load(SharedPreferences preferences) {
        try {
            // A missing key skips to the default style.
            String raw = preferences.getString(KEY, null);
            if (raw != null) {
                JSONObject object = new JSONObject(raw);
                // get throws JSONException for a missing field, which is caught below and gives
                // the default style.
                Object widthValue = object.get("width_dp");
                Object transparencyValue = object.get("transparency_percent");
                // Non-numeric values, such as the string "4", are rejected.
                if (widthValue instanceof Number && transparencyValue instanceof Number) {
                    double width = ((Number) widthValue).doubleValue();
                    double transparency = ((Number) transparencyValue).doubleValue();
                    // Transparency must be a whole number within int range before the cast, so
                    // 20.5 or 1e12 gives the default style. Width must fit in a float.
                    if (Double.isFinite(width) && Math.abs(width) <= Float.MAX_VALUE
                            && Double.isFinite(transparency) && transparency == Math.rint(transparency)
                            && transparency >= Integer.MIN_VALUE
                            && transparency <= Integer.MAX_VALUE) {
                        // A missing colour means USE_SOURCE_COLOR. The negative int range is
                        // allowed because saved colours such as -65536 are negative, and
                        // unsupported values are replaced in Style.
                        double colorValue = object.optDouble("color_rgb", USE_SOURCE_COLOR);
                        int colorRgb = Double.isFinite(colorValue)
                                && colorValue == Math.rint(colorValue)
                                && colorValue >= Integer.MIN_VALUE
                                && colorValue <= Integer.MAX_VALUE
                                ? (int) colorValue : USE_SOURCE_COLOR;
                        return clamp((float) width, (int) transparency, colorRgb);
                    }
                }
            }
        } catch (JSONException | ClassCastException ignored) {
        }
        // Reached for missing or invalid data: 4 dp, 20% transparency, source colour.
        return clamp(DEFAULT_WIDTH_DP, DEFAULT_TRANSPARENCY);
    }

    static void save(SharedPreferences preferences, Style style) {
        // Normalised again so the stored JSON always holds in-range values.
        Style clamped = clamp(style.widthDp, style.transparencyPercent, style.colorRgb);
        try {
            JSONObject object = new JSONObject()
                    .put("width_dp", clamped.widthDp)
                    .put("transparency_percent", clamped.transparencyPercent)
                    .put("color_rgb", clamped.colorRgb);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            preferences.edit().putString(KEY, object.toString()).apply();
        } catch (JSONException error) {
            // Wrapped as unchecked so callers need not handle JSONException.
            throw new IllegalStateException(error);
        }
    }
}
