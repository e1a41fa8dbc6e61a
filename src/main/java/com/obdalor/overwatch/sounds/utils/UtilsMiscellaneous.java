package com.obdalor.overwatch.sounds.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class UtilsMiscellaneous {

    /**
     * Value in pixels of a dimension attribute of the context's theme, 0 when the theme lacks it.
     */
    public static int getThemeAttributeDimensionSize(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int size = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return size;
    }
}
