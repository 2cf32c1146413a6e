package albumart.search;

import org.json.JSONObject;

public class SpotifyResponseHandler implements c.a.c.q.b_2 {

    public final AlbumArtCallback callback;

    public SpotifyResponseHandler(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object response) {

        JSONObject responseObject = (JSONObject) response;

        // Parsing is handed to SpotifyAlbumSearchTask; this listener only casts the response.
        new SpotifyAlbumSearchTask(1, callback)
                .execute(new JSONObject[]{responseObject});
    }
}
