package albumart.search;

import org.json.JSONObject;

public class DeezerAlbumCoverResponse implements c.a.c.q.b_2 {

    public final AlbumArtCallback callback;

    public DeezerAlbumCoverResponse(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object response) {

        JSONObject responseObject = (JSONObject) response;
        // Mode 0 reads the cover from the first track's album rather than from an album result.
        new AlbumCoverTask(0, callback)
                .execute(responseObject);
    }
}
