package albumart.search;

import android.util.Log;

public class SpotifyTokenErrorListener implements c.a.c.q.a_2 {

    public final SpotifyTokenListener callback;

    public SpotifyTokenErrorListener(SpotifyTokenListener callback) {
        this.callback = callback;
    }

    @Override
    public void a(c.a.c.u error) {
        Log.e("Spotify", "Could not get new access token");
        callback.onTokenError();
    }
}
