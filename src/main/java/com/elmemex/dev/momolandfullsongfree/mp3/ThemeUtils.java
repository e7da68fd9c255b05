package com.elmemex.dev.momolandfullsongfree.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Gives 0 (transparent) when the theme leaves the attribute unset.
        int color = a.getColor(0, 0);
        // TypedArrays are pooled; recycle only after the value has been read.
        a.recycle();
        return color;
    }

    /** The resource an attribute points at, 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The primary colour dimmed by the theme's disabled alpha, for inactive icons. */
    public static int getSecondaryColor(Context themed, int primary) {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Keeps the RGB and scales the alpha, e.g. 0xFF2196F3 at 0.5: 255 * 0.5 = 127.5, rounded
        // to 128, giving 0x802196F3.
        return (primary & 0x00FFFFFF) | (Math.round(Color.alpha(primary) * alpha) << 24);
    }
}
