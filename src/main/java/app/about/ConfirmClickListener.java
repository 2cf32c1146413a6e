/*
 * Positive-button handler for the premium upgrade dialog shown by MusicLibraryFragment; a click
 * casts the owner's activity to MainActivity and starts the purchase flow there.
 */
package app.about;

import android.content.DialogInterface;

import com.cyraren.tagger.music.tag.editor.activities.MainActivity;

public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final MusicLibraryFragment owner;

    public ConfirmClickListener(MusicLibraryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) owner.getActivity()).launchPremiumPurchase();
    }
}
