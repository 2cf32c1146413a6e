package albumart.search;

import android.util.Log;

public class DeezerErrorListener implements c.a.c.q.a_2 {

    public final SearchCallback callback;

    public DeezerErrorListener(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(c.a.c.u error) {
        Log.e("Deezer", error.toString());
        // Network errors reach the caller as not-found, with a fixed message.
        callback.onNotFound("Error receiving data");
    }
}
