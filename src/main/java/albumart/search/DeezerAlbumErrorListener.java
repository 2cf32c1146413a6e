/*
 * Volley error handler for a Deezer artwork request. It logs the error under the "Deezer" tag and
 * passes only a failure signal, with no error detail, to the callback it holds.
 */
package albumart.search;

import android.util.Log;

public class DeezerAlbumErrorListener implements com.android.volley.Response.ErrorListener {

    public final AlbumArtCallback callback;

    public DeezerAlbumErrorListener(AlbumArtCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {

        Log.e("Deezer", error.toString());
        // Reported as failure so a chained artwork search can try its next source.
        callback.onSearchFailed();
    }
}
