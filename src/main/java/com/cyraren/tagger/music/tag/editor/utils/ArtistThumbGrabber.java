/*
 * Looks up an artist picture with a one-result Deezer artist search, sent through the app's shared
 * Volley request queue. The picture link goes to the listener together with the caller's pos and
 * artist, passed back unchanged. Every reply that arrives ends in exactly one listener call, with
 * "not_supported" standing for no usable picture. A network or HTTP error is only logged, and the
 * listener is not called.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyraren.tagger.music.tag.editor.Application;
import com.cyraren.tagger.music.tag.editor.data.Artist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistThumbGrabber {

    private static final String API_URL = "http://ws.audioscrobbler.com/2.0/";

    private static final String API_KEY = "YOUR_API_KEY";

    public interface ArtistThumbListener {
        void onArtistThumbGrabbed(int pos, Artist artist, String url);
    }

    public static void getArtistThumb(final int pos, final Artist artist, final ArtistThumbListener artistThumbListener) {

        // A missing artist name becomes an empty search query rather than the text "null".
        String artistName = artist.getArtist() != null ? artist.getArtist() : "";

        String url = "https://api.deezer.com/search/artist/?q=" + Uri.encode(artistName, "UTF-8") + "&index=0&limit=1&output=json";

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONArray dataArr = response.getJSONArray("data");

                    // Kept unless the first result has a non-empty picture that is not one of the
                    // placeholders, so an empty data array also yields this value.
                    String thumbUrl = "not_supported";

                    if (dataArr.length() > 0) {
                        JSONObject object = dataArr.getJSONObject(0);
                        String pictureUrl = object.getString("picture_big");

                        // Deezer returns these placeholder images when the artist has no picture
                        if ((pictureUrl != null && !pictureUrl.isEmpty()) && !(pictureUrl.equals("https://cdns-images.dzcdn.net/images/artist//500x500-000000-80-0-0.jpg")
                                || pictureUrl.equals("https://e-cdns-images.dzcdn.net/images/artist//500x500-000000-80-0-0.jpg"))) {
                            thumbUrl = pictureUrl;
                        }
                    }

                    artistThumbListener.onArtistThumbGrabbed(pos, artist, thumbUrl);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without the expected fields holds no picture either.
                    artistThumbListener.onArtistThumbGrabbed(pos, artist, "not_supported");
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing reaches the listener here, so a caller waiting on every position gets no
                // reply for a failed request.
                Log.e("ArtistThumbGrabber", error.toString());
            }
        };


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);

        Application.getRequestQueue().add(jsonObjectRequest);
    }
}
