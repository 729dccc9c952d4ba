package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and resources read from themes; the screens use different shapes of the same reads. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context holds (0 when it holds none). */
    public static int getAttrColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** The resource id a theme attribute references, 0 if absent. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with themeRes laid over its own theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The toolbar title colour (primary text colour) of a themed context. */
    public static int getTitleTextColor(Context context) {
        return getTextColor(context.getTheme());
    }

    /** The toolbar subtitle colour (secondary text colour) of a themed context, else fallback. */
    public static int getSubtitleTextColor(Context context, int fallback) {
        return getSecondaryColor(context.getTheme(), fallback);
    }

    /** colorPrimary of the context's theme with themeRes laid over it. */
    public static int getThemeColor(Context context, int themeRes) {
        return color(loadTheme(context, themeRes), R.attr.colorPrimary, 0);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour dimmed halfway towards the theme colour behind it. */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(themeColor)) / 2,
                (Color.green(activeColor) + Color.green(themeColor)) / 2,
                (Color.blue(activeColor) + Color.blue(themeColor)) / 2);
    }

    /** A copy of the context's theme with themeRes applied on top. */
    public static Resources.Theme loadTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour (black when it has none). */
    public static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, else fallback. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
