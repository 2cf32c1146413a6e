/*
 * Lets the user edit the tags of one audio file and write them back. onCreate resolves the Song,
 * either from the arguments or from a MediaStore row matched by path. onCreateView reads the
 * file's tags into nine text fields and restores pending edits from a private file. A single
 * TextWatcher copies originalMetadata into editedMetadata on the first change and writes each
 * later edit into that copy, while a picked image or displayMetadata can replace it too. Saving
 * goes through MediaUtils.updateTags, which answers through onSuccess or onFailure; without
 * document-tree access, saving detours through the system tree picker and resumes in
 * onActivityResult.
 */
package app.about;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.dialog.AlbumArtOptionsSheet;
import app.dialog.SearchingTagsDialog;
import app.dialog.TrackOptionsSheet;
import app.media.MediaUtils;
import app.rating.dialog.SimpleTextWatcher;
import albumart.search.SearchCascade;
import music.library.model.Song;
import music.tagging.TagCallback;
import music.tagging.TagData;

/**
 * Edits the tags of one audio file. originalMetadata holds the tags as read. editedMetadata stays
 * null until the first change. A visible save item is used as the "unsaved changes" flag by
 * isSelectionActive and clearSelection.
 */
public class EditSingleTrackFragment extends Fragment implements TagCallback, SelectionController {

    public static final int DEFAULT_REQUEST_CODE = 0;
    /**
     * Path of the audio file being edited, taken from the arguments. Tags are read from it, and
     * saveTags prefers it over track.path when writing.
     */
    public String filePath;
    private TextInputEditText artistEdit;
    private TextInputEditText albumEdit;
    private TextInputEditText composerEdit;
    private TextInputEditText commentEdit;
    private TextInputEditText diskNoEdit;
    private TextInputEditText genreEdit;
    private TextInputEditText yearEdit;
    private TextInputEditText titleEdit;
    private TextInputEditText trackNoEdit;
    public ImageView albumArtView;
    /**
     * Tags read from the file in onCreateView. It stays null if that read throws. It is the source
     * that is cloned when the first edit creates editedMetadata.
     */
    public TagData originalMetadata;
    /**
     * Pending edits, where null means nothing was changed. It is set by the first text change, a
     * picked image, displayMetadata, or the restored state file. Its contents are passed to
     * updateTags when saving.
     */
    public TagData editedMetadata;

    private TextInputLayout titleLayout;
    private TextInputLayout artistLayout;
    private TextInputLayout albumLayout;
    private TextInputLayout genreLayout;
    private TextInputLayout yearLayout;
    private TextInputLayout diskNoLayout;
    private TextInputLayout trackNoLayout;
    private TextInputLayout composerLayout;
    private TextInputLayout commentLayout;
    /**
     * Null until onCreateOptionsMenu runs. Most writers check it first, but isSelectionActive,
     * clearSelection and onSuccess read it directly, so they assume the menu has been built.
     */
    public MenuItem saveMenuItem;
    /**
     * Set by saveTags from its argument and read by onSuccess and onFailure to decide whether to
     * leave the screen. It is kept across recreation only while edits exist.
     */
    private boolean exitOnMetadataSaved = false;
    /**
     * The Song being edited. Whenever arguments were present, onCreate leaves it non-null, because
     * a placeholder is made when the lookup finds nothing.
     */
    public Song track;

    /**
     * Both the Song and its path are put in the arguments. The track must not be null, because its
     * path is read here.
     */
    public static Fragment newInstance(Song track) {
        Fragment fragment = new EditSingleTrackFragment();
        Bundle args = new Bundle();
        // These two keys are the ones onCreate reads back, so both must stay in step with it.
        args.putSerializable("track", track);
        args.putString("file_path", track.path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called. The save item then never exists, and
        // the watchers are never attached to the fields.
        setHasOptionsMenu(true);

        // Without arguments, filePath and track both stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            filePath = bundle.getString("file_path");
            // When the arguments hold only a path, getSerializable returns null and the MediaStore
            // lookup below runs.
            track = (Song) bundle.getSerializable("track");

            // no track was passed, look it up in the MediaStore by its path
            if (track == null) {
                // Only rows whose is_music is not 0 and whose _data equals the path match. Only
                // the first row is used.
                Cursor cursor = MusicTagEditorApplication.context.getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music <> ? AND _data = ?",
                                new String[]{"0", filePath}, "upper(title) ASC");
                Song song = null;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // The null projection returns every column, so these names are looked
                            // up against the full row. Duration and track are read as int, and the
                            // ids as long.
                            int idColumn = cursor.getColumnIndex("_id");
                            int albumIdColumn = cursor.getColumnIndex("album_id");
                            int artistIdColumn = cursor.getColumnIndex("artist_id");
                            int titleColumn = cursor.getColumnIndex("title");
                            int artistColumn = cursor.getColumnIndex("artist");
                            int dataColumn = cursor.getColumnIndex("_data");
                            int durationColumn = cursor.getColumnIndex("duration");
                            int albumColumn = cursor.getColumnIndex("album");
                            int trackColumn = cursor.getColumnIndex("track");
                            song = new Song(cursor.getLong(idColumn));
                            song.album = cursor.getString(albumColumn);
                            song.setAlbumId(cursor.getLong(albumIdColumn));
                            song.artist = cursor.getString(artistColumn);
                            song.artistId = cursor.getLong(artistIdColumn);
                            song.path = cursor.getString(dataColumn);
                            song.setDuration(cursor.getInt(durationColumn));
                            song.title = cursor.getString(titleColumn);
                            song.trackNumber = cursor.getInt(trackColumn);
                        }
                    } finally {
                        // The finally block closes the cursor even when reading a column throws.
                        cursor.close();
                    }
                }
                // song is still null here when the query returned no cursor or the cursor had no
                // rows.
                track = song;
                // If nothing matched, a placeholder with id -1 carries just the path, so later
                // code that reads track.path still gets a value.
                if (track == null) {
                    track = new Song(-1L);
                    track.path = filePath;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items are inflated into the menu of the support action bar set in onCreateView,
        // which is the bottom bar.
        inflater.inflate(R.menu.track_fragment_menu, menu);

        // Kept so that other methods can toggle the item. isSelectionActive and clearSelection
        // depend on this having run.
        saveMenuItem = menu.findItem(R.id.action_save);

        // The menu can be built after edits were restored, so the save item's visibility follows
        // whether edited tags exist.
        if (editedMetadata == null) {
            saveMenuItem.setVisible(false);
        } else {
            saveMenuItem.setVisible(true);
        }

        // The edit fields must already be assigned during view creation, or these calls throw.
        // Because the fields were filled before the watcher is attached, loading them does not
        // mark them as changed.
        artistEdit.addTextChangedListener(textWatcher);
        albumEdit.addTextChangedListener(textWatcher);
        titleEdit.addTextChangedListener(textWatcher);
        genreEdit.addTextChangedListener(textWatcher);
        yearEdit.addTextChangedListener(textWatcher);
        diskNoEdit.addTextChangedListener(textWatcher);
        trackNoEdit.addTextChangedListener(textWatcher);
        composerEdit.addTextChangedListener(textWatcher);
        commentEdit.addTextChangedListener(textWatcher);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached; the fragment manager adds the returned view
        // to the container.
        View view = inflater.inflate(R.layout.edit_track_fragment, container, false);

        //action to perform when clicking the more options menu in BottomAppBar
        BottomAppBar appBar = view.findViewById(R.id.bar);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(appBar);
        // The navigation icon opens the track options sheet with the current track, which may be
        // the id -1 placeholder from onCreate.
        appBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackOptionsSheet dialog = new TrackOptionsSheet();
                Bundle bundle = new Bundle();
                bundle.putSerializable("track", track);
                dialog.setArguments(bundle);
                dialog.show(getChildFragmentManager(), "TRACK_OPTIONS");
            }
        });

        //We need a workaround for the toolbar to appear right under the status bar
        NestedScrollView scrollView = view.findViewById(R.id.nested_scroll_view);
        // A negative top margin equal to the status bar height pulls the scroll view up under the
        // status bar.
        ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
        // getIdentifier returns 0 when the resource is missing. The margin then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // For example, a status bar 63 px tall gives a top margin of -63, while a missing resource
        // gives 0.
        params.setMargins(0, -statusBarHeight, 0, 0);

        view.findViewById(R.id.main_content_container).setBackgroundResource(R.drawable.music_library_background_shape);

        albumArtView = view.findViewById(R.id.track_album_cover);
        artistEdit = view.findViewById(R.id.artist_edit_text);
        albumEdit = view.findViewById(R.id.album_edit_text);
        titleEdit = view.findViewById(R.id.title_edit_text);
        genreEdit = view.findViewById(R.id.genre_edit_text);
        yearEdit = view.findViewById(R.id.year_edit_text);
        diskNoEdit = view.findViewById(R.id.disk_no_edit_text);
        trackNoEdit = view.findViewById(R.id.track_edit_text);
        composerEdit = view.findViewById(R.id.composer_edit_text);
        commentEdit = view.findViewById(R.id.comment_edit_text);

        // The layouts are only used to swap each field's hint when the watcher marks that field as
        // changed.
        titleLayout = view.findViewById(R.id.title_text_input_layout);
        artistLayout = view.findViewById(R.id.artist_text_input_layout);
        albumLayout = view.findViewById(R.id.album_text_input_layout);
        genreLayout = view.findViewById(R.id.genre_text_input_layout);
        yearLayout = view.findViewById(R.id.year_text_input_layout);
        diskNoLayout = view.findViewById(R.id.disk_no_text_input_layout);
        trackNoLayout = view.findViewById(R.id.track_text_input_layout);
        composerLayout = view.findViewById(R.id.composer_text_input_layout);
        commentLayout = view.findViewById(R.id.comment_text_input_layout);

        // The cover and the image menu item open the same options sheet, and neither passes it any
        // arguments.
        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumArtOptionsSheet dialog = new AlbumArtOptionsSheet();
                dialog.show(getChildFragmentManager(), "ALBUM_ART_OPTIONS");
            }
        });

        FloatingActionButton fab = view.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value 1 is passed to startTagSearch as its mode, which then forwards it to
                // the result callback.
                startTagSearch(1);
            }
        });

        //load track info into text inputs
        try {
            // A corrupt or non-audio file throws here. A dialog is shown, and its only button
            // leaves the screen.
            originalMetadata = MediaUtils.readTagInfo(filePath);

            //load album art with Glide
            Glide.with(this).load(originalMetadata.artwork)
                    .placeholder(R.drawable.no_album).error(R.drawable.no_album).into(albumArtView);

            artistEdit.setText(originalMetadata.artist);
            albumEdit.setText(originalMetadata.album);
            titleEdit.setText(originalMetadata.title);
            genreEdit.setText(originalMetadata.genre);
            yearEdit.setText(originalMetadata.year);
            diskNoEdit.setText(originalMetadata.discNumber);
            trackNoEdit.setText(originalMetadata.track);
            composerEdit.setText(originalMetadata.composer);
            commentEdit.setText(originalMetadata.comment);

        } catch (Exception e) {
            e.printStackTrace();

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setTitle("Error!");
            builder.setMessage("Error reading tags from file! This file is corrupted" +
                    " or it's not an audio file. Tags could not be edited for this file");

            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // popBackStack is asynchronous, so the fragment is removed after this handler
                    // has returned.
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            });
            // A non-cancelable dialog cannot be dismissed with back or an outside touch, so the
            // only way out is the close button.
            builder.setCancelable(false);
            builder.show();
        }

        // The pending edits are kept in a private file, not in the bundle. Only the exit flag
        // travels in the bundle. No file means there were no edits, so FileNotFoundException is
        // the normal case.
        if (savedInstanceState != null) {
            // getBoolean returns false when onSaveInstanceState stored no edits, because the flag
            // is written only together with them.
            exitOnMetadataSaved = savedInstanceState.getBoolean("exit_on_metadata_saved");
            try {
                FileInputStream fis = getContext().openFileInput("edit_track_fragment_state");
                ObjectInputStream ois = new ObjectInputStream(fis);
                // If reading or deserializing throws, the catches below leave editedMetadata null,
                // the file is not deleted, and the screen shows only the file's tags.
                editedMetadata = (TagData) ois.readObject();
                Log.d("EditTrackFragment", "found saved metadata");

                ois.close();
                fis.close();

                // The file is deleted once read, so a later restore without new edits cannot load
                // stale values.
                getContext().deleteFile("edit_track_fragment_state");

                // This runs after the file tags were loaded above, so the restored edits replace
                // them in the fields and the save item becomes visible.
                displayMetadata(editedMetadata);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Takes data as the pending edits and shows it. Whatever was in editedMetadata before is
     * replaced.
     */
    public void displayMetadata(TagData data) {
        editedMetadata = data;
        // Unlike the first load, no placeholder or error drawable is given here.
        Glide.with(this).load(data.artwork).into(albumArtView);

        //avoid notifying the listeners about the text change
        //when setting values programmatically
        artistEdit.removeTextChangedListener(textWatcher);
        albumEdit.removeTextChangedListener(textWatcher);
        titleEdit.removeTextChangedListener(textWatcher);
        genreEdit.removeTextChangedListener(textWatcher);
        yearEdit.removeTextChangedListener(textWatcher);
        diskNoEdit.removeTextChangedListener(textWatcher);
        trackNoEdit.removeTextChangedListener(textWatcher);
        composerEdit.removeTextChangedListener(textWatcher);
        commentEdit.removeTextChangedListener((textWatcher));

        // Since the watcher is detached, the changed hints are not set. Fields filled here keep
        // whatever hint they had, even though their values are now pending edits.
        artistEdit.setText(data.artist);
        albumEdit.setText(data.album);
        titleEdit.setText(data.title);
        genreEdit.setText(data.genre);
        yearEdit.setText(data.year);
        diskNoEdit.setText(data.discNumber);
        trackNoEdit.setText(data.track);
        composerEdit.setText(data.composer);
        commentEdit.setText(data.comment);

        // The listeners are re-attached only after every field holds the new value, so typing that
        // follows is tracked again.
        artistEdit.addTextChangedListener(textWatcher);
        albumEdit.addTextChangedListener(textWatcher);
        titleEdit.addTextChangedListener(textWatcher);
        genreEdit.addTextChangedListener(textWatcher);
        yearEdit.addTextChangedListener(textWatcher);
        diskNoEdit.addTextChangedListener(textWatcher);
        trackNoEdit.addTextChangedListener(textWatcher);
        composerEdit.addTextChangedListener(textWatcher);
        commentEdit.addTextChangedListener(textWatcher);

        // This can run before the menu exists, for example during a restore in view creation. In
        // that case the item is made visible later, when the menu is built.
        if (saveMenuItem != null) {
            saveMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            // Saving from the menu passes false, so the screen stays open after the result
            // arrives. Only clearSelection asks for an exit.
            case R.id.action_save:
                saveTags(false);
                return true;
            case R.id.action_image:

                AlbumArtOptionsSheet dialog = new AlbumArtOptionsSheet();
                dialog.show(getChildFragmentManager(), "ALBUM_ART_OPTIONS");
                return true;

            default:
                // Returning false lets other handlers, such as the hosting activity, process the
                // item.
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 16901 is treated as a picked image; any other
        // result or code falls through.
        if (requestCode == 16901 && resultCode == Activity.RESULT_OK) {
            Uri targetUri = data.getData();
            // A result without a Uri is ignored, and the tags stay unchanged.
            if (targetUri == null) return;

            // Try-with-resources closes the stream even when reading fails. An IOException leaves
            // the preview, editedMetadata and the save item unchanged.
            try (InputStream inputStream = requireContext().getContentResolver()
                        .openInputStream(targetUri)) {

                // The whole image is read into memory in 1024-byte chunks, because the bytes are
                // both shown and stored as the new artwork.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] imageArray = new byte[1024];
                // read returns -1 at the end of the stream, and only nRead bytes of each chunk are
                // copied. For example, a 2348-byte image arrives as 1024, 1024 and 300 bytes.
                while ((nRead = inputStream.read(imageArray)) != -1) {
                    buffer.write(imageArray, 0, nRead);
                }

                byte[] imageBytes = buffer.toByteArray();
                Glide.with(this).load(imageBytes).into(albumArtView);

                // Picking artwork counts as an edit, so it uses the same clone-on-first-change
                // rule as the text fields.
                if (editedMetadata == null) {
                    editedMetadata = originalMetadata.clone();
                }
                // Only the artwork is replaced, so text edits already in the copy are kept.
                editedMetadata.artwork = imageBytes;
                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Log.e("EditTrack", data.getData().toString());

            Log.d("EditTrack", "Storing permission");
            // Only the read and write grant bits from the result may be made persistent, so all
            // other flags are masked off.
            int takeFlags = data.getFlags();
            // For example, a result that carries only the read grant leaves takeFlags with just
            // that bit, so only read access is persisted.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            requireContext().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
            // The retried write reports through onSuccess or onFailure, which still use the exit
            // flag set by the saveTags call that led here.
            Log.d("EditTrack", "Storing permission " + data.getDataString());
            // Access is now granted, so the save that triggered the request is retried with the
            // pending edits.
            MediaUtils.updateTags(track.path, editedMetadata, this);
        }
    }

    public void startTagSearch(final int mode) {
        // The same dialog instance is shown here and handed to the callback below, together with
        // mode.
        final SearchingTagsDialog searchingDialog = new SearchingTagsDialog();

        Bundle args = new Bundle();
        args.putInt("mode", 1);
        searchingDialog.setArguments(args);
        searchingDialog.show(getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");

        // The mode and the searching dialog go to the callback, which reports results against this
        // fragment.
        SearchCascade cascade = new SearchCascade(new ArtworkLoadCallback(this, mode, searchingDialog));

        // The search starts only when both fields have text objects. It begins at stage 1 of the
        // cascade with the current artist and title.
        if (artistEdit.getText() != null && titleEdit.getText() != null) {
            // An empty field gives an empty string rather than null, so the search still runs when
            // the artist or title is blank.
            String trackArtist = artistEdit.getText().toString();
            String trackTitle = titleEdit.getText().toString();

            cascade.artist = trackArtist;
            cascade.title = trackTitle;
            cascade.stage = 1;

            MediaUtils.searchSpotifyTrack(trackArtist, trackTitle, cascade);
            Log.d("SearchEngine", "Spotify - start search");
        }
    }

    /**
     * One watcher serves all nine fields. It finds the field by comparing the Editable's identity
     * against each field's own Editable, so every field needs its own Editable instance. A cleared
     * field is stored as null, not as an empty string.
     */
    private TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

            // Any change marks unsaved work, including text typed back to its original value.
            if (saveMenuItem != null) {
                saveMenuItem.setVisible(true);
            }

            // The first edit copies the original tags, so originalMetadata keeps the values read
            // from the file. Every later edit goes to the copy.
            if (editedMetadata == null) {
                editedMetadata = originalMetadata.clone();
            }

            // The changed hint marks the field as edited. It is never reset here, even if the text
            // is typed back to its original value.
            if (s == artistEdit.getEditableText()) {
                artistLayout.setHint(getString(R.string.artist_changed));

                // For example, clearing the artist field stores null, while a single space is
                // stored as " ". The same rule applies to every field below.
                if (s.toString().equals(""))
                    editedMetadata.artist = null;
                else
                    editedMetadata.artist = s.toString();
                Log.d("EditTrackFragment", "user changed artist");
            } else if (s == albumEdit.getEditableText()) {
                albumLayout.setHint(getString(R.string.album_changed));

                if (s.toString().equals(""))
                    editedMetadata.album = null;
                else
                    editedMetadata.album = s.toString();
                Log.d("EditTrackFragment", "user changed album");
            } else if (s == titleEdit.getEditableText()) {
                titleLayout.setHint(getString(R.string.title_changed));

                if (s.toString().equals(""))
                    editedMetadata.title = null;
                else
                    editedMetadata.title = s.toString();
                Log.d("EditTrackFragment", "user changed title");
            } else if (s == genreEdit.getEditableText()) {
                genreLayout.setHint(getString(R.string.genre_changed));

                if (s.toString().equals(""))
                    editedMetadata.genre = null;
                else
                    editedMetadata.genre = s.toString();
                Log.d("EditTrackFragment", "user changed genre");
            } else if (s == yearEdit.getEditableText()) {
                yearLayout.setHint(getString(R.string.year_changed));

                // The year is stored exactly as typed, and no digit or range check happens here.
                if (s.toString().equals(""))
                    editedMetadata.year = null;
                else
                    editedMetadata.year = s.toString();
                Log.d("EditTrackFragment", "user changed year");
            } else if (s == diskNoEdit.getEditableText()) {
                diskNoLayout.setHint(getString(R.string.disk_no_changed));

                if (s.toString().equals(""))
                    editedMetadata.discNumber = null;
                else
                    editedMetadata.discNumber = s.toString();
                Log.d("EditTrackFragment", "user changed disk number");
            } else if (s == trackNoEdit.getEditableText()) {
                trackNoLayout.setHint(getString(R.string.track_changed));

                // Track and disc numbers are kept as text, so input such as "3/12" is stored
                // without parsing.
                if (s.toString().equals(""))
                    editedMetadata.track = null;
                else
                    editedMetadata.track = s.toString();

                Log.d("EditTrackFragment", "user changed track number");
            } else if (s == composerEdit.getEditableText()) {
                composerLayout.setHint(getString(R.string.composer_changed));

                if (s.toString().equals(""))
                    editedMetadata.composer = null;
                else
                    editedMetadata.composer = s.toString();
                Log.d("EditTrackFragment", "user changed composer");
            } else if (s == commentEdit.getEditableText()) {
                commentLayout.setHint(getString(R.string.comment_changed));

                if (s.toString().equals("")) {
                    editedMetadata.comment = null;
                    Log.e("EditTrackFragment", "user deleted comment");
                } else {
                    editedMetadata.comment = s.toString();
                    Log.d("EditTrackFragment", "user changed comment");
                }
            }
        }
    };

    /**
     * With safeExit true the screen is closed from the result callback, after success and after
     * failure alike. The write itself is asynchronous and reports back through onSuccess or
     * onFailure.
     */
    private void saveTags(boolean safeExit) {
        // The flag is stored before any permission detour, so the exit choice survives until the
        // retried save reports back.
        exitOnMetadataSaved = safeExit;
        // filePath is preferred, and track.path is used only when the arguments gave no path.
        String path = filePath;
        if (path == null && track != null) {
            path = track.path;
        }

        // When this check on the track's file yields null, the user is asked for document-tree
        // access. The save then resumes in the result handler under request code 42, the same code
        // used to launch the tree picker below.
        if (MediaUtils.getDocumentFile(new File(track.path)) == null) {
            Log.e("EditTrack", "No permissions");
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setTitle(R.string.saf_permission_title);
            builder.setMessage(R.string.saf_permission_message_v2);
            builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Calling startActivityForResult on the fragment routes the result back to
                    // this fragment's onActivityResult.
                    startActivityForResult(intent, 42);
                }
            });
            // Cancel leaves the edits and the save item as they were, and nothing is written.
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            Log.d("EditTrack", "Document file reached successfully");
            // On this path the write result arrives later, through onSuccess or onFailure.
            MediaUtils.updateTags(path, editedMetadata, this);
        }
    }

    /**
     * A successful save leaves no pending changes, so the save item is hidden. The screen closes
     * only when an exit was requested and the activity is not already finishing.
     */
    @Override
    public void onSuccess() {
        // The item is hidden before the exit check, so a later clearSelection sees no unsaved
        // changes.
        saveMenuItem.setVisible(false);
        // The write is asynchronous, so the fragment may be detached by the time this runs. In
        // that case getContext is null and the toast is skipped.
        if (getContext() != null) {
            Toast.makeText(getContext(), "Tags successfully saved to music file", Toast.LENGTH_SHORT).show();
        }
        if (exitOnMetadataSaved) {
            saveMenuItem.setVisible(false);
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * After a failed save the edits and the visible save item are kept, unless an exit was
     * requested.
     */
    @Override
    public void onFailure() {
        if (getContext() != null) {
            Toast.makeText(getContext(), "Error occurred while saving tags! Changes where not applied", Toast.LENGTH_SHORT).show();
        }
        if (exitOnMetadataSaved) {
            saveMenuItem.setVisible(false);
            // As in onSuccess, a detached fragment has no activity, and the pop is skipped.
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The flag and the file are written only while edits exist. Otherwise a restore sees no
        // file and the flag defaults to false. MODE_PRIVATE replaces any earlier file.
        if (editedMetadata != null) {
            // The TagData is stored with Java serialization, including its artwork bytes, so it
            // and its fields must be Serializable. If they are not, writeObject throws
            // NotSerializableException, an IOException that is caught below, and the edits are
            // lost on recreation.
            savedInstanceState.putBoolean("exit_on_metadata_saved", exitOnMetadataSaved);
            Log.d("EditTrackFragment", "onSaveInstance");
            if (editedMetadata != null) {
                try (FileOutputStream fos = getContext().openFileOutput("edit_track_fragment_state", Context.MODE_PRIVATE);
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeObject(editedMetadata);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveAlbumArt(final TagData data) {
        // Writes the artwork bytes to a .jpeg-named file in a folder under the shared Pictures
        // directory and reports the outcome by toast. Everything runs on the calling thread.
        final File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Music Tag Editor");

        // mkdirs also creates missing parent folders. A false result means the folder still does
        // not exist, so nothing is written.
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                Toast.makeText(getContext(),
                        "Could not create destination folder! Album art has not been saved",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Null artist or album turns into the text "null" in the name. For example, artist "A"
        // with album "B" gives "A (B).jpeg", and a missing album gives "A (null).jpeg".
        String fileName = data.artist + " (" + data.album + ")" + ".jpeg";
        // A slash inside the artist or album adds a subfolder under baseDir that is never created.
        // For example, "AC/DC" puts the file under a missing "AC" folder, so the write fails and
        // the error toast shows.
        final File destFile = new File(baseDir, fileName);
        // Artist and album text comes from the tags, so a name like "../x" could point outside the
        // folder. Such a file is refused instead of written.
        if (!isInsideDirectory(baseDir, destFile)) {
            Toast.makeText(getContext(), "Error saving image", Toast.LENGTH_SHORT).show();
            return;
        }
        // Overwriting needs confirmation. Confirming deletes the old file first, because
        // writeImageFile will not replace an existing file.
        if (destFile.exists()) {
            // Nothing is written until the user confirms, and cancel leaves the existing image
            // untouched.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setTitle(R.string.warning);
            String message = getResources().getString(R.string.file_exists_message, destFile.getName());
            builder.setMessage(message);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the delete fails, the old image stays and no write is attempted.
                    if (!destFile.delete()) {
                        Toast.makeText(getContext(),
                                "Could not delete old image file! Album art has not been saved",
                                Toast.LENGTH_SHORT).show();
                    } else if (writeImageFile(destFile, data.artwork)) {
                        Toast.makeText(getContext(), "Image successfully saved to gallery", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Error saving image", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            // This write happens right away, so the toast reflects the finished result.
            if (writeImageFile(destFile, data.artwork)) {
                Toast.makeText(getContext(), "Image successfully saved to gallery", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Error saving image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator keeps a sibling such as "Pictures/Music Tag Editor2/x.jpeg" from passing as inside
     * "Pictures/Music Tag Editor". Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            // A file that is the directory itself fails the test, because its canonical path lacks
            // the trailing separator.
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean writeImageFile(File destFile, byte[] artwork) {
        // Returns true only when the file was newly created and every byte was written.
        try {
            // createNewFile returns false when the file already exists, so nothing is written and
            // false is returned. The overwrite path therefore has to delete the old file first.
            // After an I/O error the partial file is removed.
            if (destFile.createNewFile()) {
                //write album art to disk
                try (FileOutputStream fos = new FileOutputStream(destFile.getPath())) {
                    // artwork must not be null: write throws NullPointerException for a null
                    // array, and the IOException catch does not handle that.
                    fos.write(artwork);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            destFile.delete();
        }
        return false;
    }

    @Override
    public boolean isSelectionActive() {
        // The save item is read directly, so this must not be called before the menu is built.
        return saveMenuItem.isVisible();
    }

    /**
     * Asks only while changes are unsaved. Save closes the screen after the write finishes,
     * discard closes it at once, and cancel keeps everything.
     */
    @Override
    public void clearSelection() {
        // When nothing is unsaved, this returns at once and shows no dialog.
        if (saveMenuItem.isVisible()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle("Save");
            builder.setMessage("There are some unsaved changes. Would you like to save them before closing?");
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If saving first needs the permission detour, the flag stays true, and the
                    // screen closes only after the retried save reports back.
                    saveTags(true);
                }
            });
            builder.setNeutralButton(R.string.cancel, null);
            builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item is hidden first, so a repeated call finds no unsaved changes. The
                    // edits remain in editedMetadata but are never written.
                    saveMenuItem.setVisible(false);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            builder.show();
        }
    }
}
