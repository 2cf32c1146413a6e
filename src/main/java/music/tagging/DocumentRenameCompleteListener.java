/*
 * Chains two MediaScanner passes. This object is the callback of a first scan, and its onComplete
 * builds a fresh scanner whose own callback calls onSuccess. The file field names the path that is
 * scanned again.
 */
package music.tagging;

import java.io.File;

import music.library.MediaScanner;

/**
 * Scan callback that scans the given file again and then reports success.
 */
public class DocumentRenameCompleteListener implements MediaScanner.ScanCallback {

	public final TagCallback listener;
	public final File file;

	public DocumentRenameCompleteListener(TagCallback callback, File file) {
		this.listener = callback;
		this.file = file;
	}

	/**
	 * Starts a second scan. The listener always gets onSuccess when it finishes.
	 */
	@Override
	public void onComplete() {
		// A new scanner is made on each completion, so every completed first scan leads to one
		// more scan of the same path.
		MediaScanner scanner = new MediaScanner(
				new MediaScanner.ScanCallback() {

					@Override
					public void onComplete() {
						listener.onSuccess();
					}
				});
		scanner.scan(file.getPath());
	}
}
