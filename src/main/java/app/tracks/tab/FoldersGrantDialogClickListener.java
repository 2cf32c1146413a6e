/*
 * Grant-button action for the folders rationale dialog: requests the grant listener's permission
 * through its fragment with request code 669.
 */
package app.tracks.tab;

import android.content.DialogInterface;

public class FoldersGrantDialogClickListener implements DialogInterface.OnClickListener {

    public final FoldersGrantClickListener grantListener;

    public FoldersGrantDialogClickListener(FoldersGrantClickListener grantListener) {
        this.grantListener = grantListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        grantListener.fragment.requestPermissions(new String[]{grantListener.permission}, 669);
    }
}
