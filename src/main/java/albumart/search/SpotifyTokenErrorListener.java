/*
 * Turns a failed Volley token request into onTokenError on the waiting SpotifyTokenListener,
 * logging the failure first.
 */
package albumart.search;

import android.util.Log;

public class SpotifyTokenErrorListener implements com.android.volley.Response.ErrorListener {

    public final SpotifyTokenListener callback;

    public SpotifyTokenErrorListener(SpotifyTokenListener callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        Log.e("Spotify", "Could not get new access token");
        callback.onTokenError();
    }
}
