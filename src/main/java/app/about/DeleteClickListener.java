/*
 * Confirm handler that deletes the editor's current file. On success it has MediaScanner scan the
 * deleted path, and it leaves the editor only when that scan reports completion; on failure the
 * editor stays open and a toast explains.
 */
package app.about;

import android.content.DialogInterface;
import android.widget.Toast;

import music.library.MediaScanner;
import app.media.MediaUtils;

public class DeleteClickListener implements DialogInterface.OnClickListener {

    public final EditSingleTrackFragment fragment;

    public DeleteClickListener(EditSingleTrackFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted = MediaUtils.deleteFile(fragment.filePath);
        if (deleted) {
            new MediaScanner(new MediaScanner.ScanCallback() {
                @Override
                public void onComplete() {
                    // requireActivity() throws if the fragment has been detached before the scan
                    // finishes.
                    fragment.requireActivity().onBackPressed();
                }
            }).scan(fragment.filePath);
        } else {
            Toast.makeText(
                    fragment.getContext(),
                    "An error occurred while deleting the file. The file was not deleted!",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
