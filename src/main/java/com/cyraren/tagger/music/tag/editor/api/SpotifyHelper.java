/*
 * Queries the Spotify search endpoint for albums or tracks and, for tracks, turns the first hit
 * into a Metadata object handed to a ResponseListener. Both lookups share one static bearer token.
 * A request is queued on the application's Volley queue only while that token exists and its
 * expiry lies in the future. Otherwise getAccessToken fetches a token first and the request is
 * queued from its success callback. When a request fails and the token is by then missing or
 * expired, a new token is fetched and the whole lookup runs again once it arrives.
 */
package com.cyraren.tagger.music.tag.editor.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyraren.tagger.music.tag.editor.Application;
import com.cyraren.tagger.music.tag.editor.data.Metadata;
import com.cyraren.tagger.music.tag.editor.utils.ResponseListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyHelper {
    private static final String TAG = "SpotifyHelper";
    private static final String API_URL = "https://api.spotify.com/v1/search";
    /**
     * Shared by both lookups and replaced only from token callbacks; its expiry is compared with
     * System.currentTimeMillis(), so it is held in milliseconds.
     */
    private static AccessToken accessToken;

    /**
     * Searches albums by artist and album name; the response is only logged, so callers get no
     * result back.
     */
    public static void getAlbum(final String artist, final String album) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API_URL);
        // Null names become empty strings before encoding, and the space between the two filters
        // is written already encoded as %20, giving for example
        // ?q=artist:Foo%20album:Bar&type=album.
        urlBuilder.append("?q=artist:").append(Uri.encode((artist != null) ? artist : ""))
                .append("%20album:").append(Uri.encode((album != null) ? album : ""))
                .append("&type=album");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("SpotifyHelper:getAlbum", response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // Only a missing or expired token leads to a refresh and a full rerun of getAlbum;
                // any other failure while the token is still valid is just logged.
                if (accessToken == null || accessToken.getExpiresAt() < System.currentTimeMillis()) {
                    getAccessToken(new AccessTokenListener() {
                        @Override
                        public void onSuccess(AccessToken accessToken) {
                            SpotifyHelper.accessToken = accessToken;
                            SpotifyHelper.getAlbum(artist, album);
                        }

                        @Override
                        public void onError() {
                            Log.e("SpotifyHelper:getAlbum", "Error recieving data");
                        }
                    });
                } else {
                    Log.e("SpotifyHelper:getAlbum", "Error recieving data");
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlBuilder.toString(), null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The header is built when Volley sends the request, not when the request object
                // is created, so it picks up the token stored just before the request was queued.
                headers.put("Authorization", "Bearer " + accessToken.getAccessToken());
                return headers;
            }
        };

        // A token whose expiry equals the current time counts as expired here and triggers a
        // refresh.
        if (accessToken != null && accessToken.getExpiresAt() > System.currentTimeMillis()) {
            Application.getRequestQueue()
                    .add(jsonObjectRequest);
        } else {
            Log.e(TAG, "Spotify access token is null! Requesting new access token");
            getAccessToken(new AccessTokenListener() {
                @Override
                public void onSuccess(AccessToken accessToken) {
                    Log.i(TAG, "Successfully received new Spotify acces token!");
                    // The static field must be set before queuing, because getHeaders reads it
                    // when the request goes out.
                    SpotifyHelper.accessToken = accessToken;
                    Application.getRequestQueue()
                            .add(jsonObjectRequest);
                }

                @Override
                public void onError() {
                    Log.e(TAG, "Error receiving new Spotify access token!");
                }
            });
        }
    }

    /**
     * Searches tracks by artist and title and reports either a filled Metadata or an error string
     * through responseListener.
     */
    public static void getTrack(final String artist, final String title, final ResponseListener responseListener) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API_URL);
        urlBuilder.append("?q=artist:").append(Uri.encode((artist != null) ? artist : ""))
                .append("%20track:").append(Uri.encode((title != null) ? title : ""))
                .append("&type=track");

        Response.Listener<JSONObject> trackListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Picasso's get() downloads synchronously and must not run on the main thread, so
                // parsing and the image fetch happen in doInBackground and the result is delivered
                // in onPostExecute.
                new AsyncTask<Void, Void, Metadata>() {
                    @Override
                    protected Metadata doInBackground(Void... voids) {
                        try {
                            JSONArray items = response.getJSONObject("tracks").getJSONArray("items");
                            Metadata metadata = new Metadata();
                            // Only the first hit is used; an empty items array throws
                            // JSONException here, which ends in a null result and the "Nothing
                            // found" error.
                            JSONObject track = items.getJSONObject(0);

                            if (track.has("name"))
                                metadata.setTitle(track.getString("name"));

                            // Disc and track numbers are optional and copied only when present; a
                            // missing one leaves that Metadata field unset.
                            if (track.has("disc_number"))
                                metadata.setDiskNo(track.getString("disc_number"));

                            if (track.has("track_number"))
                                metadata.setTrack(track.getString("track_number"));

                            // Unlike the fields above, the album and its name are required: a
                            // missing key throws JSONException and the whole lookup yields null.
                            JSONObject album = track.getJSONObject("album");
                            metadata.setAlbum(album.getString("name"));

                            JSONArray images = album.getJSONArray("images");
                            // The inner catch handles only download failures, which leave the art
                            // unset; an empty images array throws JSONException past it and fails
                            // the whole lookup.
                            try {
                                String imageUrl = images.getJSONObject(0).getString("url");
                                if (imageUrl != null && !imageUrl.isEmpty()) {
                                    Bitmap albumArt = Picasso.with(Application.getContext())
                                            .load(imageUrl).get();
                                    metadata.setAlbumArt(albumArt);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            JSONArray artists = track.getJSONArray("artists");
                            // Picks the first credited artist whose name contains the searched
                            // artist, ignoring case; searching "daft" against ["Daft Punk",
                            // "Other"] stores "Daft Punk" and stops.
                            for (int i = 0; i < artists.length(); i++) {
                                JSONObject artistObject = artists.getJSONObject(i);
                                String name = artistObject.getString("name");
                                if (artist != null && name.toLowerCase().contains(artist.toLowerCase())) {
                                    metadata.setArtist(artistObject.getString("name"));
                                    break;
                                }
                            }

                            // With no match, or a null search artist, the searched artist string
                            // is stored as given, which may itself be null.
                            if (metadata.getArtist() == null || metadata.getArtist().isEmpty()) {
                                metadata.setArtist(artist);
                            }

                            return metadata;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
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

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // Same recovery as in getAlbum: a missing or expired token leads to a refresh and
                // a fresh getTrack call with the same listener; otherwise the caller receives an
                // error.
                if (accessToken == null || accessToken.getExpiresAt() < System.currentTimeMillis()) {
                    getAccessToken(new AccessTokenListener() {
                        @Override
                        public void onSuccess(AccessToken accessToken) {
                            SpotifyHelper.accessToken = accessToken;
                            SpotifyHelper.getTrack(artist, title, responseListener);
                        }

                        @Override
                        public void onError() {
                            responseListener.onError("Error recieving data");
                        }
                    });
                } else {
                    responseListener.onError("Error receiving data");
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlBuilder.toString(), null, trackListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken.getAccessToken());
                return headers;
            }
        };

        if (accessToken != null && accessToken.getExpiresAt() > System.currentTimeMillis()) {
            Application.getRequestQueue()
                    .add(jsonObjectRequest);
        } else {
            Log.e(TAG, "Spotify access token is null! Requesting new access token");
            getAccessToken(new AccessTokenListener() {
                @Override
                public void onSuccess(AccessToken accessToken) {
                    Log.i(TAG, "Successfully received new Spotify acces token!");
                    SpotifyHelper.accessToken = accessToken;
                    Application.getRequestQueue()
                            .add(jsonObjectRequest);
                }

                @Override
                public void onError() {
                    Log.e(TAG, "Error receiving new Spotify access token!");
                    // A token failure is also reported to the caller here, so the caller gets an
                    // error instead of no reply.
                    responseListener.onError("Error receiving data");
                }
            });
        }
    }

    /**
     * Fetches a token and passes it to the listener only when it has a token string and an expiry
     * in the future; storing it in the static field is left to the callers.
     */
    private static void getAccessToken(final AccessTokenListener accessTokenListener) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                AccessToken accessToken = new AccessToken.Builder().withJSONObject(response)
                        .build();

                // A response without the token or a future expiry gives no usable token, so it is
                // a failure: storing it would only make every lookup fetch again and retry.
                if (accessToken.getAccessToken() == null
                        || accessToken.getExpiresAt() <= System.currentTimeMillis()) {
                    accessTokenListener.onError();
                    return;
                }

                Log.d(TAG, "received new access token");
                accessTokenListener.onSuccess(accessToken);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                accessTokenListener.onError();
            }
        };

        // The request has no body and no Authorization header; the reply must be a JSON object
        // carrying access_token and expires_at.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://token-service.example", null, responseListener, errorListener);

        Application.getRequestQueue().add(jsonObjectRequest);
        Log.d(TAG, "refreshing access token");
    }

    /**
     * Callbacks for one getAccessToken fetch: success delivers a token with a future expiry, and
     * error covers both network failures and unusable replies.
     */
    private interface AccessTokenListener {
        void onSuccess(AccessToken accessToken);

        void onError();
    }

    /**
     * Pairs a bearer token with its expiry time in milliseconds; the fields are filled only
     * through Builder.
     */
    private static class AccessToken {
        private String accessToken;
        private long expiresAt;

        String getAccessToken() {
            return accessToken;
        }

        long getExpiresAt() {
            return expiresAt;
        }

        static class Builder {
            private String accessToken;
            private long expiresAt;

            /**
             * A missing field is printed and left at its default: a null token and expiry 0.
             * Because 0 is always before now, getAccessToken reports such a token as an error.
             */
            Builder withJSONObject(JSONObject object) {
                try {
                    // If access_token is missing, getString throws before expires_at is read, so
                    // both keep their defaults; if only expires_at is missing, the token string is
                    // kept but the expiry stays 0.
                    accessToken = object.getString("access_token");
                    // Treated as an absolute time in milliseconds, because callers compare it
                    // directly with System.currentTimeMillis().
                    expiresAt = object.getLong("expires_at");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return this;
            }

            public AccessToken build() {
                AccessToken accessToken = new AccessToken();
                accessToken.accessToken = this.accessToken;
                accessToken.expiresAt = this.expiresAt;

                return accessToken;
            }
        }
    }
}
