/*
 * A Volley success listener that starts an AlbumCoverTask in mode 1, which reads cover_big
 * directly from the first result, and routes its outcome to the stored callback.
 */
package albumart.search;

import org.json.JSONObject;

public class DeezerCoverResponse implements com.android.volley.Response.Listener {

    public final AlbumArtCallback callback;

    public DeezerCoverResponse(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {

        JSONObject responseObject = (JSONObject) response;
        new AlbumCoverTask(1, callback)
                .execute(responseObject);
    }
}
