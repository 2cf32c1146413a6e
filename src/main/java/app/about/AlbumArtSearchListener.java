/*
 * Artwork-search callback for the track editor. A returned image replaces the artwork in the host
 * fragment's tag data and is drawn into albumArtView with Glide. The host's save item, hasChanges
 * flag and warning label then mark the change as pending.
 */
package app.about;

import android.view.View;
import android.widget.Toast;

import com.cyraren.tagger.music.tag.editor.R;
import com.bumptech.glide.Glide;

import albumart.search.AlbumArtCallback;
import app.dialog.SearchingTagsDialog;
import music.tagging.TagData;

/**
 * Applies an artwork search result to the editor and marks it as unsaved. progress.dismiss() is called
 * on both outcomes.
 */
public class AlbumArtSearchListener implements AlbumArtCallback {

    public final EditTrackFragment host;
    public final SearchingTagsDialog progress;

    public AlbumArtSearchListener(
        EditTrackFragment host,
        SearchingTagsDialog progress
    ) {
        this.host = host;
        this.progress = progress;
    }

    @Override
    public void onSearchSucceeded(byte[] data) {
        // A host with no loaded tag data gets a fresh TagData so that the artwork field can be
        // set.
        if (host.metadata == null) {
            host.metadata = new TagData();
        }
        host.metadata.artwork = data;
        Glide.with(host.albumArtView)
            .load(host.metadata.artwork)
            .into(host.albumArtView);
        host.saveItem.setVisible(true);
        host.hasChanges = true;
        host.albumArtWarning.setVisibility(View.VISIBLE);
        host.albumArtWarning.setText(R.string.album_art_will_be_changed);
        host.albumArtWarning.setTextColor(host.getResources().getColor(R.color.colorAccent));
        progress.dismiss();
    }

    @Override
    public void onSearchFailed() {
        progress.dismiss();
        // A failure leaves the host's tag data and views untouched.
        Toast.makeText(host.getContext(), "Nothing found", Toast.LENGTH_SHORT).show();
    }
}
