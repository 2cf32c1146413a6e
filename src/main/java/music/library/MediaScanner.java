package music.library;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

/**
 * Helper class to scan a file and notify a callback on the main thread.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient,
		MediaScannerConnection.OnScanCompletedListener {

	/**
	 * Called on the main looper once the scan has finished.
	 */
	public interface ScanCallback {

		public void onComplete();
	}

	public MediaScannerConnection connection;
	public String path;
	public ScanCallback callback;

	public MediaScanner(ScanCallback callback) {
		this.callback = callback;
	}

	/**
	 * Each call opens a new connection; the path is held until the service connects and is scanned
	 * then.
	 */
	public void scan(String path) {
		// An earlier scan keeps this instance's path and connection until its service connects, so
		// each further scan gets an instance of its own with the same callback.
		MediaScanner scanner = connection == null ? this : new MediaScanner(callback);
		scanner.path = path;
		scanner.connection = new MediaScannerConnection(
				MusicTagEditorApplication.context, scanner);
		scanner.connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type lets the scanner infer the type from the file extension.
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// clean up.
		connection.disconnect();
		Log.i("MediaScanner", "Scan completed for " + path);

		// notify the callback on the main thread.

		Handler handler = new Handler(
				MusicTagEditorApplication.context
						.getMainLooper());
		// onScanCompleted is not guaranteed to run on the main thread, so the callback is posted
		// to it.
		handler.post(new Runnable() {

			@Override
			public void run() {
				callback.onComplete();
			}
		});
	}
}
