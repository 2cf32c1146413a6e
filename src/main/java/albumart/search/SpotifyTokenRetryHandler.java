package albumart.search;

import android.util.Log;

import app.media.MediaUtils;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

public class SpotifyTokenRetryHandler implements SpotifyTokenListener {

    public final c.a.c.x.g request;
    public final AlbumArtCallback listener;

    public SpotifyTokenRetryHandler(c.a.c.x.g request, AlbumArtCallback listener) {
        this.request = request;
        this.listener = listener;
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
        listener.onSearchFailed();
    }
}
