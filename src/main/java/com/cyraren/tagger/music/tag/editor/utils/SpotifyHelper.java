/*
 * Looks up a track's tags through the Spotify Web API search endpoint and passes the result to a
 * ResponceListener. The constructor queues a Volley GET request at once, and Volley then calls
 * onResponse or onErrorResponse. onResponse starts this AsyncTask, so parsing and the album-art
 * download run in doInBackground, off the main thread. onPostExecute then reports either the
 * filled Metadata or an error. An AsyncTask can be executed only once, so each instance serves a
 * single search.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyraren.tagger.music.tag.editor.data.Metadata;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object that sends the request also receives and parses its reply, because it is both Volley
 * listener and AsyncTask.
 */
public class SpotifyHelper extends AsyncTask<JSONObject, Void, Metadata> implements Response.Listener<JSONObject>, Response.ErrorListener {

    private static final String API_URL = "https://api.spotify.com/v1/search";
    private ResponceListener responceListener;
    /**
     * The searched artist is kept to pick a matching credit from the result and to serve as the
     * fallback artist.
     */
    private String mArtist;
    private String mTitle;

    public SpotifyHelper(RequestQueue queue, ResponceListener listener, String artist, String title) {
        this.responceListener = listener;
        mArtist = artist;
        mTitle = title;

        List<NameValuePair> params = new ArrayList<>();
        // Artist and title form one free-text query, e.g. Queen and Bohemian Rhapsody give
        // q=Queen+Bohemian+Rhapsody after form encoding.
        params.add(new BasicNameValuePair("q", artist + " " + title));
        params.add(new BasicNameValuePair("type", "track"));

        String paramString = URLEncodedUtils.format(params, "utf-8");

        String url = API_URL + "?" + paramString;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, this, this);

        // Adding the request starts it, so there is no separate start call.
        queue.add(request);
        Log.d("SpotifyHelper", "satrting request");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only a fixed message reaches the listener; the VolleyError details are dropped.
        responceListener.onError("Error recieving data");
        Log.d("SpotifyHelper", "error");
    }

    @Override
    public void onResponse(JSONObject response) {
        // Calling execute a second time on the same instance throws IllegalStateException.
        execute(response);
        Log.d("LastFMHelper", response.toString());
    }

    @Override
    protected Metadata doInBackground(JSONObject... params) {
        JSONObject response = params[0];

        try {
            Metadata metadata = new Metadata();
            JSONArray array = response.getJSONObject("tracks").getJSONArray("items");
            // Only the first hit is used, and an empty items array throws JSONException here,
            // which ends as "Nothing found".
            JSONObject trackObj = array.getJSONObject(0);

            if (trackObj.has("name"))
                metadata.setTitle(trackObj.getString("name"));
            // getString turns the numeric disc and track numbers into text, e.g. 1 becomes "1".
            if (trackObj.has("disc_number"))
                metadata.setDiskNo(trackObj.getString("disc_number"));
            if (trackObj.has("track_number"))
                metadata.setTrack(trackObj.getString("track_number"));

            // Unlike the optional track fields above, the album name and first image URL are
            // required, and a missing key discards the whole result.
            JSONObject albumObj = trackObj.getJSONObject("album");
            metadata.setAlbum(albumObj.getString("name"));

            // The blocking image download is allowed here only because this runs on the background
            // thread.
            metadata.setAlbumArt(loadBitmap(albumObj.getJSONArray("images").getJSONObject(0).getString("url")));

            JSONArray artistArray = trackObj.getJSONArray("artists");
            for (int i = 0; i < artistArray.length(); i++) {
                JSONObject artistObj = artistArray.getJSONObject(i);

                // Matching ignores case and uses containment, so "beatles" matches the credit "The
                // Beatles"; the first match wins.
                if (artistObj.getString("name").toLowerCase().contains(mArtist.toLowerCase())) {
                    metadata.setArtist(artistObj.getString("name"));
                    break;
                }
            }

            if (metadata.getArtist() == null || metadata.getArtist().isEmpty())
                metadata.setArtist(mArtist);

            Log.d("SpotifyHelper", metadata.getArtist() + " - " + metadata.getTitle() + " (" + metadata.getAlbum() + ")");

            return metadata;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        // A null result means the JSON lacked a hit or a required field.
        if (metadata != null) {
            responceListener.onSuccess(metadata);
            Log.d("SpotifyHelper", metadata.getArtist() + " - " + metadata.getTitle());
        } else {
            responceListener.onError("Nothing found");
            Log.d("SpotifyHelper", "Nothing found");
        }
    }

    /**
     * Any failure, including a stream that BitmapFactory cannot decode, yields null, so the
     * metadata simply has no art.
     */
    private Bitmap loadBitmap(String imageURL) {
        Bitmap bm = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        if (imageURL == null) return null;
        try {
            URL url = new URL(imageURL);
            final URLConnection conn = url.openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);
            bm = BitmapFactory.decodeStream(bis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failing close does not skip the other.
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return bm;
    }
}
