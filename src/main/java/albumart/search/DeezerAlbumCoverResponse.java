/*
 * A Volley success listener that hands the JSON response to an AlbumCoverTask in mode 0. That task
 * reads the cover from the first result's album object, off the main thread.
 */
package albumart.search;

import org.json.JSONObject;

public class DeezerAlbumCoverResponse implements com.android.volley.Response.Listener {

    public final AlbumArtCallback callback;

    public DeezerAlbumCoverResponse(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {

        JSONObject responseObject = (JSONObject) response;
        new AlbumCoverTask(0, callback)
                .execute(responseObject);
    }
}
