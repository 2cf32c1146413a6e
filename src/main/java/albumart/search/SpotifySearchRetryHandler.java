package albumart.search;

import android.util.Log;

import app.media.MediaUtils;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

public class SpotifySearchRetryHandler implements SpotifyTokenListener {

    public final c.a.c.x.g request;
    public final SearchCallback callback;

    public SpotifySearchRetryHandler(c.a.c.x.g request, SearchCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onTokenReceived(SpotifyToken token) {
        Log.i("Spotify", "Successfully received new Spotify access token!");

        MediaUtils.spotifyToken = token;
        MusicTagEditorApplication.requestQueue.a(request);
    }

    @Override
    public void onTokenError() {
        Log.e("Spotify", "Error receiving new Spotify access token!");
        callback.onNotFound("Error receiving data");
    }
}
