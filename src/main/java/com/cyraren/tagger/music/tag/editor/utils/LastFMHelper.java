/*
 * Looks up a track on Last.fm by artist and title and turns the JSON reply into Metadata with
 * cover art. The constructor queues a Volley GET request, and its response callback runs this
 * AsyncTask to parse the JSON and download the image off the main thread. onPostExecute then
 * reports success or failure to the ResponceListener, while network errors skip the task and call
 * onError directly. An AsyncTask runs only once, so each instance handles a single lookup.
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

public class LastFMHelper extends AsyncTask<JSONObject, Void, Metadata> implements Response.Listener<JSONObject>, Response.ErrorListener {
	
	private static String API_URL = "http://ws.audioscrobbler.com/2.0/";
	private static String API_KEY = "YOUR_LASTFM_API_KEY";
	
	private ResponceListener responceListener;
	
	/**
	 * Builds the query
	 * API_URL?method=track.getInfo&api_key=…&track=…&artist=…&autocorrect=1&format=json, with each
	 * value URL-encoded as UTF-8 so titles with spaces or symbols arrive intact.
	 */
	public LastFMHelper(RequestQueue requestQueue, ResponceListener responceListener, String artist, String title) {
		this.responceListener = responceListener;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "track.getInfo"));
		params.add(new BasicNameValuePair("api_key", API_KEY));
		params.add(new BasicNameValuePair("track", title));
		params.add(new BasicNameValuePair("artist", artist));
		params.add(new BasicNameValuePair("autocorrect", "1"));
		params.add(new BasicNameValuePair("format", "json"));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		final StringBuilder url = new StringBuilder(API_URL).append("?");
		url.append(paramString);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url.toString(), this, this);
		requestQueue.add(request);
		Log.d("LastFMHelper", "satrting request");
	}

	@Override
	public void onResponse(JSONObject response) {
		// Volley calls this on the main thread, and execute moves parsing and the image download
		// onto a background thread.
		execute(response);
		Log.d("LastFMHelper", response.toString());
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		responceListener.onError("Error recieving data");
		Log.d("LastFMHelper", "error");
	}

	/**
	 * Returns null when the reply has an error key or no album. It also returns null when a
	 * required field is missing, since getJSONObject and getString then throw the JSONException
	 * caught below.
	 */
	@Override
	protected Metadata doInBackground(JSONObject... params) {
		JSONObject responce = params[0];
		try {
			if(!responce.has("error")) {
				Metadata result = new Metadata();
				JSONObject track = responce.getJSONObject("track");
				if(track.has("name")) result.setTitle(track.getString("name"));
				if(track.has("artist")) result.setArtist(track.getJSONObject("artist").getString("name"));
				if(track.has("album")) {
					JSONObject albumJson = track.getJSONObject("album");
					result.setAlbum(albumJson.getString("title"));
					if(albumJson.has("image")) {
						JSONArray covers = albumJson.getJSONArray("image");
						// Takes the last entry of the image array; with four entries it reads
						// index 3. An empty array gives index -1, which throws and yields no
						// result.
						JSONObject image = covers.getJSONObject(covers.length() - 1);
						String url = image.getString("#text");
						result.setAlbumArt(loadBitmap(url));
					}
				} else return null;
				return result;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Metadata result) {
		if(result != null) {
			responceListener.onSuccess(result);
			Log.d("LastFMHelper", result.getArtist() + " - " + result.getTitle());
		} else {
			responceListener.onError("Nothing found");
			Log.d("LastFMHelper", "Nothing found");
		}
	}
	
	/**
	 * Downloads and decodes the image with an 8192-byte buffer. Any exception, such as a malformed
	 * URL, leaves the bitmap null, so the track data is still delivered without art. Both streams
	 * are closed in finally however the read ends.
	 */
	private Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedInputStream buf = null;
        if(url != null) {
	        try {
	        	URL imageUrl = new URL(url);
	        	
	            URLConnection conn = imageUrl.openConnection();
	            conn.connect();
	            in = conn.getInputStream();
	            buf = new BufferedInputStream(in, 8192);
	            bitmap = BitmapFactory.decodeStream(buf);
	
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (buf != null) {
	                try {
	                	buf.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	            if (in != null) {
	                try {
	                	in.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        return bitmap;
        } else return null;
    }
}
