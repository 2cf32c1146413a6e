package albumart.search;

import org.json.JSONObject;

public class SpotifyTrackResponseListener implements c.a.c.q.b_2 {

    public final String query;
    public final SearchCallback callback;

    public SpotifyTrackResponseListener(SearchCallback callback, String query) {
        this.callback = callback;
        this.query = query;
    }

    @Override
    public void a(Object response) {
        JSONObject result = (JSONObject) response;

        SpotifyTrackTask task = new SpotifyTrackTask(callback);
        task.query = query;
        task.execute(result);
    }
}
