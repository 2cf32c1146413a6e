/*
 * Positive-button handler for the premium dialog of RenameSettingsFragment: a click asks that
 * fragment's hosting MainActivity to start the premium purchase.
 */
package app.about;

import android.content.DialogInterface;

import com.cyraren.tagger.music.tag.editor.activities.MainActivity;

public class UpgradePromptListener implements DialogInterface.OnClickListener {
    public final RenameSettingsFragment owner;

    public UpgradePromptListener(RenameSettingsFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = (MainActivity) owner.getActivity();
        activity.launchPremiumPurchase();
    }
}
