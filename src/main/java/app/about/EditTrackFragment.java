/*
 * Lets the user edit the tags of one or more audio files and write the edited values back to every
 * file. The paths arrive through newInstance, onCreate reads them back, and onCreateView either
 * restores earlier edits from a private file or runs LoadTagsTask, which reads every file's tags
 * in the background and fills the fields. Once a field is populated, textWatcher copies each edit
 * into the shared metadata object and reveals the save item. Picking album art also updates
 * metadata, through onActivityResult. saveTags first checks storage access, possibly asking for a
 * document tree and resuming from onActivityResult, then hands metadata to a MultiTagger while a
 * SavingTagsDialog shows progress.
 */
package app.about;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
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
import java.util.ArrayList;

import app.dialog.AlbumArtOptionsSheet;
import app.dialog.EditManuallyOptionsSheet;
import app.dialog.SavingTagsDialog;
import app.media.MediaUtils;
import app.rating.dialog.SimpleTextWatcher;
import music.tagging.MultiTagger;
import music.tagging.TagData;
import com.cyraren.tagger.music.tag.editor.R;

/**
 * Fragment to edit metadata manually for the specified tracks
 */

public class EditTrackFragment extends Fragment implements SelectionController, SavingTagsDialog.SavingCancelListener {

    /**
     * The value passed to MultiTagger.writeMetadata each time saveTags starts a save.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Paths of the files being edited, read from the "file_paths" argument in onCreate. saveTags
     * and LoadTagsTask both iterate over this list.
     */
    public ArrayList<String> filePaths;
    public TextInputLayout titleLayout;
    public TextInputLayout artistLayout;
    public TextInputLayout albumLayout;
    public TextInputLayout genreLayout;
    public TextInputLayout yearLayout;
    public TextInputLayout diskNoLayout;
    public TextInputLayout trackLayout;
    public TextInputLayout composerLayout;
    public TextInputLayout commentLayout;
    public TextView albumArtWarning;
    public ImageView albumArtView;
    /**
     * Set by any text edit or album art pick and cleared when a save completes. It decides the
     * save item's visibility when the menu is built, and it survives recreation through the
     * bundle, but only when metadata is non-null.
     */
    public boolean hasChanges;
    /**
     * The exit flag of the last saveTags call, kept so a save that waits for a storage grant
     * resumes with the same choice.
     */
    public boolean finishAfterSave;
    /**
     * Collects only the user's edits and is sent to MultiTagger as its userTags. It is created
     * lazily by the first edit or album art pick, so it stays null while nothing has changed.
     */
    public TagData metadata;
    /**
     * The tagger of the most recent save. onCancel uses it to stop that save.
     */
    public MultiTagger saveTask;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists, which is why most
     * writers check it first.
     */
    public MenuItem saveItem;


    /**
     * Use newInstance() to create a new instance of this fragment
     */
    public static EditTrackFragment newInstance(ArrayList<String> paths) {

        EditTrackFragment fragment = new EditTrackFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putStringArrayList("file_paths", paths);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from the saving dialog's cancel action. It does nothing if no save has been started,
     * otherwise the tagger's listener reacts in onCanceled.
     */
    @Override
    public void onCancel() {
        if(saveTask != null) saveTask.cancel();
    }

    /**
     * Updates the hasChanges variable according to the changes in the UI.
     * Also show text as hints when tags are modified in the UI.
     */
    public TextWatcher textWatcher = new SimpleTextWatcher() {

        // Finds the edited field by comparing s by reference with each layout's Editable, then
        // stores the text in the matching metadata field. For example, clearing the year field
        // sets metadata.year to "" and shows the will-be-deleted error, while typing "2001" stores
        // "2001" and removes the error.
        @Override
        public void afterTextChanged(Editable s) {
            hasChanges = true;

            if (saveItem != null) saveItem.setVisible(true);
            // Created on the first edit, so metadata fields the user never touched keep whatever a
            // new TagData starts with.
            if (metadata == null) metadata = new TagData();

            if(s == artistLayout.getEditText().getEditableText()) {
                metadata.artist = s.toString();
                artistLayout.setHint(getString(R.string.artist_changed));
                if(s.toString().isEmpty())
                    artistLayout.setError(getString(R.string.field_will_be_deleted));
                else artistLayout.setError(null);
            }
            else if(s == albumLayout.getEditText().getEditableText()) {
                metadata.album = s.toString();
                albumLayout.setHint(getString(R.string.album_changed));
                if(s.toString().isEmpty())
                    albumLayout.setError(getString(R.string.field_will_be_deleted));
                else albumLayout.setError(null);
            }
            else if(s == titleLayout.getEditText().getEditableText()) {
                metadata.title = s.toString();
                titleLayout.setHint(getString(R.string.title_changed));
                if(s.toString().isEmpty())
                    titleLayout.setError(getString(R.string.field_will_be_deleted));
                else titleLayout.setError(null);
            }
            else if(s == genreLayout.getEditText().getEditableText()) {
                metadata.genre = s.toString();
                genreLayout.setHint(getString(R.string.genre_changed));
                if(s.toString().isEmpty())
                    genreLayout.setError(getString(R.string.field_will_be_deleted));
                else genreLayout.setError(null);
            }
            else if(s == yearLayout.getEditText().getEditableText()) {
                metadata.year = s.toString();
                yearLayout.setHint(getString(R.string.year_changed));
                if(s.toString().isEmpty())
                    yearLayout.setError(getString(R.string.field_will_be_deleted));
                else yearLayout.setError(null);
            }
            else if(s == diskNoLayout.getEditText().getEditableText()) {
                metadata.discNumber = s.toString();
                diskNoLayout.setHint(getString(R.string.disk_no_changed));
                if(s.toString().isEmpty())
                    diskNoLayout.setError(getString(R.string.field_will_be_deleted));
                else diskNoLayout.setError(null);
            }
            else if(s == trackLayout.getEditText().getEditableText()) {
                metadata.track = s.toString();
                trackLayout.setHint(getString(R.string.track_changed));
                if(s.toString().isEmpty())
                    trackLayout.setError(getString(R.string.field_will_be_deleted));
                else trackLayout.setError(null);
            }
            else if(s == composerLayout.getEditText().getEditableText()) {
                metadata.composer = s.toString();
                composerLayout.setHint(getString(R.string.composer_changed));
                if(s.toString().isEmpty())
                    composerLayout.setError(getString(R.string.field_will_be_deleted));
                else composerLayout.setError(null);
            }
            else if(s == commentLayout.getEditText().getEditableText()) {
                metadata.comment = s.toString();
                commentLayout.setHint(getString(R.string.comment_changed));
                if(s.toString().isEmpty())
                    commentLayout.setError(getString(R.string.field_will_be_deleted));
                else commentLayout.setError(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and saveItem is assigned.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            filePaths = getArguments().getStringArrayList("file_paths");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.track_fragment_menu, menu);
        saveItem = menu.findItem(R.id.action_save);
        // Hidden on a fresh start and visible again after recreation if there were unsaved
        // changes.
        saveItem.setVisible(hasChanges);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.edit_manually_fragment, container, false);
        BottomAppBar actionBar = rootView.findViewById(R.id.bar);

        actionBar.setTitle("Edit tracks");
        ((AppCompatActivity)getActivity()).getDelegate().setSupportActionBar(actionBar);
        // The navigation button opens the options sheet instead of going back.
        actionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EditManuallyOptionsSheet().show(getChildFragmentManager(), "TRACK_OPTIONS");
            }
        });

        NestedScrollView nestedScrollView = rootView.findViewById(R.id.nested_scroll_view);
        CoordinatorLayout.LayoutParams nestedScrollLayoutParams = (CoordinatorLayout.LayoutParams) nestedScrollView.getLayoutParams();

        //Remove margin between bottom app bar and nested scroll view using status bar height as negative margin.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimension is looked up by name, and a missing one gives an id of 0 and an
        // offset of 0. For example, with a 72 px status bar the top margin becomes -72, pulling
        // the scroll view up by that amount.
        int statusBarOffset = (resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0);
        nestedScrollLayoutParams.setMargins(0, -statusBarOffset, 0, 0);

        //Add nested scroll view background.
        View contentHolder = rootView.findViewById(R.id.main_content_container);
        contentHolder.setBackgroundResource(R.drawable.music_library_background_shape);

        //Album art logic.
        albumArtView = rootView.findViewById(R.id.track_album_cover);
        albumArtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlbumArtOptionsSheet optionsSheet = new AlbumArtOptionsSheet();
                Bundle myBundle = new Bundle();
                // The same arguments that the image menu action in onOptionsItemSelected passes to
                // this sheet.
                myBundle.putInt("mode", 2);
                optionsSheet.setArguments(myBundle);
                optionsSheet.show(getChildFragmentManager(), "ALBUM_ART_OPTIONS");
            }
        });
        albumArtWarning = rootView.findViewById(R.id.album_art_action_warning);

        titleLayout = rootView.findViewById(R.id.title_text_input_layout);
        artistLayout = rootView.findViewById(R.id.artist_text_input_layout);
        albumLayout = rootView.findViewById(R.id.album_text_input_layout);
        genreLayout = rootView.findViewById(R.id.genre_text_input_layout);
        yearLayout = rootView.findViewById(R.id.year_text_input_layout);
        diskNoLayout = rootView.findViewById(R.id.disk_no_text_input_layout);
        trackLayout = rootView.findViewById(R.id.track_text_input_layout);
        composerLayout = rootView.findViewById(R.id.composer_text_input_layout);
        commentLayout = rootView.findViewById(R.id.comment_text_input_layout);


        //Restore fragment state when the fragment is restarted (e.g. after rotating device)
        if (savedInstanceState != null) {

            Log.d("EditManuallyFragment", "found savedInstanceState");
            // Both keys are written by onSaveInstanceState only when metadata was non-null,
            // otherwise getBoolean returns false here.
            finishAfterSave = savedInstanceState.getBoolean("exit_on_metadata_saved");
            hasChanges = savedInstanceState.getBoolean("show_save_menu_item");

            try {
                // Written by onSaveInstanceState and holding the serialized TagData of the unsaved
                // edits.
                FileInputStream fis = getContext().openFileInput("edit_manually_fragment_state");
                ObjectInputStream is = new ObjectInputStream(fis);
                metadata = (TagData) is.readObject();
                Log.d("EditManuallyFragment", "found saved metadata");
                is.close();
                fis.close();
                // The file is removed once read, so a later recreation finds it only if onSaveInstanceState has
                // written it again. Otherwise opening it fails and the catch below loads tags from
                // the files.
                getContext().deleteFile("edit_manually_fragment_state");

                //If previous metadata was saved, put the saved metadata to the corresponding text fields.
                if (metadata.title != null) titleLayout.getEditText().setText(metadata.title);
                // These setText calls run before LoadTagsTask attaches textWatcher, so they do not
                // trigger it, and the hint and error states are not redrawn.
                if (metadata.artist != null) artistLayout.getEditText().setText(metadata.artist);
                if (metadata.album != null) albumLayout.getEditText().setText(metadata.album);
                if (metadata.genre != null) genreLayout.getEditText().setText(metadata.genre);
                if (metadata.year != null) yearLayout.getEditText().setText(metadata.year);
                if (metadata.discNumber != null) diskNoLayout.getEditText().setText(metadata.discNumber);
                if (metadata.track != null) trackLayout.getEditText().setText(metadata.track);
                if (metadata.composer != null) composerLayout.getEditText().setText(metadata.composer);
                if (metadata.comment != null) commentLayout.getEditText().setText(metadata.comment);

                //If previous metadata has album art, set it to the image view.
                if (metadata.artwork != null && metadata.artwork.length != 0) {

                    // A non-empty byte array means the user picked new art. An empty array,
                    // handled below, means the art is to be removed. A null array leaves the art
                    // view untouched.
                    Log.d("EditManuallyTrack", "Albumart is not empty");

                    Glide.with(getContext()).load(metadata.artwork).into(albumArtView);

                    albumArtWarning.setVisibility(View.VISIBLE);
                    albumArtWarning.setText(R.string.album_art_will_be_changed);
                    albumArtWarning.setTextColor(getResources().getColor(R.color.colorAccent));
                } else if (metadata.artwork != null) {

                    // An empty artwork array survives the round trip as the removal marker, so the
                    // view shows the placeholder and the deletion warning.
                    Log.e("EditManuallyTrack", "Albumart is empty");

                    metadata.artwork = new byte[0];
                    albumArtView.setImageResource(R.drawable.no_album);

                    albumArtWarning.setVisibility(View.VISIBLE);
                    albumArtWarning.setText(R.string.album_art_will_be_deleted);
                    albumArtWarning.setTextColor(ContextCompat.getColor(getContext(), R.color.design_error));
                }

                // Restored edits are unsaved by definition, so the save item is shown whenever the
                // menu already exists.
                if (saveItem != null) saveItem.setVisible(true);

                //The restored text is already in the fields, so the tags are only loaded
                //to fill the autocomplete suggestions without overwriting the text.
                ContentLoadingProgressBar progressView = rootView.findViewById(R.id.progress_bar);
                progressView.hide();

                rootView.findViewById(R.id.nested_scroll_view).setVisibility(View.VISIBLE);

                // Passing true makes the task add dropdown suggestions and the watcher without
                // replacing the restored text. The task's onPreExecute hides the content again
                // until loading finishes.
                new LoadTagsTask(rootView.findViewById(R.id.progress_bar),
                        rootView.findViewById(R.id.nested_scroll_view),
                        true).execute();

            } catch (Exception e) {
                // Reached for any failure in the block above, most often when no state file exists
                // because onSaveInstanceState skipped writing while metadata was null. In that
                // case every field is filled from the files.
                e.printStackTrace();
                Log.e("EditManuallyFragment", "saved metadata not found");

                //If no metadata was saved previously, it is necessary to load whole tags.
                new LoadTagsTask(rootView.findViewById(R.id.progress_bar),
                        rootView.findViewById(R.id.nested_scroll_view),
                        false)
                        .execute();
            }

        } else {
            Log.e("EditManuallyFragment", "found savedInstanceState");

            //If no saved metadata was found, it is necessary to load whole tags.
            new LoadTagsTask(rootView.findViewById(R.id.progress_bar),
                    rootView.findViewById(R.id.nested_scroll_view),
                    false)
                    .execute();
        }

        return rootView;
    }

    @Override
    public boolean isSelectionActive() {
        // The save item's visibility stands in for "there are unsaved edits".
        return saveItem.isVisible();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save:
                saveTags(false);
                return true;

            case R.id.action_image:
                AlbumArtOptionsSheet optionsSheet = new AlbumArtOptionsSheet();
                Bundle myBundle = new Bundle();
                myBundle.putInt("mode", 2);
                optionsSheet.setArguments(myBundle);
                optionsSheet.show(getChildFragmentManager(), "ALBUM_ART_OPTIONS");
                return true;

            default:
                return false;
        }
    }

    @Override
    public void clearSelection() {
        // Nothing happens when there is nothing to save. Otherwise the user chooses to save and
        // close, keep editing (neutral, no listener), or discard and close.
        if (saveItem.isVisible()) {

            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getContext());

            alertBuilder.setTitle("Save");
            String unsavedMessage =
                    "There are some unsaved changes. Would you like to save them before closing?";
            alertBuilder.setMessage(unsavedMessage);

            alertBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing true makes a successful save, or a cancelled one, pop this fragment
                    // afterwards.
                    saveTags(true);
                }
            });

            alertBuilder.setNeutralButton(R.string.cancel, null);

            alertBuilder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hidden before popping so that isSelectionActive reports no pending edits.
                    saveItem.setVisible(false);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            alertBuilder.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Nothing is saved while metadata is null, which also leaves the state file absent, so the
        // restore path in onCreateView falls back to loading tags from the files.
        if (metadata != null) {

            outState.putBoolean("exit_on_metadata_saved", finishAfterSave);
            outState.putBoolean("show_save_menu_item", hasChanges);

            //Save metadata to internal storage so on restoring we can retrieve the previous metadata.
            // Metadata goes to a private file instead of the bundle, so the album art bytes
            // are not part of the saved state.
            try (FileOutputStream fos = getContext().openFileOutput("edit_manually_fragment_state", Context.MODE_PRIVATE);
                 ObjectOutputStream os = new ObjectOutputStream(fos)) {
                os.writeObject(metadata);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reads the content at the returned URI into a byte array and uses it as the new album
        // art.
        if (requestCode == 16901 && resultCode == Activity.RESULT_OK) {

            Uri uri = data.getData();
            // Without a URI there is nothing to read, so the edit state stays as it was.
            if(uri == null) return;

            try (InputStream iStream = getContext().getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                // The picked image is read fully into memory in 1024-byte chunks. The resulting
                // bytes become metadata.artwork.
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len;
                while ((len = iStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }

                byte[] albumArtBytes = byteBuffer.toByteArray();

                Glide.with(this)
                        .load(albumArtBytes)
                        .into(albumArtView);

                // An art pick can be the first edit, so metadata may still be null here.
                if (metadata == null) metadata = new TagData();
                metadata.artwork = albumArtBytes;
                if (saveItem != null) saveItem.setVisible(true);
                hasChanges = true;

                albumArtWarning.setVisibility(View.VISIBLE);
                albumArtWarning.setText(R.string.album_art_will_be_changed);
                albumArtWarning.setTextColor(getResources().getColor(R.color.colorAccent));

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (requestCode == 42 && resultCode==Activity.RESULT_OK) {

            // Uri from Storage Access Framework.
            Log.d("EditManuallyTrack", data.getData().toString());

            // Keeps only the read and write grant bits from the result's flags. For example, flags
            // with read, write and one unrelated bit set become read|write, which is what
            // takePersistableUriPermission accepts.
            Log.d("EditManuallyTrack", "Storing permission");
            // Persist the granted URI permission so that it can be used later.
            final int takeFlags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Persisting the grant lets later getDocumentFile checks in saveTags succeed for paths
            // under the chosen tree.
            getContext().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);

            // Retries the save that was stopped for lack of access, keeping its exit choice. If
            // the chosen tree still does not cover a file, saveTags asks again.
            saveTags(finishAfterSave);
        }
    }

    /**
     * Responsible for writing the metadata to files and, if requested, exiting the metadata fragment afterwards.
     */
    public final void saveTags(boolean exit) {

        // Stored in a field and not only passed on, because a save stopped by the permission
        // prompt is restarted later from onActivityResult with this value.
        finishAfterSave = exit;

        //See if we have access to every file on external storage. If no, prompt the user to give access.
        for (String filePath : filePaths) {
            // A single path failing the getDocumentFile check stops the whole save before the dialog or the task
            // starts, so no file is written until access is granted.
            if (MediaUtils.isExternalStorage(filePath)) {

                // A null document file for any external-storage path means access has not been
                // granted, so the user is prompted and no file is written.
                if (MediaUtils.getDocumentFile(new File(filePath)) == null) {
                    Log.e("EditTrack", "No permissions");
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());
                    dialog.setTitle(R.string.saf_permission_title);
                    dialog.setMessage(R.string.saf_permission_message_v2);
                    dialog.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // The result comes back to onActivityResult with request code 42,
                            // which persists the grant and restarts the save.
                            startActivityForResult(intent, 42);
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.show();

                    // Returns at the first file without access, so there is at most one prompt per
                    // call.
                    return;
                }
            }
        }

        // The dialog is given the file count up front, which is why onProgress passes it only the
        // written count.
        final SavingTagsDialog savingDialog = SavingTagsDialog.newInstance(2, filePaths.size());
        savingDialog.show(getChildFragmentManager(), "SAVING_TAGS_DIALOG");

        // A new tagger for every save, holding all current paths and the shared metadata.
        saveTask = new MultiTagger(filePaths);
        MultiTagger.MultiTaggerListener listener = new MultiTagger.MultiTaggerListener() {
            @Override
            public void onComplete() {

                // The save item and hasChanges are reset before the activity check, so the state
                // is correct even if the screen is closing.
                if (saveItem != null) saveItem.setVisible(false);

                hasChanges = false;
                // Dismissing or popping needs a live activity, so both are skipped once it is gone
                // or finishing.
                if (getActivity() == null || getActivity().isFinishing()) return;
                savingDialog.dismissAllowingStateLoss();
                if(exit) getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onCanceled() {

                // Without exit, a cancelled save keeps hasChanges and the save item as they are,
                // so the edits can be saved again. The file in progress reports a second cancel
                // once written, after the screen has closed.
                if (exit && getActivity() != null) {
                    saveItem.setVisible(false);
                    hasChanges = false;
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onProgress(int written, int total) {

                // The total is ignored because the dialog was created with filePaths.size().
                savingDialog.updateProgress(written);
            }
        };
        // The flag, tags and listener are all set on the tagger before writeMetadata is called, so
        // the write uses this call's metadata and callbacks.
        saveTask.cancelled = false;
        saveTask.userTags = metadata;
        saveTask.listener = listener;
        saveTask.writeMetadata(DEFAULT_INDEX);
    }

    /**
     * Reads each file's tags off the main thread and then, on the main thread, shows the distinct
     * values per field. The progress bar is shown and contentView hidden until this finishes.
     */
    public class LoadTagsTask extends AsyncTask {

        public ContentLoadingProgressBar progressBar;
        public View contentView;
        public ArrayList<String> titles = new ArrayList<>();
        public ArrayList<String> artists = new ArrayList<>();
        public ArrayList<String> albums = new ArrayList<>();
        public ArrayList<String> genres = new ArrayList<>();
        public ArrayList<String> years = new ArrayList<>();
        public ArrayList<String> diskNumbers = new ArrayList<>();
        public ArrayList<String> trackNumbers = new ArrayList<>();
        public ArrayList<String> composers = new ArrayList<>();
        public ArrayList<String> comments = new ArrayList<>();
        /**
         * True when the fields already hold restored edits that must not be overwritten.
         */
        public boolean restoringSavedState = false;

        public LoadTagsTask(ContentLoadingProgressBar progressBar, View contentView, boolean restoringSavedInstance) {
            this.progressBar = progressBar;
            this.contentView = contentView;
            this.restoringSavedState = restoringSavedInstance;
        }

        /**
         * Returns early if the fragment is detached, which also leaves the watcher off. One value
         * fills the field with a clear icon, none leaves it empty with no icon, and several leave
         * the text alone but offer them in a dropdown.
         */
        public final void populateField(TextInputLayout inputField, ArrayList<String> data) {
            if (getContext() == null) return;

            // For example, artists [A] puts "A" in the field, while artists [A, B] leaves the
            // field empty and offers both values as suggestions.
            if (data.size() <= 1) {
                inputField.setEndIconMode(TextInputLayout.END_ICON_NONE);
                if (!data.isEmpty()) {
                    if (!restoringSavedState) inputField.getEditText().setText(data.get(0));
                    inputField.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                }
            } else {
                // The cast assumes each layout's edit text is an AutoCompleteTextView, as the
                // layout file must provide.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_dropdown_item_1line, data);
                ((AutoCompleteTextView) inputField.getEditText()).setAdapter(adapter);
            }

            // Attached last, so the setText above does not count as a user edit or reveal the save
            // item.
            inputField.getEditText().addTextChangedListener(textWatcher);
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before loading, hiding the form so it is never shown
            // half-filled.
            progressBar.show();
            contentView.setVisibility(View.GONE);
        }

        @Override
        public Object doInBackground(Object[] voids) {

            // A file whose tags fail to read is skipped, so if every read fails each list stays
            // empty and each field is left blank.
            for (String path : filePaths) {
                try {
                    TagData tags = MediaUtils.readTagInfo(path);
                    // contains keeps only the first occurrence of each value, in file order, and a
                    // null value is kept as an entry too. For example, titles X, X, Y give [X, Y].
                    if (!titles.contains(tags.title)) titles.add(tags.title);
                    if (!artists.contains(tags.artist)) artists.add(tags.artist);
                    if (!albums.contains(tags.album)) albums.add(tags.album);
                    if (!genres.contains(tags.genre)) genres.add(tags.genre);
                    if (!years.contains(tags.year)) years.add(tags.year);
                    if (!diskNumbers.contains(tags.discNumber)) diskNumbers.add(tags.discNumber);
                    if (!trackNumbers.contains(tags.track)) trackNumbers.add(tags.track);
                    if (!composers.contains(tags.composer)) composers.add(tags.composer);
                    if (!comments.contains(tags.comment)) comments.add(tags.comment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Object aVoid) {

            // Runs on the main thread after all files are read. It fills the nine fields in a
            // fixed order and then reveals the form.
            populateField(titleLayout, titles);
            populateField(artistLayout, artists);
            populateField(albumLayout, albums);
            populateField(genreLayout, genres);
            populateField(yearLayout, years);
            populateField(diskNoLayout, diskNumbers);
            populateField(trackLayout, trackNumbers);
            populateField(composerLayout, composers);
            populateField(commentLayout, comments);

            //Hide progress bar and show content view.
            progressBar.hide();

            contentView.setVisibility(View.VISIBLE);
        }
    }

}
