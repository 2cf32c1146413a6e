/*
 * Artwork-side counterpart of SpotifySearchRetryHandler: it stores a new token and re-queues the
 * held request. When no token could be obtained, it reports onSearchFailed to the
 * AlbumArtCallback.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

public class SpotifyTokenRetryHandler implements SpotifyTokenListener {

    public final com.android.volley.toolbox.JsonObjectRequest request;
    public final AlbumArtCallback listener;

    public SpotifyTokenRetryHandler(com.android.volley.toolbox.JsonObjectRequest request, AlbumArtCallback listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onTokenReceived(SpotifyToken token) {
        Log.i("Spotify", "Successfully received new Spotify access token!");

        // Stored before the request goes back on the queue, the same order the search-side handler
        // uses.
        MediaUtils.spotifyToken = token;
        MusicTagEditorApplication.requestQueue.add(request);
    }

    @Override
    public void onTokenError() {
        Log.e("Spotify", "Error receiving new Spotify access token!");
        listener.onSearchFailed();
    }
}
