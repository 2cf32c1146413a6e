/*
 * A Volley success listener that forwards an iTunes search response to ITunesSearchTask, which
 * builds tag data in the background and then calls the SearchCallback.
 */
package albumart.search;

import org.json.JSONObject;

public class ITunesResponseHandler implements com.android.volley.Response.Listener {

    public final SearchCallback callback;

    public ITunesResponseHandler(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {

        JSONObject responseObject = (JSONObject) response;
        new ITunesSearchTask(callback).execute(responseObject);
    }
}
