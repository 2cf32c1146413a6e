/*
 * Retries a stored Spotify search request once a new access token arrives, or reports not found to
 * the search callback when the token request fails.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

public class SpotifySearchRetryHandler implements SpotifyTokenListener {

    public final com.android.volley.toolbox.JsonObjectRequest request;
    public final SearchCallback callback;

    public SpotifySearchRetryHandler(com.android.volley.toolbox.JsonObjectRequest request, SearchCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onTokenReceived(SpotifyToken token) {
        Log.i("Spotify", "Successfully received new Spotify access token!");

        // Stored globally before re-queuing, so code that reads MediaUtils.spotifyToken afterwards
        // sees the new token.
        MediaUtils.spotifyToken = token;
        // Re-adds the same request object instead of building a new one.
        MusicTagEditorApplication.requestQueue.add(request);
    }

    @Override
    public void onTokenError() {
        Log.e("Spotify", "Error receiving new Spotify access token!");
        callback.onNotFound("Error receiving data");
    }
}
