package albumart.search;

import java.util.HashMap;
import java.util.Map;

import app.media.MediaUtils;
import org.json.JSONObject;

public class SpotifyBearerRequest extends c.a.c.x.g {

    public SpotifyBearerRequest(int method, String url, JSONObject data,
                                c.a.c.q.b_2 listener, c.a.c.q.a_2 errorListener) {
        super(method, url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> j() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + MediaUtils.spotifyToken.accessToken);

        return headers;
    }
}
