/*
 * Lets the user pick or compose a file-name pattern as a chip and rename the files passed in with
 * it. Paths arrive through newInstance arguments, and onCreateView builds one chip per stored
 * pattern. Checking a chip sets selectedPattern and shows the save item, whose visibility doubles
 * as the "unsaved selection" flag for isSelectionActive and clearSelection. patternSet is shared
 * by chip creation, chip deletion and the apply button, and each change rewrites it under
 * "file_name_patterns". saveTags first makes sure SD-card paths are writable, asking for a
 * document tree and retrying from onActivityResult if not, then runs a MultiTagger while a
 * progress dialog reports each file.
 */
package app.about;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.dialog.RenameDialog;
import app.dialog.SavingTagsDialog;
import app.media.MediaUtils;
import app.rating.dialog.SimpleTextWatcher;
import music.tagging.MultiTagger;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class RenameTracksFragment extends Fragment implements SelectionController, View.OnClickListener, SavingTagsDialog.SavingCancelListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Also used as the key for the paths in the preview dialog's arguments.
     */
    private static final String KEY_FILES = "file_paths";
    /**
     * Stays null when the fragment was created without arguments.
     */
    public ArrayList<String> filePaths;

    /**
     * Assigned only in onCreateOptionsMenu. Visible exactly while a chip is checked and the rename
     * has not run, and that state is what isSelectionActive and clearSelection test.
     */
    public MenuItem saveMenuItem;
    /**
     * A new instance is made on each saveTags call, so onCancel always reaches the most recent
     * run.
     */
    public MultiTagger renameTask;
    /**
     * Kept in a field so the listener callbacks and the retry from onActivityResult see the value
     * given to the last saveTags call.
     */
    public boolean closeAfterSave;
    /**
     * Text of the checked chip, or null when none is checked; it is the pattern handed to
     * renameFile and to the preview dialog.
     */
    public String selectedPattern;
    public EditText patternEditText;
    public Button applyButton;
    public ChipGroup chipGroup;
    /**
     * Copy of the stored pattern set; every add or delete writes the whole set back to
     * preferences.
     */
    public Set<String> patternSet;

    /**
     * The paths travel in the arguments bundle under KEY_FILES, and onCreate reads them back into
     * filePaths from that same key.
     */
    public static RenameTracksFragment newInstance(ArrayList<String> filePaths) {
        RenameTracksFragment fragment = new RenameTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(KEY_FILES, filePaths);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCancel() {
        // The Cancel of the saving sheet stops the batch after the file in progress.
        renameTask.cancel();
    }

    /**
     * Walks the paths in order and stops at the first external-storage path with no DocumentFile.
     * With three paths where the second is on an SD card without access, the grant dialog appears
     * and no file is renamed. Granting starts the document-tree picker, and onActivityResult calls
     * this method again with the saved closeAfterSave flag.
     */
    public final void saveTags(final boolean close) {
        // Stored before the permission check so the retry after the picker keeps the same close
        // behaviour.
        closeAfterSave = close;
        boolean accessGranted = true;
        for (String path : filePaths) {
            if (MediaUtils.isExternalStorage(path)) {
                if (MediaUtils.getDocumentFile(new File(path)) == null) {
                    Log.e("EditTrack", "No permissions");
                    accessGranted = false;
                    break;
                }
            }
        }

        if (!accessGranted) {
            // show the warning dialog for notifying user to add permissions if he wants to edit SD Card files
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setTitle(R.string.saf_permission_title);
            builder.setMessage(R.string.saf_permission_message_v2);

            builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent safIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(safIntent, REQUEST_CODE);
                }
            });

            builder.setNegativeButton(R.string.cancel, null);

            // Create the Dialog and show it
            builder.show();
            return;
        }

        // The dialog is given the number of files and is shown before the task starts, so progress
        // callbacks always have a dialog to update.
        final SavingTagsDialog savingTagsDialog = SavingTagsDialog.newInstance(2, filePaths.size());
        savingTagsDialog.show(getChildFragmentManager(), "SAVING_TAGS_DIALOG");

        renameTask = new MultiTagger(filePaths);
        MultiTagger.MultiTaggerListener tagsListener = new MultiTagger.MultiTaggerListener() {

            @Override
            public void onComplete() {
                // Hiding the save item marks the selection as done; the screen closes only when
                // the save was asked to close and the fragment is still attached.
                saveMenuItem.setVisible(false);
                savingTagsDialog.dismiss();
                if (closeAfterSave && getActivity() != null) {
                    saveMenuItem.setVisible(false);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onCanceled() {
                // The file in progress reports a second cancel once done, after the screen has closed.
                if (closeAfterSave && getActivity() != null) {
                    saveMenuItem.setVisible(false);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onProgress(int position, int totalFiles) {
                // Update progress here
                savingTagsDialog.updateProgress(position);
            }
        };
        // Set before renameFile is called so the run starts uncancelled and reports to this
        // fragment's listener.
        renameTask.cancelled = false;
        renameTask.listener = tagsListener;
        renameTask.renameFile(DEFAULT_INDEX, selectedPattern);
    }

    /**
     * Same code is checked in onActivityResult to tell this picker result from others.
     */
    private static final int REQUEST_CODE = 42;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK leaves everything as it was: no permission is kept and no
        // rename runs.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // persist our uri permission
                Log.d("RenameTracksFragment", data.getData().toString());
                Log.d("EditManuallyTrack", "Storing permission");
                // Only the read and write grant bits of the returned intent are kept, as those are
                // the ones takePersistableUriPermission takes. The access then survives restarts,
                // so the retry below passes the DocumentFile check.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContext().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);

                saveTags(closeAfterSave);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu, and so saveMenuItem, would never be created.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            filePaths = getArguments().getStringArrayList(KEY_FILES);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rename_files_fragment_menu, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // Hidden until a chip is checked, so Save cannot run with a null pattern.
        saveMenuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rename_tracks_fragment, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.app_bar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }
        toolbar.setTitle("Rename files");
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chipGroup = rootView.findViewById(R.id.chip_group);
        // With selection required, tapping the checked chip does not uncheck it; the selection
        // only changes to another chip or empties when that chip is deleted.
        chipGroup.setSelectionRequired(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> fPatterns = new LinkedHashSet<>();
        fPatterns.add("%ARTIST% - %TITLE%");
        fPatterns.add("%TITLE% - %ARTIST%");
        fPatterns.add("%ARTIST% - %TITLE% (%ALBUM%)");
        fPatterns.add("%TRACK%.%TITLE%");
        fPatterns.add("%TRACK%.%TITLE% - %ARTIST%");
        fPatterns.add("%TRACK%.%TITLE% (%ALBUM%) - %ARTIST%");
        // The stored set is copied into a new LinkedHashSet so later add and remove calls change
        // only this copy. Unlike the settings screen, the defaults are not written back here; an
        // empty stored set just falls back to them in memory.
        patternSet = new LinkedHashSet<>(prefs.getStringSet("file_name_patterns", fPatterns));
        if (patternSet.isEmpty())
            patternSet = fPatterns;

        for (String pattern : patternSet) {
            Chip chip = new Chip(getContext(), null);
            chip.setText(pattern);
            // The close icon deletes the pattern, and checkable chips let the group track which
            // one is selected.
            chip.setCloseIconVisible(true);
            chip.setCheckable(true);
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();
                    // Deleting patterns is premium-only; other users get the upgrade dialog and
                    // the chip stays.
                    if (!activity.premium) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title); // title
                        builder.setMessage(R.string.premium_feature_general_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Upgradr to premium version

                                MainActivity activity = (MainActivity) getActivity();
                                activity.launchPremiumPurchase();
                            }
                        });

                        // Create the Dialog and show it
                        builder.show();
                        return;
                    }

                    // Removes the chip from the screen and its text from the set, then saves the
                    // whole set. If the deleted chip was the checked one, no ids stay checked, so
                    // Save is hidden and selectedPattern cleared; deleting any other chip keeps
                    // the current choice.
                    Chip chip = (Chip) v;
                    chipGroup.removeView(chip);
                    patternSet.remove(chip.getText());
                    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    prefsEditor.putStringSet("file_name_patterns", patternSet);
                    prefsEditor.apply();
                    if (chipGroup.getCheckedChipIds().isEmpty()) {
                        saveMenuItem.setVisible(false);
                        selectedPattern = null;
                    }
                }
            });
            chipGroup.addView(chip);
        }

        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup chipGroup, int checkedId) {
                // If several ids come back, the loop leaves selectedPattern at the text of the
                // last one. With none checked, Save is hidden and the pattern cleared.
                int selectedChipCount = chipGroup.getCheckedChipIds().size();
                if (selectedChipCount > 0) {
                    saveMenuItem.setVisible(true);
                    for (int id : chipGroup.getCheckedChipIds()) {
                        Chip chip = chipGroup.findViewById(id);
                        selectedPattern = chip.getText().toString();
                    }
                }
                else {
                    saveMenuItem.setVisible(false);
                    selectedPattern = null;
                }
            }
        });

        patternEditText = rootView.findViewById(R.id.pattern_edit_text);
        patternEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Apply is enabled only while the text holds at least one of the six placeholders;
                // "Song" keeps it disabled, "%TITLE% live" enables it.
                if (s.toString().contains("%TITLE%") || s.toString().contains("%ARTIST%") || s.toString().contains("%ALBUM%") || s.toString().contains("%YEAR%") || s.toString().contains("%TRACK%") || s.toString().contains("%DISK%")) {
                    applyButton.setEnabled(true);
                } else {
                    applyButton.setEnabled(false);
                }
            }
        });
        // The pattern becomes a file name, so characters not allowed in file names on common file
        // systems are dropped. Every inserted character is tested. A typed "?" yields "" and is
        // discarded, and an inserted "a/b?" becomes "ab". Returning null keeps the input
        // unchanged.
        InputFilter filter = new InputFilter() {
            final String CHARS_TO_REMOVE = "?:\"*|/\\<>";
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (CHARS_TO_REMOVE.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
                }
                return kept.length() == end - start ? null : kept;
            }
        };
        // Replaces the field's filter list with this single filter.
        patternEditText.setFilters(new InputFilter[]{filter});

        View titleConstBtn = rootView.findViewById(R.id.title_constant_button);
        View artistConstBtn = rootView.findViewById(R.id.artist_constant_button);
        View albumConstBtn = rootView.findViewById(R.id.album_constant_button);
        View yearConstBtn = rootView.findViewById(R.id.year_constant_button);
        View trackConstBtn = rootView.findViewById(R.id.track_constant_button);
        View diskConstBtn = rootView.findViewById(R.id.disk_constant_button);

        applyButton = rootView.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(this);
        titleConstBtn.setOnClickListener(this);
        artistConstBtn.setOnClickListener(this);
        albumConstBtn.setOnClickListener(this);
        yearConstBtn.setOnClickListener(this);
        trackConstBtn.setOnClickListener(this);
        diskConstBtn.setOnClickListener(this);

        return rootView;
    }

    /**
     * Each placeholder button appends its token to the current text; setText runs the watcher, so
     * adding e.g. "%YEAR%" to an empty field enables Apply.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_constant_button:
                patternEditText.setText(patternEditText.getText() + "%TITLE%");
                break;

            case R.id.artist_constant_button:
                patternEditText.setText(patternEditText.getText() + "%ARTIST%");
                break;

            case R.id.album_constant_button:
                patternEditText.setText(patternEditText.getText() + "%ALBUM%");
                break;

            case R.id.year_constant_button:
                patternEditText.setText(patternEditText.getText() + "%YEAR%");
                break;

            case R.id.track_constant_button:
                patternEditText.setText(patternEditText.getText() + "%TRACK%");
                break;

            case R.id.disk_constant_button:
                patternEditText.setText(patternEditText.getText() + "%DISK%");
                break;

            case R.id.apply_button:
                // Upgrade check
                MainActivity activity = (MainActivity) getActivity();
                // Adding patterns is premium-only, with the same upgrade dialog as deleting.
                if (!activity.premium) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(R.string.premium_feature_alert_title);
                    builder.setMessage(R.string.premium_feature_general_alert_message);
                    builder.setIcon(R.drawable.ic_diamond_white_24dp);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Upgradr to premium version
                            MainActivity activity = (MainActivity) getActivity();
                            activity.launchPremiumPurchase();
                        }
                    });

                    // Create the Dialog and show it
                    builder.show();
                    return;
                }

                String newPattern = patternEditText.getText().toString();
                // A pattern already in the set is ignored: no chip is added, nothing is checked
                // and the selection stays as it was.
                if (!patternSet.contains(newPattern)) {
                    Chip chip = new Chip(getContext(), null);
                    chip.setText(newPattern);
                    chip.setCloseIconVisible(true);
                    chip.setCheckable(true);
                    chip.setOnCloseIconClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MainActivity activity = (MainActivity) getActivity();
                            if (!activity.premium) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                                builder.setTitle(R.string.premium_feature_alert_title); // title
                                builder.setMessage(R.string.premium_feature_general_alert_message);
                                builder.setIcon(R.drawable.ic_diamond_white_24dp);
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Upgradr to premium version

                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.launchPremiumPurchase();
                                    }
                                });

                                // Create the Dialog and show it
                                builder.show();
                                return;
                            }

                            Chip chip = (Chip) v;
                            chipGroup.removeView(chip);
                            patternSet.remove(chip.getText());
                            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            prefsEditor.putStringSet("file_name_patterns", patternSet);
                            prefsEditor.apply();
                            if (chipGroup.getCheckedChipIds().isEmpty()) {
                                saveMenuItem.setVisible(false);
                                selectedPattern = null;
                            }
                        }
                    });

                    // The set is updated and saved before the chip is added, so the stored list
                    // already holds the new pattern when the chip appears.
                    patternSet.add(newPattern);
                    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    prefsEditor.putStringSet("file_name_patterns", patternSet);
                    prefsEditor.apply();

                    // addView comes before check so the group can find the new chip. Checking it
                    // fires onCheckedChanged, which sets selectedPattern and shows Save.
                    chipGroup.addView(chip);
                    chipGroup.check(chip.getId());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // false keeps the screen open after the rename finishes.
                saveTags(false);
                return true;

            case R.id.action_preview:
                RenameDialog renameDialog = new RenameDialog();
                Bundle args = new Bundle();
                // selectedPattern may be null here when no chip is checked.
                args.putSerializable(KEY_FILES, filePaths);
                args.putString("pattern", selectedPattern);
                renameDialog.setArguments(args);
                renameDialog.show(getChildFragmentManager(), "PREVIEW_DIALOG");
                break;

            default:
                break;
        }
        return false;
    }


    @Override
    public boolean isSelectionActive() {
        // True while a chosen pattern has not been applied yet.
        return saveMenuItem.isVisible();
    }

    @Override
    public void clearSelection() {
        // When nothing is pending this does nothing and the screen is not closed. Otherwise Save
        // renames and then closes, Discard hides Save and closes at once, and Cancel leaves
        // everything as it is.
        if (saveMenuItem.isVisible()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle("Save");
            builder.setMessage("There are some unsaved changes. Would you like to save them before closing?");

            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveTags(true);
                }
            });

            builder.setNeutralButton(R.string.cancel, null);

            builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveMenuItem.setVisible(false);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            // Create the Dialog and show it
            builder.show();
        }
    }
}
