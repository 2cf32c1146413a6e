/*
 * A Volley error listener for Deezer requests. It logs the error and reports it to the
 * SearchCallback as not found, with a fixed message.
 */
package albumart.search;

import android.util.Log;

public class DeezerErrorListener implements com.android.volley.Response.ErrorListener {

    public final SearchCallback callback;

    public DeezerErrorListener(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        Log.e("Deezer", error.toString());
        callback.onNotFound("Error receiving data");
    }
}
