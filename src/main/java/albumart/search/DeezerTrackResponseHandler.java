/*
 * A Volley success listener that passes a Deezer track response to DeezerTrackTask, which parses
 * it into tag data off the main thread and informs the SearchCallback.
 */
package albumart.search;

import org.json.JSONObject;

public class DeezerTrackResponseHandler implements com.android.volley.Response.Listener {

    public final SearchCallback callback;

    public DeezerTrackResponseHandler(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {

        JSONObject responseObject = (JSONObject) response;
        new DeezerTrackTask(callback).execute(responseObject);
    }
}
