package app.about;

import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import albumart.search.SearchCallback;
import music.tagging.TagData;

/**
 * Receives a search result for the editor: depending on the result type,
 * either the whole metadata is displayed or only its artwork is applied.
 */
public class ArtworkLoadCallback implements SearchCallback {

    public final EditSingleTrackFragment fragment;
    public final int resultType;
    public final BottomSheetDialogFragment progress;

    public ArtworkLoadCallback(EditSingleTrackFragment fragment, int resultType, BottomSheetDialogFragment progress) {
        this.fragment = fragment;
        this.resultType = resultType;
        this.progress = progress;
    }

    @Override
    public void onFound(TagData metadata) {
        // resultType values that map to neither case change nothing; only progress.dismiss() runs.
        switch (resultType) {
            case 1:
                fragment.displayMetadata(metadata);
                break;
            case 2:
                // The first artwork edit starts from a clone of originalMetadata. Later edits
                // reuse the existing editedMetadata.
                if (fragment.editedMetadata == null) {
                    fragment.editedMetadata = fragment.originalMetadata.clone();
                }
                // Only the artwork is taken from the result; the other edited fields are kept.
                fragment.editedMetadata.artwork = metadata.artwork;
                Glide
                        .with(fragment)
                        .load(fragment.editedMetadata.artwork)
                        .into(fragment.albumArtView);
                fragment.saveMenuItem.setVisible(true);
                break;
        }

        // An IllegalStateException from progress.dismiss() is only logged, so the result is still
        // applied and onNotFound still shows its toast.
        try {
            progress.dismiss();
        } catch (IllegalStateException isException) {
            isException.printStackTrace();
        }
    }

    @Override
    public void onNotFound(String message) {
        try {
            progress.dismiss();
        } catch (IllegalStateException isException) {
            isException.printStackTrace();
        }
        // No toast is shown when getContext() returns null.
        if (fragment.getContext() != null) {
            Toast.makeText(
                    fragment.getContext(),
                    message,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
