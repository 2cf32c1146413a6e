/*
 * Resumes a pending Spotify request once a token has been fetched. On success, it stores the new
 * token in MediaUtils and adds the saved request to the shared Volley queue. On error, it reports
 * the artwork search as failed.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

public class SpotifyTokenCallback implements SpotifyTokenListener {

    public final com.android.volley.toolbox.JsonObjectRequest request;
    public final AlbumArtCallback callback;

    public SpotifyTokenCallback(
            com.android.volley.toolbox.JsonObjectRequest request,
            AlbumArtCallback callback) {

        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onTokenReceived(SpotifyToken token) {
        Log.i("Spotify", "Successfully received new Spotify access token!");
        MediaUtils.spotifyToken = token;
        MusicTagEditorApplication.requestQueue.
                add(request);
    }

    @Override
    public void onTokenError() {
        Log.e("Spotify", "Error receiving new Spotify access token!");
        // Without a token, the saved request is never queued. The failure goes to the callback;
        // AlbumArtSearch, for example, treats it as a miss and moves to its next source.
        callback.onSearchFailed();
    }
}
