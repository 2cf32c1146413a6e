package app.about;

import android.view.View;
import android.widget.Toast;

import com.cyraren.tagger.music.tag.editor.R;

import app.search.AlbumArtCallback;
import music.tagging.TagData;

/**
 * Applies an artwork search result to the editor and marks it as unsaved. progress.b1() is called
 * on both outcomes.
 */
public class AlbumArtSearchListener implements AlbumArtCallback {

    public final EditTrackFragment host;
    public final c.d.b.b.i.e progress;

    public AlbumArtSearchListener(
        EditTrackFragment host,
        c.d.b.b.i.e progress
    ) {
        this.host = host;
        this.progress = progress;
    }

    @Override
    public void onSearchSucceeded(byte[] data) {
        // Metadata may not exist yet, so it is created here to hold the artwork.
        if (host.metadata == null) {
            host.metadata = new TagData();
        }
        host.metadata.artwork = data;
        c.b.a.b_2.f(host.albumArtView)
            .n(host.metadata.artwork)
            .w(host.albumArtView);
        // Showing the save item and setting hasChanges together mark the track as changed.
        host.saveItem.setVisible(true);
        host.hasChanges = true;
        host.albumArtWarning.setVisibility(View.VISIBLE);
        host.albumArtWarning.setText(R.string.album_art_will_be_changed);
        host.albumArtWarning.setTextColor(host.J().getColor(R.color.colorAccent));
        progress.b1();
    }

    @Override
    public void onSearchFailed() {
        progress.b1();
        Toast.makeText(host.A(), "Nothing found", Toast.LENGTH_SHORT).show();
    }
}
