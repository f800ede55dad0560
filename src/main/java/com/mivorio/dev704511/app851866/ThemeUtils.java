/*
 * Static helpers that read colours and resource ids from themes and derive control colours from
 * them: getThemeColor resolves colorPrimary through getAttributeColor, getForegroundColor picks a
 * contrasting icon colour for that background, and getSecondaryIconColor blends the two.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for tinting the music controls like the toolbar.
 */
public final class ThemeUtils {
    /** Light and dark icon colours of the Material guidelines (87% white, 87% black). */
    private static final int LIGHT_FOREGROUND = 0xdfffffff;
    private static final int DARK_FOREGROUND = 0xde000000;

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, such as the toolbar theme,
     * or 0 when the theme does not set it.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the end; resourceId is also 0 when the end is an
        // inline value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The background colour (colorPrimary) of the given theme laid over the context's theme.
     */
    public static int getThemeColor(Context context, int themeRes) {
        // The wrapper lays themeRes over the context's theme, so attributes the overlay does not
        // set come from the context.
        return getAttributeColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
    }

    /**
     * The icon and text colour that reads on the given background: light on a dark colour, dark
     * on a light one.
     */
    public static int getForegroundColor(int themeColor) {
        // Weighted brightness from 0 to 1: pure red 0xffff0000 gives 0.299 and takes the light
        // colour, yellow 0xffffff00 gives 0.886 and takes the dark one.
        double luminance = (0.299 * Color.red(themeColor) + 0.587 * Color.green(themeColor)
                + 0.114 * Color.blue(themeColor)) / 255;
        return luminance < 0.5 ? LIGHT_FOREGROUND : DARK_FOREGROUND;
    }

    /**
     * The foreground colour dimmed half-way towards the background, for modes that are off.
     */
    public static int getSecondaryIconColor(int themeColor, int fgColor) {
        int red = (Color.red(themeColor) + Color.red(fgColor)) / 2;
        int green = (Color.green(themeColor) + Color.green(fgColor)) / 2;
        int blue = (Color.blue(themeColor) + Color.blue(fgColor)) / 2;
        // Alpha comes from the foreground alone: a black theme with LIGHT_FOREGROUND gives
        // argb(0xdf, 127, 127, 127).
        return Color.argb(Color.alpha(fgColor), red, green, blue);
    }

    /**
     * The colour an attribute of the context's theme holds, directly or through a colour
     * resource; 0 when the theme does not set it.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour in the theme, such as #ff0000, holds its ARGB value in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute names a colour resource, which ContextCompat loads; anything
        // else gives 0.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
