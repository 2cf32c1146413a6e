package app.about;

import android.widget.Toast;

import albumart.search.SearchCallback;
import music.tagging.TagData;

/**
 * Receives a search result for the editor: depending on the result type,
 * either the whole metadata is displayed or only its artwork is applied.
 */
public class ArtworkLoadCallback implements SearchCallback {

    public final EditTrackFragment2 fragment;
    public final int resultType;
    public final c.d.b.b.i.e progress;

    public ArtworkLoadCallback(EditTrackFragment2 fragment, int resultType, c.d.b.b.i.e progress) {
        this.fragment = fragment;
        this.resultType = resultType;
        this.progress = progress;
    }

    @Override
    public void onFound(TagData metadata) {
        // resultType values that map to neither case change nothing; only progress.b1() runs.
        switch (b.g.b.g.a(resultType)) {
            case 0:
                fragment.displayMetadata(metadata);
                break;
            case 1:
                // The first artwork edit starts from a clone of originalMetadata. Later edits
                // reuse the existing editedMetadata.
                if (fragment.editedMetadata == null) {
                    fragment.editedMetadata = fragment.originalMetadata.clone();
                }
                // Only the artwork is taken from the result; the other edited fields are kept.
                fragment.editedMetadata.artwork = metadata.artwork;
                c.b.a.b_2.c(fragment.A())
                        .g(fragment)
                        .n(fragment.editedMetadata.artwork)
                        .w(fragment.albumArtView);
                fragment.saveMenuItem.setVisible(true);
                break;
        }

        // An IllegalStateException from progress.b1() is only logged, so the result is still
        // applied and onNotFound still shows its toast.
        try {
            progress.b1();
        } catch (IllegalStateException isException) {
            isException.printStackTrace();
        }
    }

    @Override
    public void onNotFound(String message) {
        try {
            progress.b1();
        } catch (IllegalStateException isException) {
            isException.printStackTrace();
        }
        // No toast is shown when A() returns null.
        if (fragment.A() != null) {
            Toast.makeText(
                    fragment.A(),
                    message,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
