/*
 * Queries the Last.fm web API through Volley and turns the JSON reply into either cover image
 * bytes or a filled TagData. Each public fetch method builds a GET URL, queues it on the
 * application's shared request queue and returns at once. The Volley success listener hands the
 * JSON to an AsyncTask. Its doInBackground parses the reply and blocks on a Glide download of the
 * last listed image, and its onPostExecute reports to the caller's callback. Network and HTTP
 * errors skip the task and report failure directly.
 */
package albumart.search;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.util.concurrent.ExecutionException;

import music.tagging.TagData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastFmArtFetcher {

    /**
     * Sent as the api_key query parameter in all three request URLs.
     */
    private static final String API_KEY = "YOUR_LASTFM_API_KEY";


    /**
     * Pulls the last image URL out of a track.getInfo or album.getInfo reply and downloads it; any
     * parse or download failure leaves the result null, which becomes onSearchFailed.
     */
    public static class ArtDownloadTask extends AsyncTask<JSONObject, Void, byte[]> {

        public AlbumArtCallback listener;
        /**
         * Selects where the album object sits: 0 reads it under track.album (a track.getInfo
         * reply), 1 reads the top-level album (an album.getInfo reply); any other value returns
         * null without parsing.
         */
        public int mode;

        public ArtDownloadTask(int mode, AlbumArtCallback listener) {
            this.mode = mode;
            this.listener = listener;
        }

        @Override
        public byte[] doInBackground(JSONObject... result) {
            JSONObject response = result[0];
            byte[] found = null;

            if(mode == 0) {
                try {
                    // A reply without a track key, such as an error reply, throws here and ends in
                    // onSearchFailed.
                    JSONObject track = response.getJSONObject("track");

                    JSONObject album = null;

                    // A track with no album, or an album with no image list, yields null without
                    // an exception.
                    if (track.has("album")) {
                        album = track.getJSONObject("album");

                        if(album.has("image")) {
                            JSONArray imageList = album.getJSONArray("image");

                            // Takes the last entry of the image array; an empty array gives index
                            // -1, which throws JSONException and also ends with null.
                            JSONObject imageObject = imageList.getJSONObject(imageList.length() - 1);

                            String imageUrl = imageObject.getString("#text");

                            // fetch the image bytes
                            try {
                                com.bumptech.glide.RequestBuilder imageRequest = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                                        .as(byte[].class);
                                imageRequest.load(imageUrl);
                                // Blocks this background thread until Glide finishes, which is
                                // only acceptable because doInBackground runs off the main thread;
                                // a failed download is caught below and leaves found null.
                                found = (byte[]) imageRequest.submit().get();

                            } catch (ExecutionException | InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(mode == 1) {
                try {

                    JSONObject album = null;

                    // Unlike mode 0 there is no has check, so a reply lacking album throws and is
                    // caught below, giving null.
                    album = response.getJSONObject("album");

                    if(album.has("image")) {
                        JSONArray imageList = album.getJSONArray("image");

                        JSONObject imageObject = imageList.getJSONObject(imageList.length() - 1);

                        String imageUrl = imageObject.getString("#text");

                        // fetch the image bytes
                        try {
                            com.bumptech.glide.RequestBuilder imageRequest = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                                    .as(byte[].class);
                            imageRequest.load(imageUrl);
                            found = (byte[]) imageRequest.submit().get();

                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return found;
        }

        /**
         * Runs on the main thread after doInBackground, so the callback may touch UI; null from
         * any failure path becomes onSearchFailed.
         */
        @Override
        public void onPostExecute(byte[] result) {

            if (result != null) {
                listener.onSearchSucceeded(result);
            } else {
                listener.onSearchFailed();
            }
        }
    }

    /**
     * Builds TagData from a track.getInfo reply: title, artist name, album title and artwork; a
     * null result is reported as onNotFound.
     */
    public static class TrackInfoTask extends AsyncTask<JSONObject, Void, TagData> {

        public SearchCallback listener;

        public TrackInfoTask(SearchCallback listener) {
            this.listener = listener;
        }

        @Override
        public TagData doInBackground(JSONObject... input) {
            JSONObject response = input[0];
            TagData tags = null;

            try {
                // A reply carrying an error key is treated as not found without parsing.
                if(!response.has("error")) {
                    TagData found = new TagData();

                    JSONObject track = response.getJSONObject("track");

                    JSONObject artist, album;

                    if(track.has("name")) {
                        found.title = track.getString("name");
                    }

                    if(track.has("artist")) {
                        artist = track.getJSONObject("artist");
                        // If the artist object lacks name, the exception discards everything
                        // parsed so far and the task reports not found.
                        found.artist = artist.getString("name");
                    }

                    // only a track with album info counts as a result
                    if(track.has("album")) {
                        album = track.getJSONObject("album");

                        // The album title is required; a missing title throws and the whole result
                        // is dropped, even though title and artist were already read.
                        found.album = album.getString("title");

                        if(album.has("image")) {
                            JSONArray imageList = album.getJSONArray("image");

                            JSONObject imageObject = imageList.getJSONObject(imageList.length() - 1);

                            String imageUrl = imageObject.getString("#text");

                            // fetch the image bytes
                                try {
                                    com.bumptech.glide.RequestBuilder imageRequest = com.bumptech.glide.Glide.with(MusicTagEditorApplication.context)
                                            .as(byte[].class);
                                    imageRequest.load(imageUrl);
                                    // A failed image download is caught here and only leaves
                                    // artwork unset; the tags are still returned.
                                    found.artwork = (byte[]) imageRequest.submit().get();

                                } catch (ExecutionException | InterruptedException e) {
                                    e.printStackTrace();
                                }
                        }

                        tags = found;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return tags;
        }

        /**
         * Runs on the main thread; null from any path becomes onNotFound with a fixed reason.
         */
        @Override
        public void onPostExecute(TagData tagData) {
            if(tagData != null) {
                listener.onFound(tagData);
            } else {
                listener.onNotFound("Nothing found");
            }
        }
    }

    /**
     * Requests album.getInfo for the pair and delivers cover bytes through callback; null names
     * are sent as empty strings, and Uri.encode escapes spaces and reserved characters.
     */
    public static void fetchAlbumArt(String artist, String album, final AlbumArtCallback callback) {
        String url = "http://ws.audioscrobbler.com/2.0/?" +
                "method=album.getInfo" +
                "&api_key=" + API_KEY +
                "&album=" + Uri.encode(album == null ? "" : album) +
                "&artist=" + Uri.encode(artist == null ? "" : artist) +
                "&autocorrect=1" +
                "&format=json";

        Log.d("LastFM", url);

        com.android.volley.Response.Listener listener = new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {

                // JsonObjectRequest delivers a JSONObject, so the raw Listener's Object can be
                // cast.
                JSONObject json = (JSONObject) response;

                // Mode 1 because an album.getInfo reply holds album at the top level.
                ArtDownloadTask task = new ArtDownloadTask(1, callback);
                task.execute(json);
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // HTTP or network failures report failure directly, without starting a task.
                callback.onSearchFailed();
            }
        };

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, listener, errorListener);
        // Only queues the request; the callbacks fire later, so this method returns before any
        // result exists.
        MusicTagEditorApplication.requestQueue.add(request);
    }

    /**
     * Builds the same request as fetchTrackInfo but keeps only the cover bytes; mode 0 makes the
     * task look for the album under track.
     */
    public static void fetchTrackArt(String artist, String track, final AlbumArtCallback callback) {
        String url = "http://ws.audioscrobbler.com/2.0/?" +
                "method=track.getInfo" +
                "&api_key=" + API_KEY +
                "&track=" + Uri.encode(track == null ? "" : track) +
                "&artist=" + Uri.encode(artist == null ? "" : artist) +
                "&autocorrect=1" +
                "&format=json";

        Log.d("LastFM", url);

        com.android.volley.Response.Listener listener = new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {

                JSONObject json = (JSONObject) response;

                ArtDownloadTask task = new ArtDownloadTask(0, callback);
                task.execute(json);
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                callback.onSearchFailed();
            }
        };

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, listener, errorListener);
        MusicTagEditorApplication.requestQueue.add(request);
    }

    /**
     * Feeds the track.getInfo reply to TrackInfoTask for full tags; a request error becomes
     * onNotFound, so a SearchCascade at its LastFM stage moves on to iTunes.
     */
    public static void fetchTrackInfo(String artist, String track, final SearchCallback callback) {
        String url = "http://ws.audioscrobbler.com/2.0/?" +
                "method=track.getInfo" +
                "&api_key=" + API_KEY +
                "&track=" + Uri.encode(track == null ? "" : track) +
                "&artist=" + Uri.encode(artist == null ? "" : artist) +
                "&autocorrect=1" +
                "&format=json";

        Log.d("LastFM", url);

        com.android.volley.Response.Listener listener = new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject json = (JSONObject) response;

                TrackInfoTask task = new TrackInfoTask(callback);
                task.execute(json);
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                callback.onNotFound("Error recieving data");
            }
        };

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, listener, errorListener);
        MusicTagEditorApplication.requestQueue.add(request);
    }
}
