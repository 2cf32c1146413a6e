/*
 * Parses the JSON reply to a Spotify token request into a SpotifyToken and passes it to the
 * waiting listener, or calls onTokenError if access_token or expires_at is missing.
 */
package albumart.search;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyTokenResponseListener implements com.android.volley.Response.Listener {

    public final SpotifyTokenListener callback;

    public SpotifyTokenResponseListener(SpotifyTokenListener callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject spotifyTokenObject = (JSONObject) response;

        String accessToken = null;
        long expiresAt = 0;

        try {
            accessToken = spotifyTokenObject.getString("access_token");
            // expires_at is stored as given, with no unit conversion; SpotifySearchErrorListener
            // compares it with System.currentTimeMillis.
            expiresAt = spotifyTokenObject.getLong("expires_at");
        } catch(JSONException e) {
            e.printStackTrace();
            callback.onTokenError();
            // Returning here keeps the listener from receiving a token with a null access token.
            return;
        }

        SpotifyToken token = new SpotifyToken();
        token.accessToken = accessToken;
        token.expiresAt = expiresAt;

        Log.d("SpotifyHelper", "received new access token");

        callback.onTokenReceived(token);
    }
}
