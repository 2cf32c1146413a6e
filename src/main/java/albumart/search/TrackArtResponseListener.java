package albumart.search;

import org.json.JSONObject;

public class TrackArtResponseListener implements c.a.c.q.b_2 {

    public final AlbumArtCallback callback;

    public TrackArtResponseListener(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object response) {
        JSONObject result = (JSONObject) response;

        SpotifyAlbumSearchTask task = new SpotifyAlbumSearchTask(0, callback);
        task.execute(result);
    }
}
