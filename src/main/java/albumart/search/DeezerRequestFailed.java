package albumart.search;

import android.util.Log;

public class DeezerRequestFailed implements c.a.c.q.a_2 {

    public final AlbumArtCallback callback;

    public DeezerRequestFailed(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(c.a.c.u error) {

        Log.e("Deezer", error.toString());
        // Reported as failure so a chained artwork search can try its next source.
        callback.onSearchFailed();
    }
}
