/*
 * Keeps the artist, track title and callback of a failed Spotify editor search, so that the search
 * can be repeated with the same inputs once a token refresh succeeds.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;

/**
 * Error handler for a Spotify editor search. If the stored token is missing or expired, it fetches
 * a new one and searches again; otherwise it reports failure.
 */
public class SpotifyTrackArtErrorListener implements com.android.volley.Response.ErrorListener {

    /**
     * Every outcome reports here: the repeated search is handed this callback, and both failure
     * paths call onSearchFailed on it.
     */
    public final AlbumArtCallback callback;
    public final String artist;
    public final String trackTitle;

    public SpotifyTrackArtErrorListener(String artist, String trackTitle,
                                    AlbumArtCallback callback) {

        this.artist = artist;
        this.trackTitle = trackTitle;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // The error is logged first on every path, whether or not a retry follows.
        Log.e("SpotifyHelper", error.toString());

        // Only a missing or expired token starts a refresh; any other error ends the search here.
        if (MediaUtils.spotifyToken == null || MediaUtils.spotifyToken.expiresAt < System.currentTimeMillis()) {

            MediaUtils.refreshSpotifyToken(new SpotifyTokenListener() {

                @Override
                public void onTokenReceived(SpotifyToken token) {
                    // Store the token before searching again so the new search reads it.
                    MediaUtils.spotifyToken = token;
                    // The repeated search uses the same artist, title and callback, so the caller
                    // learns the result of this second attempt through the one callback it passed.
                    MediaUtils.searchSpotifyTrackForEditor(artist, trackTitle, callback);
                }

                @Override
                public void onTokenError() {
                    // A failed token refresh ends the search without any retry.
                    callback.onSearchFailed();
                }
            });

        } else {
            callback.onSearchFailed();
        }
    }
}
