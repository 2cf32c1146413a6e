/*
 * Fetches track details from the Last.fm track.getInfo method and delivers them as Metadata to a
 * ResponseListener. The object is both the Volley listener and an AsyncTask: the constructor
 * queues the request, onResponse logs the JSON and executes this task with it, doInBackground
 * parses it and downloads the album image, and onPostExecute reports on the main thread. Since an
 * AsyncTask runs at most once, each instance serves a single lookup. A failed request reaches the
 * listener through onErrorResponse without running the task.
 */
package com.cyraren.tagger.music.tag.editor.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyraren.tagger.music.tag.editor.Application;
import com.cyraren.tagger.music.tag.editor.data.Metadata;
import com.cyraren.tagger.music.tag.editor.utils.ResponseListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastFMHelper extends AsyncTask<JSONObject, Void, Metadata> implements Response.Listener<JSONObject>, Response.ErrorListener {
    private ResponseListener responseListener;
    private Context mContext;

    private static String API_KEY = "YOUR_LASTFM_API_KEY";
    private static String API_URL = "http://ws.audioscrobbler.com/2.0/";

    /**
     * The request is sent from the constructor, so creating the object starts the lookup and
     * nothing else needs calling.
     */
    public LastFMHelper(Context context, ResponseListener responseListener, String artist, String track) {
        this.responseListener = responseListener;
        this.mContext = context;

        try {
            // A null artist or track is sent as an empty value. URLEncoder form-encodes the rest,
            // turning spaces into plus signs, and autocorrect=1 lets the service correct
            // misspelled names.
            String query = "method=track.getInfo" + "&api_key=" + API_KEY + "&track=" +
                    URLEncoder.encode(track == null ? "" : track, "UTF-8") + "&artist=" +
                    URLEncoder.encode(artist == null ? "" : artist, "UTF-8") + "&autocorrect=1&format=json";
            String url = API_URL + "?" + query;
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
            Application.getRequestQueue().add(jsonRequest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Metadata doInBackground(JSONObject... params) {
        JSONObject response = params[0];
        try {
            // A JSON body carrying an error field yields null and so reports Nothing found.
            if (!response.has("error")) {
                Metadata jsonTrackMetadata = new Metadata();
                JSONObject track = response.getJSONObject("track");
                if (track.has("name")) {
                    jsonTrackMetadata.setTitle(track.getString("name"));
                }

                if (track.has("artist")) {
                    JSONObject artist = track.getJSONObject("artist");
                    jsonTrackMetadata.setArtist(artist.getString("name"));
                }

                // Metadata is returned only from inside this block, so a track without an album
                // yields null even when title and artist were read.
                if (track.has("album")) {
                    JSONObject album = track.getJSONObject("album");
                    jsonTrackMetadata.setAlbum(album.getString("title"));
                    if (album.has("image")) {
                        JSONArray images = album.getJSONArray("image");
                        String path;
                        try {
                            // The last entry of the image array is used; its #text field holds the
                            // image address, and an empty value leaves the album art unset.
                            JSONObject image = images.getJSONObject(images.length() - 1);
                            path = image.getString("#text");
                            if (path != null && !path.isEmpty()) {
                                // Picasso's get blocks until the image is loaded, which is allowed
                                // here because doInBackground runs off the main thread.
                                jsonTrackMetadata.setAlbumArt(Picasso.with(mContext).load(path).get());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return jsonTrackMetadata;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        responseListener.onError("Error recieving data");
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        if (metadata != null) {
            responseListener.onSuccess(metadata);
        } else {
            responseListener.onError("Nothing found");
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // print json response
        Log.d("Last.FM", response.toString());
        // Passing the response to execute moves parsing and the image download off the main
        // thread, where Volley delivered it.
        execute(response);
    }
}
