package albumart.search;

import org.json.JSONObject;

public class DeezerTrackResponseHandler implements c.a.c.q.b_2 {

    public final SearchCallback callback;

    public DeezerTrackResponseHandler(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object response) {

        JSONObject responseObject = (JSONObject) response;
        // Parsing and the artwork download run in DeezerTrackTask, off the main thread.
        new DeezerTrackTask(callback).execute(responseObject);
    }
}
