/*
 * Click handler for the storage warning's grant button that repeats the fragment's permission
 * request. When the activity reports that a rationale should be shown, it opens a dialog with the
 * given message, and that dialog's grant button requests the permission through
 * PermissionRationaleListener; otherwise it requests the permission directly.
 */
package app.tracks.tab;

import android.view.View;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class StoragePermissionClickListener implements View.OnClickListener {

    public final TracksTabFragment fragment;
    public final String permission;
    public final String message;

    public StoragePermissionClickListener(TracksTabFragment fragment, String permission, String message) {
        this.fragment = fragment;
        this.permission = permission;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity().shouldShowRequestPermissionRationale(permission)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.getContext());
            builder.setTitle(R.string.permission_required);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.grant, new PermissionRationaleListener(this));
            builder.show();
        } else {
            // Uses the same request code, 669, as the dialog path, so both paths end in
            // onRequestPermissionsResult.
            fragment.requestPermissions(new String[]{permission}, 669);
        }
    }
}
