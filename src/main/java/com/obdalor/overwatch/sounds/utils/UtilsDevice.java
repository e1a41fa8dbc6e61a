package com.obdalor.overwatch.sounds.utils;

import android.content.Context;

public class UtilsDevice {

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
