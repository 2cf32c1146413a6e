/*
 * Resolves an artist thumbnail, with an optional file cache in the app's cache directory keyed by
 * the artist's name. loadThumb stores the artist, then either checks the cache or asks MediaUtils
 * to look the artist up. That lookup answers through onThumbLoaded on this object, which either
 * downloads and saves the image or passes the URL straight on. requestId and cacheEnabled must be
 * set before loadThumb. artistRequest is shared by both inner tasks, so one loader serves one
 * artist at a time.
 */
package albumart.search;

import android.os.AsyncTask;
import android.util.Log;

import app.media.MediaUtils;
import music.library.model.Artist;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ArtistThumbLoader implements ArtistThumbCallback {

    /**
     * The outer receiver of the final thumbnail string, tagged with requestId.
     */
    public ArtistThumbCallback callback;

    public Artist artistRequest;
    public int requestId;
    /**
     * Off by default. When off, no file is read or written, and whatever the lookup returns is
     * passed straight on.
     */
    public boolean cacheEnabled = false;

    public ArtistThumbLoader(ArtistThumbCallback callback) {
        this.callback = callback;
    }

    /**
     * This is the lookup's answer. With caching off, the incoming requestId parameter is
     * forwarded; with caching on, CacheThumbTask later reports using the requestId field instead.
     */
    @Override
    public void onThumbLoaded(int requestId, String thumbURL) {

        if (cacheEnabled) {
            Log.d("ArtistThumbLoader", artistRequest.name +
                    " - Trying to cache new thumb");

            new CacheThumbTask().execute(thumbURL);
        } else {
            Log.d("ArtistThumbLoader", artistRequest.name +
                    " - Caching disabled! returning thumb url");

            callback.onThumbLoaded(requestId, thumbURL);
        }
    }

    public void loadThumb(Artist artist) {

        // The artist is kept in a field because the inner tasks and onThumbLoaded read its name
        // later, after this method has returned.
        this.artistRequest = artist;

        if (cacheEnabled) {
            new CheckCacheTask().execute();
        } else {
            MediaUtils.fetchArtistId(artist,
                    requestId, this);
        }
    }

    private class CheckCacheTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            File cacheDir = MusicTagEditorApplication.context.getCacheDir();
            // The cache file is named after the artist alone, so two artists with the same name
            // share one entry.
            File thumbCache = new File(cacheDir, artistRequest.name);

            if (thumbCache.exists()) {
                return thumbCache.getPath();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String path) {

            if (path != null) {
                Log.d("ArtistThumbLoader", artistRequest.name +
                        " - cache found! returning cached thumb");

                callback.onThumbLoaded(requestId, path);

            } else {
                Log.e("ArtistThumbLoader", artistRequest.name +
                        " - cache not found! requesting new thumb");

                // The outer instance is passed so that the lookup result returns through
                // onThumbLoaded and gets cached.
                MediaUtils.fetchArtistId(artistRequest,
                        requestId, ArtistThumbLoader.this);
            }
        }
    }

    private class CacheThumbTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            String thumbUrl = urls[0];

            // Null, empty strings and the not_supported marker are returned unchanged, without any
            // download.
            if (thumbUrl == null || thumbUrl.isEmpty()
                    || thumbUrl.equals("not_supported")) {
                return thumbUrl;
            }

            File cacheDir = MusicTagEditorApplication.context.getCacheDir();
            File thumbCache = new File(cacheDir, artistRequest.name);

            byte[] artwork;

            try {
                com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                        .as(byte[].class);
                request.load(thumbUrl);
                artwork = (byte[]) request.submit().get();

                // Only a successful new save returns the local path. On every other outcome the
                // remote URL is returned, so the caller still gets something to load.
                if (saveToFile(thumbCache, artwork)) {
                    return thumbCache.getPath();
                }

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return thumbUrl;
        }

        @Override
        protected void onPostExecute(String path) {
            callback.onThumbLoaded(requestId, path);
        }

        private boolean saveToFile(File file, byte[] data) {

            FileOutputStream outputStream;

            try {
                // createNewFile returns false if the file already exists, so an existing entry is
                // never overwritten and the URL is returned instead.
                if (!file.createNewFile()) {
                    return false;
                }

                outputStream = new FileOutputStream (file.getPath());
                try {
                    outputStream.write(data);
                } finally {
                    // The stream is closed in finally so the handle is released even when write
                    // throws.
                    outputStream.close();
                }

                return true;

            } catch (IOException e) {
                e.printStackTrace();
                // A partial file would look like a valid cache hit to CheckCacheTask, so it is
                // removed.
                file.delete();
            }

            return false;
        }
    }
}
