/*
 * Handles a failed Spotify track search by deciding whether the shared access token is to blame.
 * With a present, unexpired token the failure is reported to the callback; otherwise a fresh token
 * is requested and the same search runs again with it.
 */
package albumart.search;

import android.util.Log;

import app.media.MediaUtils;

public class SpotifySearchErrorListener implements com.android.volley.Response.ErrorListener {

    public final String artist, title;
    public final SearchCallback callback;

    public SpotifySearchErrorListener(String artist, String title, SearchCallback callback) {
        this.artist = artist;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        Log.e("SpotifyHelper", error.toString());

        // expiresAt is compared with System.currentTimeMillis, so it is read as epoch
        // milliseconds; a null token counts as expired.
        if(MediaUtils.spotifyToken != null && MediaUtils.spotifyToken.expiresAt >= System.currentTimeMillis()) {
            //Failed for reasons other than outdated token
            callback.onNotFound("Error receiving data");
        } else {
            MediaUtils.refreshSpotifyToken(new SpotifyTokenListener() {
                @Override
                public void onTokenReceived(SpotifyToken token) {
                    //Search with new token
                    MediaUtils.spotifyToken = token;
                    // Repeats the search with the same callback, so the caller receives the
                    // retry's outcome.
                    MediaUtils.searchSpotifyTrack(artist, title, callback);
                }

                @Override
                public void onTokenError() {
                    //Everything is hopeless
                    callback.onNotFound("Error recieving data");
                }
            });
        }
    }
}
