/*
 * Collects the title, album and artist for an album-art search, prefilled from arguments, and
 * shows inline errors as the fields change. On the search button it checks that an artist and at
 * least one of title or album are present. It then shows a SearchingTagsDialog in mode 1 under the
 * parent EditTrackFragment and starts an AlbumArtSearch through MediaUtils: a Spotify track search
 * when a title is given, otherwise an album search. The AlbumArtSearchListener receives both the
 * fragment and that progress dialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.about.AlbumArtSearchListener;
import app.about.EditTrackFragment;
import albumart.search.AlbumArtSearch;
import app.rating.dialog.SimpleTextWatcher;

import app.media.MediaUtils;

import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

public class SearchAlbumArtDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Prefill values from arguments, copied into the fields in onCreateDialog.
     */
    public String title, album, artist;

    public TextInputLayout titleLayout, albumLayout, artistLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString("title");
            album = getArguments().getString("album");
            artist = getArguments().getString("artist");
        }
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

        View view = getActivity().getLayoutInflater().inflate(R.layout.search_albumart_options_dialog, null);

        titleLayout = view.findViewById(R.id.title_text_input_layout);
        albumLayout = view.findViewById(R.id.album_text_input_layout);
        artistLayout = view.findViewById(R.id.artist_text_input_layout);

        // Watchers are attached before setText, so prefilled values are checked at once, e.g. an
        // empty artist shows its error as soon as the dialog opens.
        titleLayout.getEditText().addTextChangedListener(textWatcher);
        albumLayout.getEditText().addTextChangedListener(textWatcher);
        artistLayout.getEditText().addTextChangedListener(textWatcher);

        titleLayout.getEditText().setText(title);
        albumLayout.getEditText().setText(album);
        artistLayout.getEditText().setText(artist);

        builder.setTitle("Search album art");
        builder.setView(view);
        // Routes the search button to onClick below, while cancel just closes the dialog.
        builder.setPositiveButton(R.string.search, this);
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The parent must be an EditTrackFragment, or this cast throws ClassCastException.
        EditTrackFragment fragment = (EditTrackFragment) getParentFragment();

        String titleValue = titleLayout.getEditText().getText().toString();
        String albumValue = albumLayout.getEditText().getText().toString();
        String artistValue = artistLayout.getEditText().getText().toString();

        //Artist and at least one of title or album are required
        if (titleValue.isEmpty() && albumValue.isEmpty() || artistValue.isEmpty()) {
            Toast.makeText(fragment.getContext(), "Required fields were empty! Could not start search", Toast.LENGTH_SHORT).show();
        } else {
            SearchingTagsDialog searchingDialog = new SearchingTagsDialog();
            Bundle args = new Bundle();
            // Mode 1 leaves the searching sheet indeterminate, since no total count is known.
            args.putInt("mode", 1);
            searchingDialog.setArguments(args);
            // Shown in the parent's child manager, so the parent fragment hosts it and can receive
            // its cancel.
            searchingDialog.show(fragment.getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");

            AlbumArtSearch search = new AlbumArtSearch(new AlbumArtSearchListener(fragment, searchingDialog));
            search.title = titleValue;
            search.album = albumValue;
            search.artist = artistValue;
            search.searchStep = 1;
            // When both title and album are filled, the title wins and a track search is used.
            if (!titleValue.isEmpty()) {
                MediaUtils.searchSpotifyTrackForEditor(artistValue, titleValue, search);
            } else {
                MediaUtils.searchSpotifyAlbum(artistValue, albumValue, search);
            }
        }
    }

    /**
     * One watcher serves all three fields and tells them apart by comparing the edited Editable
     * with each field's current text.
     */
    public SimpleTextWatcher textWatcher = new SimpleTextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
            // Reference comparison works because afterTextChanged receives the same Editable
            // object that the field's getText returns.
            if (editable == titleLayout.getEditText().getText()) {
                if (editable.toString().isEmpty() && albumLayout.getEditText().getText().toString().isEmpty()) {
                    titleLayout.setError("At least one field, title or artist, must not be empty");
                    albumLayout.setError("At least one field, title or artist, must not be empty");
                } else {
                    titleLayout.setError(null);
                    albumLayout.setError(null);
                }
            } else if (editable == albumLayout.getEditText().getText()) {
                if (editable.toString().isEmpty() && titleLayout.getEditText().getText().toString().isEmpty()) {
                    titleLayout.setError("At least one field, title or artist, must not be empty");
                    albumLayout.setError("At least one field, title or artist, must not be empty");
                } else {
                    titleLayout.setError(null);
                    albumLayout.setError(null);
                }
            } else if (editable == artistLayout.getEditText().getText()) {
                // Artist is checked on its own, since it is always required.
                if (editable.toString().isEmpty()) {
                    artistLayout.setError("Artist field must not be empty");
                } else {
                    artistLayout.setError(null);
                }
            }
        }
    };
}
