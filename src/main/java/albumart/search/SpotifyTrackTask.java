/*
 * Parses the first track of a Spotify search response into TagData on a background thread and
 * reports it to a SearchCallback. Album name, artists and the first album image entry are
 * required; title, disc, track number and release year are copied only when present. The artist is
 * picked by matching query against the track's artists, so query must be set before execute.
 */
package albumart.search;

import android.os.AsyncTask;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import music.tagging.TagData;

public class SpotifyTrackTask extends AsyncTask<JSONObject, Void, TagData> {

    public SearchCallback callback;
    /**
     * The artist text that was searched for. It is compared case-insensitively against each artist
     * name and used as the fallback artist.
     */
    public String query;

    public SpotifyTrackTask(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TagData doInBackground(JSONObject... responses) {

        JSONObject responseObject = responses[0];

        JSONArray itemsArray;
        TagData result = null;
        byte[] artwork = null;

        try {
            JSONObject tracksObject = responseObject.getJSONObject("tracks");
            // An empty items array makes getJSONObject(0) throw. That produces null and a
            // not-found report.
            itemsArray = tracksObject.getJSONArray("items");

            result = new TagData();

            JSONObject trackItem = itemsArray.getJSONObject(0);

            if (trackItem.has("name"))
                result.title = trackItem.getString("name");

            if (trackItem.has("disc_number"))
                result.discNumber = trackItem.getString("disc_number");

            if (trackItem.has("track_number"))
                result.track = trackItem.getString("track_number");

            // Album object in track response
            JSONObject albumItem = trackItem.getJSONObject("album");

            result.album = albumItem.getString("name");

            if (albumItem.has("release_date"))
                result.year = albumItem.getString("release_date").substring(0, 4);

            // Album images array
            JSONArray imagesArray = albumItem.getJSONArray("images");
            // Only the first listed image is used. An empty images array fails the whole parse,
            // even though the artwork itself may be missing.
            String imageUrl = imagesArray.getJSONObject(0).getString("url");

            if (!imageUrl.isEmpty()) {

                try {
                    com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                            .as(byte[].class);
                    request.load(imageUrl);
                    artwork = (byte[]) request.submit().get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Artwork stays null when the URL is empty or the download fails; the tags are still
            // returned.
            result.artwork = artwork;

            // Track "artists" array
            JSONArray artistsArray = trackItem.getJSONArray("artists");

            // Try to put only the searched artist in the tag
            for (int i = 0; i < artistsArray.length(); i++) {

                // The first artist whose name contains the query wins. For example, the query "ab"
                // matches "Cab Band". If no name matches, the full query text becomes the artist.
                JSONObject artistObject = artistsArray.getJSONObject(i);
                String artistName = artistObject.getString("name");

                if (artistName.toLowerCase().contains(query.toLowerCase())) {
                    result.artist = artistName;
                    break;
                }
            }

            // Set whole artist string if no exact match is found
            if (result.artist == null || result.artist.isEmpty())
                result.artist = query;

        } catch (JSONException e) {
            e.printStackTrace();
            // Fields already filled are discarded, so only a complete parse is reported.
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
