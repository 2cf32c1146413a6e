/*
 * Looks up a track on the Deezer search API by artist and title and hands the first hit to a
 * ResponseListener as Metadata. getTrack queues a Volley request on the shared application queue.
 * On success, an AsyncTask parses the JSON and downloads the cover off the main thread, and
 * onPostExecute reports back on the main thread; a request failure is reported straight from the
 * error listener.
 */
package com.cyraren.tagger.music.tag.editor.api;

import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyraren.tagger.music.tag.editor.Application;
import com.cyraren.tagger.music.tag.editor.data.Metadata;
import com.cyraren.tagger.music.tag.editor.utils.ResponseListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deezer {

    public static void getTrack(String artist, String track, final ResponseListener responseListener) {
        // A null artist or title becomes an empty search term instead of the text null in the
        // query.
        String deezerArtist = "";
        if (artist != null) {
            deezerArtist = Uri.encode(artist);
        }
        String deezerTrack = "";
        if (track != null) {
            deezerTrack = Uri.encode(track);
        }
        // Each term is percent-encoded before being placed inside the quotes; for artist AC/DC and
        // track Back in Black the query reads artist:"AC%2FDC"%20track:"Back%20in%20Black".
        String url = "https://api.deezer.com/search/track/?q=artist:\"" + deezerArtist + "\"%20track:\"" + deezerTrack + "\"";


        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                // Volley delivers the response on the main thread, where Picasso's blocking get
                // may not run, so parsing and the cover download move to a background task.
                new AsyncTask<Void, Void, Metadata>() {
                    @Override
                    protected Metadata doInBackground(Void... params) {
                        try {
                            JSONArray responses = response.getJSONArray("data");
                            Metadata jsonTrackMetadata = new Metadata();
                            // Only the first result is used; an empty data array makes this throw
                            // JSONException, and a missing field does the same, so the lookup ends
                            // as Nothing found.
                            JSONObject firstItem = responses.getJSONObject(0);
                            jsonTrackMetadata.setTitle(firstItem.getString("title"));
                            JSONObject artist = firstItem.getJSONObject("artist");
                            jsonTrackMetadata.setArtist(artist.getString("name"));
                            JSONObject album = firstItem.getJSONObject("album");
                            jsonTrackMetadata.setAlbum(album.getString("title"));
                            // A failed cover download only leaves the album art unset; title,
                            // artist and album are still returned.
                            try {
                                String imageUrl = album.getString("cover_big");
                                if (imageUrl != null && !imageUrl.isEmpty()) {
                                    jsonTrackMetadata.setAlbumArt(Picasso
                                            .with(Application.getContext())
                                            .load(imageUrl)
                                            .get());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return jsonTrackMetadata;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Metadata metadata) {
                        if (metadata != null) {
                            responseListener.onSuccess(metadata);
                        } else {
                            responseListener.onError("Nothing found");
                        }
                    }
                }.execute();

            }
        };

        // Network and HTTP failures skip the background task and report at once.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                responseListener.onError("Error receiving data");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        Application.getRequestQueue().add(jsonRequest);
    }
}
