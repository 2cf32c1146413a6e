/*
 * Passes a JSON reply to a new SpotifyAlbumSearchTask in mode 0, whose outcome goes to the given
 * AlbumArtCallback.
 */
package albumart.search;

import org.json.JSONObject;

public class TrackArtResponseListener implements com.android.volley.Response.Listener {

    public final AlbumArtCallback callback;

    public TrackArtResponseListener(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject result = (JSONObject) response;

        SpotifyAlbumSearchTask task = new SpotifyAlbumSearchTask(0, callback);
        task.execute(result);
    }
}
