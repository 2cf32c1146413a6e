/*
 * Takes the large picture URL of the first artist in a Deezer JSON response and hands it to an
 * ArtistThumbCallback, together with the stored request id.
 */
package albumart.search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeezerArtistPictureListener implements com.android.volley.Response.Listener {

    public final ArtistThumbCallback callback;
    public final int requestId;

    public DeezerArtistPictureListener(ArtistThumbCallback callback, int requestId) {
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public void onResponse(Object response) {

        // not_supported is the result for an empty data array, an empty URL, or a URL containing
        // "artist//". ArtistThumbLoader passes that marker on without downloading.
        String thumbUrl = "not_supported";
        JSONObject responseObject = (JSONObject) response;

        try {
            JSONArray dataArray = responseObject.getJSONArray("data");

            if (dataArray.length() > 0) {
                JSONObject pictureObject = dataArray.getJSONObject(0);

                thumbUrl = pictureObject.getString("picture_big");

                if (thumbUrl.isEmpty() || thumbUrl.contains("artist//")) {
                    thumbUrl = "not_supported";
                }
            }

            callback.onThumbLoaded(requestId, thumbUrl);

        } catch (JSONException e) {
            e.printStackTrace();

            // Malformed JSON reports null instead of the marker. The loader also skips the
            // download for null.
            callback.onThumbLoaded(requestId, null);
        }
    }
}
