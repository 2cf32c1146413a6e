/*
 * Turns a Deezer JSON search response into downloaded cover bytes on a background thread, then
 * reports them to an AlbumArtCallback. mode decides where the cover URL sits inside the first data
 * entry, and Glide fetches that URL synchronously as a byte array. A JSON error, a download error,
 * an interruption, an empty URL or an unknown mode all end in null, which onPostExecute turns into
 * onSearchFailed.
 */
package albumart.search;

import android.os.AsyncTask;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumCoverTask extends AsyncTask<JSONObject, Void, byte[]> {

    // 0 = cover of the first track's album, 1 = cover of the first album
    public int mode;
    public AlbumArtCallback callback;

    public AlbumCoverTask(int mode, AlbumArtCallback callback) {

        this.mode = mode;
        this.callback = callback;
    }

    @Override
    protected byte[] doInBackground(JSONObject... responses) {

        byte[] artwork;
        String imageUrl;

        JSONObject responseObject = responses[0];

        if (mode == 0) {
            try {

                // Track results nest the cover under data[0].album. An empty data array or any
                // missing key throws JSONException and ends in failure.
                imageUrl = responseObject.getJSONArray("data")
                        .getJSONObject(0).getJSONObject("album")
                        .getString("cover_big");

                if (!imageUrl.isEmpty()) {

                    try {
                        com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                                .as(byte[].class);
                        request.load(imageUrl);
                        // The blocking get() is acceptable because doInBackground runs off the
                        // main thread. It waits until Glide has downloaded the whole image.
                        artwork = (byte[]) request.submit().get();

                        return artwork;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (mode == 1) {
            try {

                // Album results carry cover_big directly on data[0].
                imageUrl = responseObject.getJSONArray("data")
                        .getJSONObject(0).getString("cover_big");

                if (!imageUrl.isEmpty()) {

                    try {
                        com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                                .as(byte[].class);
                        request.load(imageUrl);
                        artwork = (byte[]) request.submit().get();

                        return artwork;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(byte[] artwork) {

        // This runs on the main thread. Only null means failure here; a non-null but empty array
        // is still passed to onSearchSucceeded.
        if (artwork != null) {
            callback.onSearchSucceeded(artwork);
        } else {
            callback.onSearchFailed();
        }
    }
}
