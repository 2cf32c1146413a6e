/*
 * Converts the first hit of an iTunes search response into TagData on a background thread, then
 * reports found or not found to a SearchCallback. Each field is optional and is copied only when
 * its key is present. An artwork URL, if one is given, is downloaded synchronously through Glide.
 * A resultCount of zero leaves the result null, so not found is reported.
 */
package albumart.search;

import android.os.AsyncTask;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import music.tagging.TagData;

public class ITunesSearchTask extends AsyncTask<JSONObject, Void, TagData> {

    public SearchCallback callback;

    public ITunesSearchTask(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TagData doInBackground(JSONObject... responses) {

        JSONObject responseObject = responses[0];
        TagData result = null;
        byte[] artwork;

        try {

            int resultsCount = responseObject.getInt("resultCount");

            // resultCount is relied on rather than the array itself. If the count is positive but
            // results is empty, getJSONObject throws and the result becomes null.
            if (resultsCount > 0) {

                result = new TagData();
                JSONArray resultsArray = responseObject.getJSONArray("results");
                JSONObject resultObject = resultsArray.getJSONObject(0);

                if (resultObject.has("artistName"))
                    result.artist = resultObject.getString("artistName");

                if (resultObject.has("collectionName"))
                    result.album = resultObject.getString("collectionName");

                if (resultObject.has("trackName"))
                    result.title = resultObject.getString("trackName");

                // Only the first four characters of the release date are kept as the year, which
                // assumes the date string begins with the year.
                if (resultObject.has("releaseDate"))
                    result.year = resultObject.getString("releaseDate").substring(0, 4);

                // getString converts numeric JSON values to text, so a disc number of 1 is stored
                // as the string "1". The same applies to trackNumber.
                if (resultObject.has("discNumber"))
                    result.discNumber = resultObject.getString("discNumber");

                if (resultObject.has("trackNumber"))
                    result.track = resultObject.getString("trackNumber");

                if (resultObject.has("primaryGenreName"))
                    result.genre = resultObject.getString("primaryGenreName");

                // The URL is used exactly as given. A failed download leaves artwork unset but
                // keeps the other tags already read.
                if (resultObject.has("artworkUrl100")) {

                    String artworkUrl = resultObject.getString("artworkUrl100");

                    try {
                        com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                                .as(byte[].class);
                        request.load(artworkUrl);
                        artwork = (byte[]) request.submit().get();

                        result.artwork = artwork;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error anywhere, including one after some fields were set, discards the whole
            // result.
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(TagData tagData) {

        if (tagData != null) {
            callback.onFound(tagData);
        } else {
            callback.onNotFound("Nothing found");
        }
    }
}
