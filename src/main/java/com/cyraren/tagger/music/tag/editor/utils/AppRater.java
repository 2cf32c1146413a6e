/*
 * Counts app launches in the "app_rater" preferences and shows a rate dialog once both the launch
 * count and the time since the first launch reach their thresholds. The dialog's rate and no
 * buttons both store "rated", which makes onAppLaunched return at once from then on. The later
 * button stores nothing, so the dialog comes back on the next launch that qualifies.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.cyraren.tagger.music.tag.editor.R;

public class AppRater {

    private final static int DAYS_UNTIL_PROMPT = 1;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    public static void onAppLaunched(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("app_rater", 0);
        if (prefs.getBoolean("rated", false)) {
            return;
        }

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
        // A stored 0 means no first launch is recorded yet, so this launch's time becomes the
        // start of the wait.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // With one day the wait is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an
            // int. For example, a third launch 25 hours after the first shows the dialog, while a
            // third launch within the same hour does not.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(context);
            }
        }

        // The count and the first-launch time are saved whether or not the dialog was shown, so
        // every launch past both thresholds shows it again until "rated" is set.
        editor.apply();
    }

    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.navigation_rate_app);
        builder.setMessage(R.string.rate_app_message);

        builder.setPositiveButton(R.string.rate_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The store link is opened before "rated" is saved. If no app can handle it,
                    // the exception is caught and the flag is still stored.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyraren.tagger.music.tag.editor")));
                } catch (ActivityNotFoundException e) {
                    // No store app is installed to open the link.
                    e.printStackTrace();
                }

                SharedPreferences.Editor editor = context.getSharedPreferences("app_rater", 0).edit();
                editor.putBoolean("rated", true);
                editor.apply();
            }

        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = context.getSharedPreferences("app_rater", 0).edit();
                editor.putBoolean("rated", true);
                editor.apply();
            }

        });

        builder.setNeutralButton(R.string.later, null);

        builder.show();
    }
}
