/*
 * Decides at each launch whether to ask for a rating. app_launched adds one to a launch counter
 * and records the first-launch time in the private "apprater" preferences, then shows a
 * three-button dialog once both limits are met. Rate and Never set "dontshowagain", which makes
 * every later call return at once, while Later changes nothing.
 */
package com.obdalor.overwatch.sounds.classes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

/**
 * Counts the launches and keeps the date of the first one. Once both limits below are reached it
 * asks the user to rate the app, until rate or never is chosen.
 */
public class AppRater {

    /**
     * With both limits, the prompt needs a fifth or later launch made at least three days after
     * the first. For example, a fifth launch on day two shows nothing, and a sixth launch on day
     * three shows the dialog.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(final Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // The count is incremented before the check, so the launch being handled counts. A stored
        // date of 0 means no first launch was saved yet, so the current time becomes the first
        // launch.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong("launch_count", launch_count).putLong("date_firstlaunch", date_firstLaunch).apply();

        // DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS is 3 * 86,400,000 = 259,200,000 ms, computed
        // as a long because DAY_IN_MILLIS is a long.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) {
            final AlertDialog.Builder rateDialog = new AlertDialog.Builder(mContext);
            rateDialog.setTitle("Rate Overwatch Sounds");
            rateDialog.setMessage("If you enjoy the app, please take a moment to rate it. Thanks for your support!");
            rateDialog.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName());
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
            // Later leaves the counters as they are, so the next launch asks again.
            rateDialog.setNeutralButton("Later", null);
            rateDialog.setNegativeButton("Never", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                }
            });
            rateDialog.show();
        }
    }
}
