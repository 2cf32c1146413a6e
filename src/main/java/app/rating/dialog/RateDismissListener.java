/*
 * On a dialog click, stores "rated" = true in the private "app_rater" preferences, the same flag
 * RateOpenMarketListener sets.
 */
package app.rating.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class RateDismissListener implements DialogInterface.OnClickListener {
    public final Context context;

    public RateDismissListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("rated", true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the click handler does not wait on storage.
        editor.apply();
    }
}
