/*
 * Holds a callback and a file. Used as a MediaScanner callback, it turns one scan's completion
 * into a second scan of that file, and that scan's completion calls onSuccess.
 */
package music.tagging;

import java.io.File;

import music.library.MediaScanner;

public class FileRenameCompleteListener implements MediaScanner.ScanCallback {

	/**
	 * Receives only onSuccess; no path here reports a failure.
	 */
	public final TagCallback listener;
	public final File file;

	public FileRenameCompleteListener(TagCallback callback, File file) {
		this.listener = callback;
		this.file = file;
	}

	/**
	 * Rescans the file after the first scan completes, then reports success.
	 */
	@Override
	public void onComplete() {
		MediaScanner scanner = new MediaScanner(
				new MediaScanner.ScanCallback() {

					@Override
					public void onComplete() {
						listener.onSuccess();
					}
				});
		// Success depends only on the second scan completing, not on what either scan found.
		scanner.scan(file.getPath());
	}
}
