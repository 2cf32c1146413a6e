/*
 * Builds a TagData from the first track in a Deezer search response on a background thread,
 * including the downloaded album cover bytes, and reports it to a SearchCallback. Title, artist
 * name, album title and cover_big are all required. A missing field or an empty data array throws
 * JSONException, which turns the whole result into null and a not-found report.
 */
package albumart.search;

import android.os.AsyncTask;
import android.util.Log;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import music.tagging.TagData;

public class DeezerTrackTask extends AsyncTask<JSONObject, Void, TagData> {

    public SearchCallback callback;

    public DeezerTrackTask(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TagData doInBackground(JSONObject... responses) {

        JSONObject responseObject = responses[0];

        Log.d("Deezer", responseObject.toString());

        JSONObject trackItem;
        JSONArray dataArray;
        TagData result = null;
        byte[] artwork = null;

        try {

            dataArray = responseObject.getJSONArray("data");
            result = new TagData();

            trackItem = dataArray.getJSONObject(0);

            result.title = trackItem.getString("title");

            JSONObject artistItem = trackItem.getJSONObject("artist");

            result.artist = artistItem.getString("name");

            JSONObject albumItem = trackItem.getJSONObject("album");

            result.album = albumItem.getString("title");

            // Album cover url
            String imageUrl = albumItem.getString("cover_big");

            // A failed or interrupted download does not end the search. The track fields are still
            // returned, with artwork left unset.
            if (!imageUrl.isEmpty()) {

                try {
                    com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                            .as(byte[].class);
                    request.load(imageUrl);
                    artwork = (byte[]) request.submit().get();

                    result.artwork = artwork;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Fields already filled are discarded, so a partly parsed track is never reported.
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(TagData tagData) {

        // This runs on the main thread. Null maps to the generic not-found message.
        if (tagData != null) {
            callback.onFound(tagData);
        } else {
            callback.onNotFound("Nothing found");
        }
    }
}
