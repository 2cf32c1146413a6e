/*
 * Volley error handler for a Spotify album search that can retry after renewing the token. A token
 * that is set and not yet expired means the error had another cause, so the search fails at once.
 * Otherwise a new token is requested and stored in the shared MediaUtils.spotifyToken, and the
 * same artist and title are searched again with the original callback. A failed refresh also ends
 * in onSearchFailed.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;

public class SpotifyAlbumErrorListener implements com.android.volley.Response.ErrorListener {

    public final String artist, title;
    public final AlbumArtCallback listener;

    public SpotifyAlbumErrorListener(String artist, String title, AlbumArtCallback listener) {
        this.artist = artist;
        this.title = title;
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        Log.e("SpotifyHelper", error.toString());

        if (MediaUtils.spotifyToken != null && MediaUtils.spotifyToken.expiresAt >= System.currentTimeMillis()) {
            //Failed for reasons other than outdated token
            listener.onSearchFailed();
        } else {
            MediaUtils.refreshSpotifyToken(new SpotifyTokenListener() {
                @Override
                public void onTokenReceived(SpotifyToken token) {
                    //Search with new token
                    MediaUtils.spotifyToken = token;
                    MediaUtils.searchSpotifyAlbum(artist, title, listener);
                }

                @Override
                public void onTokenError() {
                    //Everything is hopeless
                    listener.onSearchFailed();
                }
            });
        }
    }
}
