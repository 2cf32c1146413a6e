/*
 * Passes a Spotify track search reply, together with the query text it was made for, to a new
 * SpotifyTrackTask that reports to the search callback.
 */
package albumart.search;

import org.json.JSONObject;

public class SpotifyTrackResponseListener implements com.android.volley.Response.Listener {

    public final String query;
    public final SearchCallback callback;

    public SpotifyTrackResponseListener(SearchCallback callback, String query) {
        this.callback = callback;
        this.query = query;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject result = (JSONObject) response;

        SpotifyTrackTask task = new SpotifyTrackTask(callback);
        // Assigned before execute, so the query is in place before the task starts.
        task.query = query;
        task.execute(result);
    }
}
