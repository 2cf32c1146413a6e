package albumart.search;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.media.MediaUtils;

public class SpotifyAuthRequest extends c.a.c.x.g {

    public SpotifyAuthRequest(
            int method,
            String url,
            JSONObject jsonObject,
            c.a.c.q.b_2 listener,
            c.a.c.q.a_2 errorListener) {

        super(method, url, null, listener, errorListener);
    }


    @Override
    public Map<String, String> j() {
        Map<String, String> headers = new HashMap<>();
        // This reads the token on every call, so MediaUtils.spotifyToken must be set whenever
        // headers are built.
        headers.put("Authorization", "Bearer " + MediaUtils.spotifyToken.accessToken);
        return headers;
    }
}
