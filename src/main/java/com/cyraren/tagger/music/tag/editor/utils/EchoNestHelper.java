/*
 * Identifies a track by uploading its audio file to the Echo Nest service on a background thread,
 * then reports the found artist and title to a ResponceListener. The constructor starts the task
 * at once, so each instance serves one lookup.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.echonest.api.v4.EchoNestAPI;
import com.echonest.api.v4.EchoNestException;
import com.echonest.api.v4.Track;
import com.cyraren.tagger.music.tag.editor.data.Metadata;

import java.io.File;
import java.io.IOException;

public class EchoNestHelper extends AsyncTask<String, Void, Metadata> {
	
	private static final String API_KEY = "YOUR_ECHONEST_API_KEY";
	
	private ResponceListener responceListener;
	
	public EchoNestHelper(ResponceListener responceListener, String filePath) {
		this.responceListener = responceListener;
		execute(filePath);
		Log.d("EchoNestHelper", "starting request");
	}
	
	@Override
	protected Metadata doInBackground(String... params) {
		String filePath = params[0];
		File file = new File(filePath);
		EchoNestAPI en = new EchoNestAPI(API_KEY);
		en.setTraceSends(false);
		en.setTraceRecvs(false);    
		try {
			Track track = en.uploadTrack(file, false); 
			// Waits for the remote analysis with a limit of 30000. Only a COMPLETE status yields a
			// result, so an unfinished or failed analysis ends as null.
			track.waitForAnalysis(30000L);
			if(track.getStatus() == Track.AnalysisStatus.COMPLETE) {
				Metadata metadata = new Metadata();
				metadata.setArtist(track.getArtistName());
				metadata.setTitle(track.getTitle());
				return metadata;
			}
		} catch (IOException| EchoNestException e) {
			return null;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Metadata result) {
		// Runs on the UI thread. A null result, whether from an exception or an incomplete
		// analysis, becomes onError.
		if(result != null) {
			responceListener.onSuccess(result);
			Log.d("EchoNestHelper", result.getArtist() + " - " + result.getTitle());
		} else {
			responceListener.onError("Nothing found");
			Log.d("EchoNestHelper", "Nothing found");
		}
	}
}
