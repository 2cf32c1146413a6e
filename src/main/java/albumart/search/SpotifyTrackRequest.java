/*
 * Volley JSON request that sends no body and reads a Bearer header from MediaUtils.spotifyToken on
 * each getHeaders call.
 */
package albumart.search;

import java.util.HashMap;
import java.util.Map;

import app.media.MediaUtils;
import org.json.JSONObject;

public class SpotifyTrackRequest extends com.android.volley.toolbox.JsonObjectRequest {

    public SpotifyTrackRequest(int method, String url, JSONObject data,
                               com.android.volley.Response.Listener listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // spotifyToken must be non-null here, or building the headers throws NullPointerException.
        headers.put("Authorization", "Bearer " + MediaUtils.spotifyToken.accessToken);

        return headers;
    }
}
