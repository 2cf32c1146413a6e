/*
 * Handles taps on the artists tab's grant-permission button: shows a rationale dialog when the
 * activity asks for one, otherwise requests the permission directly. The answer goes to
 * ArtistsTabFragment.onRequestPermissionsResult.
 */
package app.tracks.tab;

import android.view.View;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ArtistsGrantClickListener implements View.OnClickListener {

    public final ArtistsTabFragment fragment;

    public final String message;
    public final String permission;

    /**
     * Takes message before permission, the reverse of AlbumsGrantClickListener; both are Strings,
     * so a swapped call still compiles.
     */
    public ArtistsGrantClickListener(ArtistsTabFragment fragment, String message,
                                     String permission) {
        this.fragment = fragment;
        this.message = message;
        this.permission = permission;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getActivity().shouldShowRequestPermissionRationale(permission)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.getContext());
            builder.setTitle(R.string.permission_required);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.grant, new ArtistsGrantDialogClickListener(this));
            builder.show();
        } else {
            // Request code 669 must equal the code ArtistsTabFragment checks in
            // onRequestPermissionsResult.
            fragment.requestPermissions(new String[]{permission}, 669);
        }
    }
}
