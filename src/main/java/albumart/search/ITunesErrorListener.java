/*
 * Volley error handler that turns any request error into a not-found result on its SearchCallback,
 * with a fixed message in place of the error's details.
 */
package albumart.search;

public class ITunesErrorListener implements com.android.volley.Response.ErrorListener {

    public final SearchCallback callback;

    public ITunesErrorListener(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // Error details are dropped, so the caller only sees not-found.
        callback.onNotFound("Error recieving data");
    }
}
