/*
 * On a dialog click, opens the store details page through an ACTION_VIEW intent on the stored
 * context. It then stores "rated" = true in the private "app_rater" preferences, as
 * RateDismissListener does.
 */
package app.rating.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateOpenMarketListener implements DialogInterface.OnClickListener {
    public final Context context;

    public RateOpenMarketListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Go to Google play
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=com.example.app"));
        // startActivity runs before the preference write, so if it throws, the method exits and
        // "rated" is not stored.
        context.startActivity(goToMarket);

        // Also set rated to true
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("rated", true);
        editor.apply();
    }
}
