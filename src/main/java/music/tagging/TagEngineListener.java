package music.tagging;

import android.util.Log;

/**
 * This class handles the callback got from the media rename operation, to
 * notify the writer's listener about the result.
 */
public class TagEngineListener implements TagCallback {

	public final TagWriter writer;

	public TagEngineListener(TagWriter writer) {
		this.writer = writer;
	}

	@Override
	public void onSuccess() {
		Log.d("TagEngine", writer.path + " renamed successfully");
		// Passes the rename result to the writer's listener as the result of the whole write. No
		// media scan is started from here.
		writer.listener.onSuccess();
	}

	@Override
	public void onFailure() {
		Log.e("TagEngine", writer.path + " was not renamed");
		writer.listener.onFailure();
	}
}
