/*
 * Handles the rationale dialog's grant button by requesting the listener's stored permission from
 * its fragment, using request code 669, which TracksTabFragment.onRequestPermissionsResult checks.
 */
package app.tracks.tab;

import android.content.DialogInterface;

public class PermissionRationaleListener implements DialogInterface.OnClickListener {

    public final StoragePermissionClickListener clickListener;

    public PermissionRationaleListener(StoragePermissionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.fragment.requestPermissions(new String[]{clickListener.permission}, 669);
    }
}
