/*
 * Shows the device's songs in a sortable list and runs multi-selection actions on them:
 * auto-tagging, editing, renaming and deleting. onCreateView reads the sort settings from
 * preferences, checks the audio or storage permission, fills the adapter and wires the multiselect
 * bar buttons to onClick. The adapter's SelectionListener starts an ActionMode whose callback
 * shows the bar and hides the parent's bottom navigation, and finishing the mode reverses both.
 * Tagging and deleting both run through a MultiTagger held in searchTask, whose listener dismisses
 * the progress UI and then re-queries, regroups and redraws the list. Every reload uses the
 * current sortBy and sortOrder.
 */
package app.tracks.tab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import app.media.MediaUtils;

import app.ui.widget.FragmentHost;
import app.ui.widget.adapter.SelectionListener;
import app.ui.widget.adapter.TracksAdapter;
import app.dialog.DeleteProgressSheet;
import app.dialog.SearchingTagsDialog;
import app.dialog.SortDialog;
import app.about.EditTrackFragment;
import app.about.MusicLibraryFragment;
import app.about.RenameTracksFragment;
import music.library.SortField;
import music.library.SortOrder;
import music.library.model.Song;
import music.tagging.MultiTagger;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TracksTabFragment extends Fragment implements SortDialog.OnSortSelectedListener, View.OnClickListener, SearchingTagsDialog.SearchCancelListener, DeleteProgressSheet.CancelListener {

    /**
     * Current song list. Every re-query replaces it and hands it to the adapter through regroup,
     * and it is an empty list while the permission is missing.
     */
    public List<Song> tracks;
    public RecyclerView recyclerView;
    public TracksAdapter adapter;
    public TextView selectedCounter;
    public View storageWarningView;
    public View multiselectContainer;
    /**
     * Shown only to users without premium who have more than five tracks selected.
     */
    public View lockIndicator;
    /**
     * Null whenever no selection is active. Every path that calls finish() on it sets it back to null
     * right after.
     */
    public ActionMode actionMode;

    /**
     * These defaults are overwritten in onCreateView from the stored preferences, which fall back
     * to the same TITLE and ASCENDING values.
     */
    public SortField sortBy = SortField.TITLE;
    public SortOrder sortOrder = SortOrder.ASCENDING;

    /**
     * Holds the most recently started tagging or delete task. Starting another one replaces it, so
     * only the latest task can be cancelled.
     */
    public MultiTagger searchTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected, and the sort action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.tracks_tab_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment, container, false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Retrieve the user selected sort-order/sort-by settings
        sortOrder = SortOrder.valueOf(preferences.getString("tracks_sort_order", "ASCENDING"));
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
        // name. onSortSelected writes name(), so any value it saved reads back correctly.
        sortBy = SortField.valueOf(preferences.getString("tracks_sort_by", "TITLE"));

        storageWarningView = view.findViewById(R.id.storage_access_warning);

        String permission;
        String permRequestMessage;
        // Below API 33 the write-storage permission is requested; from API 33 on, READ_MEDIA_AUDIO
        // is requested. Each has its own rationale text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permRequestMessage = requireContext().getString(R.string.permission_request);
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            permRequestMessage = requireContext().getString(R.string.permission_request_audio);
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        }

        // Without the permission no query runs. tracks starts as an empty list so the adapter
        // still gets a list, and onRequestPermissionsResult fills it once access is granted.
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            // Show a warning, if the storage permission is not granted
            tracks = new ArrayList<>();
            // Check if the user seen the permission rationale before,
            // if so show them a dialog with the premission rationale
            if (getActivity().shouldShowRequestPermissionRationale(permission)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setTitle(R.string.permission_required);
                builder.setMessage(permRequestMessage);
                // Request code 669 is the one onRequestPermissionsResult reacts to.
                builder.setPositiveButton(R.string.grant, (dialog, which) -> requestPermissions(new String[]{permission}, 669));
                builder.show();
            } else {
                requestPermissions(new String[]{permission}, 669);
            }
            // The warning stays visible until a granted result hides it.
            storageWarningView.setVisibility(View.VISIBLE);

            Button grantPermissionBtn = storageWarningView.findViewById(R.id.grant_storage_permission_button);
            // The button repeats the same choice between showing the rationale and requesting
            // directly, so a user who dismissed the first prompt can try again.
            grantPermissionBtn.setOnClickListener(new StoragePermissionClickListener(this, permission, permRequestMessage));
        } else {
            storageWarningView.setVisibility(View.GONE);
            tracks = MediaUtils.querySongs(sortBy, sortOrder);
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // sortBy is given to the adapter here and again with each regroup call.
        adapter = new TracksAdapter(tracks, sortBy, new SelectionListener() {

            @Override
            public void onSelectionChanged(int count) {
                // The count is used both to pick the plural form and as the format argument, so
                // the text follows the language's plural rules for that number.
                selectedCounter.setText(getResources().getQuantityString(R.plurals.selected_tracks_count, count, count));
                // Without premium, up to five tracks are allowed: a count of 6 shows the lock and
                // a count of 5 hides it. Premium users never see the lock.
                if (!((MainActivity) getActivity()).premium) {
                    if (count > 5) {
                        lockIndicator.setVisibility(View.VISIBLE);
                    } else {
                        lockIndicator.setVisibility(View.GONE);
                    }
                } else {
                    lockIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSelectionStarted() {
                AppCompatActivity actionBarHost = (AppCompatActivity) getActivity();
                SelectionActionModeCallback callback = new SelectionActionModeCallback();
                // Starting the support action mode calls
                // SelectionActionModeCallback.onCreateActionMode, which slides in the multiselect
                // bar.
                actionMode = actionBarHost.getDelegate().startSupportActionMode(callback);
                actionMode.setTitle(R.string.selection_mode);
            }

            @Override
            public void onSelectionCleared() {
                // Finishing runs onDestroyActionMode, which turns off the adapter's selection mode
                // and hides the bar.
                actionMode.finish();
                actionMode = null;
            }
        });

        // 1 loads album art from the file tags, 2 from the media store
        String albumArtSrc = preferences.getString("album_art_source", "media_store");
        // Any other stored value leaves imageMode as the adapter set it.
        switch (albumArtSrc) {
            case "file_tags":
                adapter.imageMode = 1;
                break;
            case "media_store":
                adapter.imageMode = 2;
                break;
        }

        recyclerView.setAdapter(adapter);

        multiselectContainer = view.findViewById(R.id.multiselect_actions_container);
        // The counter and lock views are looked up here, after the adapter is built. The selection
        // callbacks write to them, so they must be set before any selection starts.
        selectedCounter = multiselectContainer.findViewById(R.id.multiselect_counter);
        View selectAllButton = multiselectContainer.findViewById(R.id.multiselect_select_all_button);
        View closeMultiselectButton = multiselectContainer.findViewById(R.id.multiselect_close_button);
        View autoTagButton = multiselectContainer.findViewById(R.id.multiselect_autotag_button);
        View editButton = multiselectContainer.findViewById(R.id.multiselect_edit_button);
        View renameButton = multiselectContainer.findViewById(R.id.multiselect_rename_button);
        View deleteButton = multiselectContainer.findViewById(R.id.multiselect_delete_button);
        lockIndicator = multiselectContainer.findViewById(R.id.lock_indicator);

        // All six buttons share this fragment's onClick, which dispatches on the view id.
        selectAllButton.setOnClickListener(this);
        closeMultiselectButton.setOnClickListener(this);
        autoTagButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 42 is the request code of the folder picker opened by the auto-tag flow in onClick.
        // Other request codes and cancelled pickers are ignored.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Log.d("EditTrack", "Storing permission");
            // Only the read and write grant bits from the returned intent are kept, because
            // takePersistableUriPermission accepts just those. Persisting the grant keeps the tree
            // access across restarts.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
            // If a selection is still present, the auto-tag that opened the picker goes on with
            // it; otherwise a toast only confirms the grant.
            if (adapter.getSelectedTracks() != null) {
                startTagSearch(adapter.getSelectedTracks());
            } else {
                Toast.makeText(getContext(), R.string.saf_permission_granted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startTagSearch(List<Song> selectedTracks) {
        // The progress dialog is shown before the task starts so that onProgress has a dialog to
        // update. It is given the total track count up front.
        final SearchingTagsDialog dialog = SearchingTagsDialog.newInstance(2, selectedTracks.size());

        dialog.show(getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");

        final ArrayList<String> selectedPaths = new ArrayList<>();
        for (Song track : selectedTracks) {
            selectedPaths.add(track.path);
        }

        // A fresh task for each run replaces searchTask, so onCancel reaches this run.
        searchTask = new MultiTagger(selectedPaths);

        // The flag is reset and the listener assigned before searchMetadata is called, so the
        // task's callbacks reach this listener.
        searchTask.cancelled = false;
        searchTask.listener = new MultiTagger.MultiTaggerListener() {
            @Override
            public void onComplete() {
                dialog.dismiss();
                // Re-querying and regrouping keep the list in the current sort order. onCanceled
                // does the same, so a stopped run also refreshes the list.
                tracks = MediaUtils.querySongs(sortBy, sortOrder);
                adapter.regroup(tracks, sortBy);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCanceled() {
                dialog.dismiss();
                tracks = MediaUtils.querySongs(sortBy, sortOrder);
                adapter.regroup(tracks, sortBy);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(int position, int size) {
                // Only position is forwarded, because the dialog already got the total from
                // newInstance.
                dialog.updateProgress(position);
            }
        };

        searchTask.searchMetadata(0);

        // Selection mode ends right after the task starts, which clears the adapter's selection
        // through onDestroyActionMode.
        actionMode.finish();
        actionMode = null;
    }

    @Override
    public void onCancel() {
        // Forwards the cancel from the searching dialog or the delete sheet to the task last stored in searchTask.
        searchTask.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_sort_options) {
            // The current settings are passed in so the dialog can start from them. The user's
            // choice comes back through onSortSelected.
            SortDialog sortDialog = SortDialog.newInstance(1, sortBy, sortOrder);
            sortDialog.show(getChildFragmentManager(), "SORT_OPTIONS");

            // Signify that we handled the item
            return true;
        }
        // Returning false leaves other menu items to be handled elsewhere.
        return false;
    }

    @Override
    public void onSortSelected(SortField sortField, SortOrder sortOrder) {
        // The sortOrder parameter shadows the field, which is why the query below uses
        // this.sortOrder.
        this.sortBy = sortField;
        this.sortOrder = sortOrder;

        tracks = MediaUtils.querySongs(sortBy, this.sortOrder);
        adapter.regroup(tracks, sortBy);
        adapter.notifyDataSetChanged();

        // Save this order in the preferences
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // name() is stored so that valueOf in onCreateView turns it back into the same constant.
        preferences.putString("tracks_sort_order", this.sortOrder.name());
        preferences.putString("tracks_sort_by", this.sortBy.name());
        preferences.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 669) {
            // Only one permission is requested, so only grantResults[0] is read. An empty array,
            // as with an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storageWarningView.setVisibility(View.GONE);
                // Permission granted re-query tracks.
                tracks = MediaUtils.querySongs(sortBy, sortOrder);
                adapter.regroup(tracks, sortBy);
                adapter.notifyDataSetChanged();
            } else {
                // Permission still denied.
                storageWarningView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each case handles one multiselect bar button wired in onCreateView.
        switch (v.getId()) {
            case R.id.multiselect_select_all_button: {
                adapter.selectAll();
                break;
            }
            case R.id.multiselect_close_button: {
                actionMode.finish();
                actionMode = null;
                break;
            }
            case R.id.multiselect_autotag_button: {
                // Without premium, more than five selected tracks is blocked: with 6 selected, the
                // upgrade dialog shows and nothing else runs. Edit, rename and delete use the same
                // gate.
                if (!((MainActivity) getActivity()).premium) {
                    if (adapter.getSelectedCount() > 5) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade, (dialog, which) -> {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.launchPremiumPurchase();
                        });
                        builder.show();
                        return;
                    }
                }

                // Check if there are any selected files
                // that needs external storage writing permission
                boolean hasExternalFile = false;
                // A track on external storage with no DocumentFile means folder access has not
                // been granted yet. The loop stops at the first such track, because one is enough
                // to ask.
                for (Song track :
                        adapter.getSelectedTracks()) {
                    if (MediaUtils.isExternalStorage(track.path)) {
                        if (MediaUtils.getDocumentFile(new File(track.path)) == null) {
                            hasExternalFile = true;
                            break;
                        }
                    }
                }
                // Choosing grant opens the system folder picker with request code 42.
                // onActivityResult then stores the access and starts the search. Choosing cancel
                // leaves the selection as it is.
                if (hasExternalFile) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(R.string.saf_permission_title);
                    builder.setMessage(R.string.saf_permission_message_v2);
                    builder.setPositiveButton(R.string.grant, (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 42);
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                } else {
                    startTagSearch(adapter.getSelectedTracks());
                }
                break;
            }
            case R.id.multiselect_edit_button: {
                if (!((MainActivity) getActivity()).premium) {
                    if (adapter.getSelectedCount() > 5) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade, (dialog, which) -> {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.launchPremiumPurchase();
                        });
                        builder.show();
                        return;
                    }
                }

                // The editor receives the selected file paths. As in rename, selection mode ends
                // after navigation is requested.
                Fragment fragment = EditTrackFragment.newInstance(getSelectedPaths());
                FragmentHost fragmentHost = (FragmentHost) getActivity();
                fragmentHost.navigateTo(fragment, true);
                actionMode.finish();
                actionMode = null;
                break;
            }
            case R.id.multiselect_rename_button: {
                if (!((MainActivity) getActivity()).premium) {
                    if (adapter.getSelectedCount() > 5) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade, (dialog, which) -> {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.launchPremiumPurchase();
                        });
                        builder.show();
                        return;
                    }
                }

                // Rename receives the same path list as edit.
                Fragment fragment = RenameTracksFragment.newInstance(getSelectedPaths());
                FragmentHost fragmentHost = (FragmentHost) getActivity();
                fragmentHost.navigateTo(fragment, true);
                actionMode.finish();
                actionMode = null;
                break;
            }
            case R.id.multiselect_delete_button: {
                if (!((MainActivity) getActivity()).premium) {
                    if (adapter.getSelectedCount() > 5) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade, (dialog, which) -> {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.launchPremiumPurchase();
                        });
                        builder.show();
                        return;
                    }
                }

                // Deletion asks for confirmation first, and nothing is removed unless the user
                // picks delete.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

                builder.setTitle(R.string.delete_files_alert_title);
                builder.setMessage(R.string.delete_files_alert_message);
                builder.setIcon(R.drawable.ic_delete_forever_white_24dp);
                builder.setPositiveButton(R.string.delete, (dialog, which) -> {
                    // The selection is read when the user confirms, not when the dialog opened.
                    List<Song> selectedTracks = adapter.getSelectedTracks();
                    DeleteProgressSheet deleteProgressSheet = DeleteProgressSheet.newInstance(selectedTracks.size());
                    deleteProgressSheet.show(getChildFragmentManager(), "DELETING_DIALOG");

                    ArrayList<String> paths = new ArrayList<>();
                    for (Song track : selectedTracks) {
                        paths.add(track.path);
                    }

                    // The delete task is also stored in searchTask, so the sheet's cancel reaches
                    // it through onCancel.
                    searchTask = new MultiTagger(paths);

                    searchTask.cancelled = false;
                    searchTask.listener = new MultiTagger.MultiTaggerListener() {
                        @Override
                        public void onComplete() {
                            deleteProgressSheet.dismiss();
                            // actionMode may already be null here, for example if the close button
                            // ended selection mode while the delete was running, hence the check.
                            if (actionMode != null) actionMode.finish();
                            actionMode = null;
                            tracks = MediaUtils.querySongs(sortBy, sortOrder);
                            adapter.regroup(tracks, sortBy);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCanceled() {
                            deleteProgressSheet.dismiss();
                            if (actionMode != null) actionMode.finish();
                            actionMode = null;
                            tracks = MediaUtils.querySongs(sortBy, sortOrder);
                            adapter.regroup(tracks, sortBy);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onProgress(int position, int size) {
                            // Only position is passed, because the sheet got the total from
                            // newInstance.
                            deleteProgressSheet.updateProgress(position);
                        }
                    };

                    searchTask.deleteFileAt(0);
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;
            }
        }
    }

    public static void setMultiselectVisible(TracksTabFragment fragment, boolean visible) {
        // Slides the bar in from, or out to, the bottom edge over 600 ms.
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(600L);
        // Only the multiselect container is a transition target. The visibility change must come
        // after beginDelayedTransition on the root view to keep that order.
        transition.addTarget(fragment.multiselectContainer);
        TransitionManager.beginDelayedTransition(
                (ViewGroup) fragment.multiselectContainer.getRootView(),
                transition
        );
        fragment.multiselectContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the adapter's selected songs to their paths in the same order, so two selected songs
     * give a two-item list. Edit and rename both use it.
     */
    public final ArrayList<String> getSelectedPaths() {
        List<Song> selectedTracks = adapter.getSelectedTracks();
        ArrayList<String> filePaths = new ArrayList<>();
        for (Song track : selectedTracks) {
            filePaths.add(track.path);
        }
        return filePaths;
    }

    /**
     * Callback for the support action mode started in onSelectionStarted. The bar buttons do the
     * work, so its menu stays unused.
     */
    public class SelectionActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Shows the action bar and hides the bottom navigation while a selection is active. onDestroyActionMode
            // reverses both.
            setMultiselectVisible(TracksTabFragment.this, true);
            // Keep the last items visible above the multiselect bar
            multiselectContainer.post(() -> {
                // Posted so it runs after layout, when the measured height is known. For example,
                // a 64 px bar with 8 px top and bottom margins gives the list 80 px of bottom
                // padding.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) multiselectContainer.getLayoutParams();
                int height = (multiselectContainer.getMeasuredHeight() + layoutParams.bottomMargin + layoutParams.topMargin);
                Log.d("TracksTabFragment", "height - " + height);
                recyclerView.setPadding(0, 0, 0, height);
            });
            ((MusicLibraryFragment) getParentFragment()).bottomNavigation.setVisibility(View.GONE);
            // Returning true lets the action mode start.
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items are handled here, because the actions come from the bar buttons.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Slides the bar out with the same transition used to show it.
            setMultiselectVisible(TracksTabFragment.this, false);
            // Turns the adapter's selection mode off and removes the padding added in onCreateActionMode.
            adapter.setSelectionMode(false);
            recyclerView.setPadding(0, 0, 0, 0);
            ((MusicLibraryFragment) getParentFragment()).bottomNavigation.setVisibility(View.VISIBLE);
        }
    }
}
