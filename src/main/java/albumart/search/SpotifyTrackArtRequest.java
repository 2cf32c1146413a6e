/*
 * Volley JSON request for Spotify that sends no body and attaches the shared
 * MediaUtils.spotifyToken as a Bearer header.
 */
package albumart.search;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.media.MediaUtils;

public class SpotifyTrackArtRequest extends com.android.volley.toolbox.JsonObjectRequest {

    public SpotifyTrackArtRequest(
            int method,
            String url,
            JSONObject jsonObject,
            com.android.volley.Response.Listener listener,
            com.android.volley.Response.ErrorListener errorListener) {

        // jsonObject is never forwarded; the body is always null, whatever the caller passes.
        super(method, url, null, listener, errorListener);
    }


    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // This reads the token on every call, so MediaUtils.spotifyToken must be set whenever
        // headers are built.
        headers.put("Authorization", "Bearer " + MediaUtils.spotifyToken.accessToken);
        return headers;
    }
}
