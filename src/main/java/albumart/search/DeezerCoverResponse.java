package albumart.search;

import org.json.JSONObject;

public class DeezerCoverResponse implements c.a.c.q.b_2 {

    public final AlbumArtCallback callback;

    public DeezerCoverResponse(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object response) {

        JSONObject responseObject = (JSONObject) response;
        // Mode 1 reads the cover directly from the first album result.
        new AlbumCoverTask(1, callback)
                .execute(responseObject);
    }
}
