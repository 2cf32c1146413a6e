/*
 * Turns a Spotify search reply into image bytes. It picks the album object according to mode,
 * takes the URL of its first listed image and fetches that image through Glide on the worker
 * thread.
 */
package albumart.search;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the cover image named in a Spotify search reply, as AlbumCoverTask does for Deezer
 * replies. A JSON gap, an empty URL or a failed download all end in onSearchFailed.
 */
public class SpotifyAlbumSearchTask extends AlbumCoverTask {

    // 0 = cover of the first track's album, 1 = cover of the first album
    public SpotifyAlbumSearchTask(int mode, AlbumArtCallback callback) {
        super(mode, callback);
    }

    @Override
    protected byte[] doInBackground(JSONObject... responses) {

        try {
            // Mode 0 reads tracks.items[0].album, mode 1 albums.items[0]
            JSONObject albumItem = mode == 0
                    ? responses[0].getJSONObject("tracks").getJSONArray("items").getJSONObject(0).getJSONObject("album")
                    : responses[0].getJSONObject("albums").getJSONArray("items").getJSONObject(0);
            // Only the first image entry is used. An empty images or items array throws
            // JSONException, which ends in null.
            String imageUrl = albumItem.getJSONArray("images").getJSONObject(0).getString("url");

            if (!imageUrl.isEmpty()) {
                com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                        .as(byte[].class);
                request.load(imageUrl);
                // submit().get() blocks until Glide finishes, which is why it runs in
                // doInBackground. A failed load surfaces as ExecutionException and falls through
                // to null.
                return (byte[]) request.submit().get();
            }
        } catch (JSONException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // Reached on any failure; null becomes onSearchFailed.
        return null;
    }
}
