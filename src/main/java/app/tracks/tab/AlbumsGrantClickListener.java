/*
 * Handles taps on the albums tab's grant-permission button. If the activity reports that a
 * rationale should be shown, it opens a dialog whose Grant button makes the request; otherwise it
 * requests the permission at once. Either way the answer arrives in
 * AlbumsTabFragment.onRequestPermissionsResult.
 */
package app.tracks.tab;

import android.view.View;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AlbumsGrantClickListener implements View.OnClickListener {

    public final AlbumsTabFragment fragment;

    public final String permission;
    public final String message;

    public AlbumsGrantClickListener(AlbumsTabFragment fragment, String permission,
                                    String message) {
        this.fragment = fragment;
        this.permission = permission;
        this.message = message;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getActivity().shouldShowRequestPermissionRationale(permission)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.getContext());
            builder.setTitle(R.string.permission_required);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.grant, new AlbumsGrantDialogClickListener(this));
            builder.show();
        } else {
            // Request code 669 must equal the code AlbumsTabFragment checks in
            // onRequestPermissionsResult, or the answer is ignored there.
            fragment.requestPermissions(new String[]{permission}, 669);
        }
    }
}
