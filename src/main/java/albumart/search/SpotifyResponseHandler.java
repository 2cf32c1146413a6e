/*
 * A Volley success listener that passes the Spotify JSON response to a new SpotifyAlbumSearchTask,
 * built with 1 and the stored callback.
 */
package albumart.search;

import org.json.JSONObject;

public class SpotifyResponseHandler implements com.android.volley.Response.Listener {

    public final AlbumArtCallback callback;

    public SpotifyResponseHandler(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {

        JSONObject responseObject = (JSONObject) response;

        new SpotifyAlbumSearchTask(1, callback)
                .execute(responseObject);
    }
}
