/*
 * Shows one folder level as a list of subfolders followed by tracks, and lets the user
 * multi-select tracks to auto-tag, edit, rename or delete them. With no "folder" argument it lists
 * the external storage roots and no tracks. The folders and tracks fields feed FolderAdapter, and
 * refreshItems rebuilds the adapter's items list after each batch. A long press opens an action
 * mode whose callback slides in the multiselect bar and hides the library's bottom navigation;
 * ending the mode undoes both and clears the selection. Bulk work runs through the MultiTagger in
 * tagTask, whose listener dismisses the progress dialog and reloads the listing.
 */
package app.tracks.tab;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import app.ui.widget.FragmentHost;
import app.ui.widget.adapter.SelectionListener;
import app.dialog.DeleteProgressSheet;
import app.dialog.SearchingTagsDialog;
import app.media.MediaUtils;
import app.storage.model.FileItem;
import app.storage.model.FolderItem;
import music.tagging.MultiTagger;
import app.about.EditSingleTrackFragment;
import app.about.EditTrackFragment;
import app.about.MusicLibraryFragment;
import app.about.RenameTracksFragment;

import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FolderFragment extends Fragment implements View.OnClickListener, DeleteProgressSheet.CancelListener,
        SearchingTagsDialog.SearchCancelListener {

    // Views
    public View multiselectContainer;
    /**
     * Shown when a non-premium user has more than five tracks selected; onSelectionChanged leaves
     * it untouched when premium is true.
     */
    public View lockIndicator;
    /**
     * Updated with the plural selected-tracks string each time the selection count changes,
     * including after select-all.
     */
    public TextView selectionCounter;
    /**
     * Its bottom padding is raised to the bar's full height while the action mode is open and
     * reset to zero when the mode ends.
     */
    public RecyclerView recyclerView;

    // Adapter and items
    public FolderAdapter adapter;
    /**
     * Folder this fragment lists; null means the root view, which lists external storages and no
     * tracks. It is set only from the arguments in onCreate.
     */
    public FolderItem currentFolder;
    /**
     * Sorted by name, case-insensitively, except at the root, and placed ahead of tracks in the
     * adapter's items, so an adapter position below folders.size() indexes this list directly.
     */
    public List<FolderItem> folders;
    /**
     * Tracks of currentFolder in name order; a track at adapter position p is tracks.get(p -
     * folders.size()).
     */
    public List<FileItem> tracks;

    /**
     * Batch most recently started by startTagging or by the delete confirmation; onCancel calls
     * cancel() on it, so each new batch replaces the one the cancel buttons stop.
     */
    public MultiTagger tagTask;
    /**
     * Null until onSelectionStarted runs.
     */
    public ActionMode actionMode;



    /**
     * Shows the search progress dialog sized to the selection, then starts a MultiTagger over the
     * selected files' paths from index 0. It ends selection mode right away, so the listener's
     * refresh runs with nothing selected. Both onComplete and onCanceled dismiss the dialog and
     * reload only tracks, leaving folders as they were.
     */
    public void startTagging(List<FileItem> selectedTracks) {
        SearchingTagsDialog dialog = SearchingTagsDialog.newInstance(2, selectedTracks.size());
        dialog.show(getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");
        ArrayList<String> filesPaths = new ArrayList<>();
        for (FileItem fileItem : selectedTracks) {
            filesPaths.add(fileItem.file.getPath());
        }
        // Replaces any earlier batch, so onCancel now targets this one.
        tagTask = new MultiTagger(filesPaths);
        MultiTagger.MultiTaggerListener listener = new MultiTagger.MultiTaggerListener() {

            @Override
            public void onComplete() {
                dialog.dismiss();
                // Reloads the folder's files so the list matches the disk after the batch; the
                // sort keeps the order the view holders' index math expects, e.g. "b.mp3", "A.mp3"
                // become "A.mp3", "b.mp3".
                tracks = currentFolder.listMediaFiles();
                Collections.sort(tracks, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem item1, FileItem item2) {
                        return item1.getName().compareToIgnoreCase(item2.getName());
                    }
                });
                // refreshItems only rebuilds items from the fields, so notifyDataSetChanged must
                // follow for the list to redraw.
                adapter.refreshItems();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(int current, int total) {
                // Forwards the current index to the dialog; total is not used here.
                dialog.updateProgress(current);
            }

            @Override
            public void onCanceled() {
                dialog.dismiss();
                // Same reload as onComplete, so a cancelled batch also leaves the list matching
                // the disk.
                tracks = currentFolder.listMediaFiles();
                Collections.sort(tracks, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem item1, FileItem item2) {
                        return item1.getName().compareToIgnoreCase(item2.getName());
                    }
                });
                adapter.refreshItems();
                adapter.notifyDataSetChanged();
            }


        };
        // The flag is reset and the listener attached before searchMetadata(0) begins the batch at
        // its first path.
        tagTask.cancelled = false;
        tagTask.listener = listener;
        tagTask.searchMetadata(0);
        // Finishing the mode runs onDestroyActionMode, which clears each track's selected flag and
        // sets selectionMode to false; the paths were already copied into filesPaths, so the
        // running batch is unaffected.
        actionMode.finish();
        actionMode = null;
    }

    @Override
    public void onCancel() {
        // The Cancel of the searching and the deleting sheets stops the batch last started.
        tagTask.cancel();
    }

    /**
     * Handles the tree picker started by the autotag grant button with request code 42. The chosen
     * folder's URI permission is persisted so the access outlasts this session. Tagging then
     * starts if selection mode is still on; when getSelectedTracks returns null, a toast reports
     * the grant instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42 && resultCode == android.app.Activity.RESULT_OK) {
            Log.d("EditTrack", "Storing permission");
            // Keeps only the read and write grant bits of the result's flags, the only bits
            // takePersistableUriPermission accepts.
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().getContentResolver().takePersistableUriPermission(data.getData(), flags);

            List<FileItem> selectedTracks = adapter.getSelectedTracks();
            if (selectedTracks != null) {
                startTagging(selectedTracks);
            } else {
                Toast.makeText(getContext(), com.cyraren.tagger.music.tag.editor.R.string.saf_permission_granted,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, currentFolder stays null, which marks the root view listing
        // storages.
        if ((getArguments()) != null) {
            Bundle bundle = getArguments();
            currentFolder = (FolderItem) bundle.getSerializable("folder");
        }
        setHasOptionsMenu(true);
    }

    /**
     * Loads folders and tracks before building the adapter, because the FolderAdapter constructor
     * copies both lists into items. It then finds the multiselect bar's views and routes its six
     * buttons to this fragment's onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.cyraren.tagger.music.tag.editor.R.layout.folder_fragment, container, false);

        if (currentFolder == null) {
            // Root view: the storage list is left in the order returned and there are no tracks.
            folders = MediaUtils.getExternalStorages(getContext());
            tracks = new ArrayList<>();
        } else {
            folders = currentFolder.listSubFolders();
            // Case-insensitive name order; for example "music", "Audio" become "Audio", "music".
            Collections.sort(folders, new Comparator<FolderItem>() {
                @Override
                public int compare(FolderItem item1, FolderItem item2) {
                    return item1.getName().compareToIgnoreCase(item2.getName());
                }
            });
            tracks = currentFolder.listMediaFiles();
            Collections.sort(tracks, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem item1, FileItem item2) {
                    return item1.getName().compareToIgnoreCase(item2.getName());
                }
            });
        }
        recyclerView = view.findViewById(com.cyraren.tagger.music.tag.editor.R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The listener ties adapter selection events to the action mode, the counter and the lock
        // indicator.
        adapter = new FolderAdapter(new SelectionListener() {
            @Override
            public void onSelectionChanged(int count) {
                // count is used both to pick the plural form and as its format argument.
                selectionCounter.setText(getResources().getQuantityString(
                        com.cyraren.tagger.music.tag.editor.R.plurals.selected_tracks_count, count, count));
                // Without premium, bulk actions accept at most five tracks; from the sixth
                // selected track the lock shows, matching the count checks in onClick.
                if (!((MainActivity) getActivity()).premium) {
                    if (count > 5) {
                        lockIndicator.setVisibility(View.VISIBLE);
                    } else {
                        lockIndicator.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSelectionStarted() {
                AppCompatActivity containerActivity = (AppCompatActivity) getActivity();
                ActionModeCallback actionModeCallback = new ActionModeCallback();
                // The action mode is kept in actionMode, and every path that ends selection calls
                // finish() on it and then nulls it.
                actionMode = containerActivity.startSupportActionMode(actionModeCallback);
                actionMode.setTitle(com.cyraren.tagger.music.tag.editor.R.string.selection_mode);
            }

            @Override
            public void onSelectionCleared() {
                // Called from toggleSelection when the last selected track is deselected, after it
                // has set selectionMode to false.
                actionMode.finish();
                actionMode = null;
            }
        });
        recyclerView.setAdapter(adapter);

        // initialize views
        multiselectContainer = view.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_actions_container);
        selectionCounter = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_counter);
        View selectAllButton = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_select_all_button);
        View closeButton = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_close_button);
        View autotagButton = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_autotag_button);
        View editButton = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_edit_button);
        View renameButton = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_rename_button);
        View deleteButton = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.multiselect_delete_button);
        lockIndicator = multiselectContainer.findViewById(com.cyraren.tagger.music.tag.editor.R.id.lock_indicator);

        selectAllButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        autotagButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Undoes the push made when this folder was opened: it removes currentFolder from the
        // parent's folders list, refreshes the parent's adapter and slides the bottom navigation
        // back up.
        FoldersTabFragment parent = (FoldersTabFragment) getParentFragment();
        // Skips the parent's list and adapter once the parent's own lifecycle has reached
        // DESTROYED.
        if (parent != null && parent.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            FolderItem folder = currentFolder;
            ArrayList<FolderItem> parentList = parent.folders;
            if (parentList != null) {
                // Removes the first entry equal to this folder, matching the add made in
                // FolderViewHolder.onClick.
                parentList.remove(folder);
                RecyclerView.Adapter adapter = parent.folderAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                    // reset the bottom navigation through its scroll behavior
                    Fragment libraryFragment = parent.getParentFragment();
                    if (libraryFragment != null) {
                        View libraryView = libraryFragment.getView();
                        if (libraryView != null) {
                            BottomNavigationView bottomNavigationView = libraryView.findViewById(com.cyraren.tagger.music.tag.editor.R.id.bottom_navigation);
                            // Uses the same slideUp step that FolderViewHolder.onClick takes when
                            // a folder is opened.
                            HideBottomViewOnScrollBehavior<BottomNavigationView> behavior = (HideBottomViewOnScrollBehavior<BottomNavigationView>)
                                    ((CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams()).getBehavior();
                            behavior.slideUp(bottomNavigationView);
                        }
                    }
                }
            }
        }
        // Ends any open selection so its callback restores the bar, padding and bottom navigation
        // before the fragment goes.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        super.onDestroy();
    }

    /**
     * Adds nothing to outState; the folder is restored from the arguments in onCreate instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Dispatches the multiselect bar buttons. Autotag, delete, edit and rename share one gate:
     * they run when MainActivity's premium flag is true or at most five tracks are selected, and
     * otherwise show an upgrade dialog whose positive button calls launchPremiumPurchase. For
     * example, six selected tracks without premium get the dialog, while five proceed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.cyraren.tagger.music.tag.editor.R.id.multiselect_autotag_button:
                if (((MainActivity) getActivity()).premium || adapter.getSelectedCount() <= 5) {
                    boolean needsPermission = false;
                    // check over the files, if they are needing permission
                    List<FileItem> tracks = adapter.getSelectedTracks();
                    for (FileItem track: tracks) {
                        // see if we have access
                        if (MediaUtils.isExternalStorage(track.file.getPath())
                                && MediaUtils.getDocumentFile(track.file) == null) {
                            needsPermission = true;
                            break;
                        }
                    }
                    if (needsPermission) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(com.cyraren.tagger.music.tag.editor.R.string.saf_permission_title);
                        builder.setMessage(com.cyraren.tagger.music.tag.editor.R.string.saf_permission_message_v2);
                        builder.setPositiveButton(com.cyraren.tagger.music.tag.editor.R.string.grant, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system folder picker; its result arrives in
                                // onActivityResult under the same request code 42, which then
                                // starts tagging.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                FolderFragment.this.startActivityForResult(intent, 42);
                            }
                        });
                        builder.setNegativeButton(com.cyraren.tagger.music.tag.editor.R.string.cancel, null);
                        builder.show();
                    } else {
                        // Every file passed the check, so tagging starts at once with the current
                        // selection.
                        startTagging(adapter.getSelectedTracks());
                    }
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_title);
                    builder.setMessage(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_message);
                    builder.setIcon(com.cyraren.tagger.music.tag.editor.R.drawable.ic_diamond_white_24dp);
                    builder.setNegativeButton(com.cyraren.tagger.music.tag.editor.R.string.cancel, null);
                    builder.setPositiveButton(com.cyraren.tagger.music.tag.editor.R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).launchPremiumPurchase();
                        }
                    });
                    builder.show();
                }
                break;
            case com.cyraren.tagger.music.tag.editor.R.id.multiselect_close_button:
                // onDestroyActionMode then clears every selection and restores the views.
                actionMode.finish();
                actionMode = null;
                break;
            case com.cyraren.tagger.music.tag.editor.R.id.multiselect_delete_button:
                if (((MainActivity) getActivity()).premium || adapter.getSelectedCount() <= 5) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(com.cyraren.tagger.music.tag.editor.R.string.delete_files_alert_title);
                    builder.setMessage(com.cyraren.tagger.music.tag.editor.R.string.delete_files_alert_message);
                    builder.setIcon(com.cyraren.tagger.music.tag.editor.R.drawable.ic_delete_forever_white_24dp);
                    builder.setPositiveButton(com.cyraren.tagger.music.tag.editor.R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // show the deleting progress dialog
                            DeleteProgressSheet deleteProgressSheet = DeleteProgressSheet.newInstance(adapter.getSelectedCount());
                            deleteProgressSheet.show(getChildFragmentManager(), "DELETING_DIALOG");

                            // initialize the tagTask
                            tagTask = new MultiTagger(getSelectedFilePaths());
                            MultiTagger.MultiTaggerListener listener = new MultiTagger.MultiTaggerListener() {

                                @Override
                                public void onComplete() {
                                    // The callback ends selection mode; a cancelled batch calls
                                    // back once more, after the action mode has closed.
                                    deleteProgressSheet.dismiss();
                                    if (actionMode != null) actionMode.finish();
                                    actionMode = null;
                                    // At the root the storage list is reloaded and tracks stay
                                    // empty; otherwise both lists are reloaded and sorted so
                                    // position math in the view holders stays valid.
                                    FolderItem folder = currentFolder;
                                    if (folder == null) {
                                        folders = MediaUtils.getExternalStorages(getContext());
                                        tracks = new ArrayList<>();
                                    } else {
                                        folders = folder.listSubFolders();
                                        Collections.sort(folders, new Comparator<FolderItem>() {
                                            @Override
                                            public int compare(FolderItem item1, FolderItem item2) {
                                                return item1.getName().compareToIgnoreCase(item2.getName());
                                            }
                                        });
                                        tracks = currentFolder.listMediaFiles();
                                        Collections.sort(tracks, new Comparator<FileItem>() {
                                            @Override
                                            public int compare(FileItem item1, FileItem item2) {
                                                return item1.getName().compareToIgnoreCase(item2.getName());
                                            }
                                        });
                                    }
                                    adapter.refreshItems();
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onProgress(int current, int total) {
                                    // Passes the processed index to the sheet; total is ignored
                                    // here.
                                    deleteProgressSheet.updateProgress(current);
                                }

                                @Override
                                public void onCanceled() {
                                    // Same refresh as onComplete, so the list matches what remains
                                    // on disk after a cancel.
                                    deleteProgressSheet.dismiss();
                                    if (actionMode != null) actionMode.finish();
                                    actionMode = null;
                                    FolderItem folder = currentFolder;
                                    if (folder == null) {
                                        folders = MediaUtils.getExternalStorages(getContext());
                                        tracks = new ArrayList<>();
                                    } else {
                                        folders = folder.listSubFolders();
                                        Collections.sort(folders, new Comparator<FolderItem>() {
                                            @Override
                                            public int compare(FolderItem item1, FolderItem item2) {
                                                return item1.getName().compareToIgnoreCase(item2.getName());
                                            }
                                        });
                                        tracks = currentFolder.listMediaFiles();
                                        Collections.sort(tracks, new Comparator<FileItem>() {
                                            @Override
                                            public int compare(FileItem item1, FileItem item2) {
                                                return item1.getName().compareToIgnoreCase(item2.getName());
                                            }
                                        });
                                    }
                                    adapter.refreshItems();
                                    adapter.notifyDataSetChanged();
                                }



                            };
                            // Starts deleting from the first path once the listener is in place.
                            tagTask.cancelled = false;
                            tagTask.listener = listener;
                            tagTask.deleteFileAt(0);
                        }
                    });
                    builder.setNegativeButton(com.cyraren.tagger.music.tag.editor.R.string.cancel, null);
                    builder.show();
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_title);
                    builder.setMessage(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_message);
                    builder.setIcon(com.cyraren.tagger.music.tag.editor.R.drawable.ic_diamond_white_24dp);
                    builder.setNegativeButton(com.cyraren.tagger.music.tag.editor.R.string.cancel, null);
                    builder.setPositiveButton(com.cyraren.tagger.music.tag.editor.R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).launchPremiumPurchase();
                        }
                    });
                    builder.show();
                }
                break;
            case com.cyraren.tagger.music.tag.editor.R.id.multiselect_edit_button:
                if (((MainActivity) getActivity()).premium || adapter.getSelectedCount() <= 5) {
                    // Copies each selected track's path for the multi-track editor.
                    List<FileItem> selectedTracks = adapter.getSelectedTracks();
                    ArrayList<String> filePaths = new ArrayList<>();
                    for (FileItem track : selectedTracks) {
                        filePaths.add(track.file.getPath());
                    }
                    Fragment frag = EditTrackFragment.newInstance(filePaths);
                    FragmentHost containerActivity = (FragmentHost) getActivity();
                    // The selection is finished after navigating; the paths were already copied,
                    // so clearing it does not affect the editor.
                    containerActivity.navigateTo(frag, true);
                    actionMode.finish();
                    actionMode = null;
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_title);
                    builder.setMessage(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_message);
                    builder.setIcon(com.cyraren.tagger.music.tag.editor.R.drawable.ic_diamond_white_24dp);
                    builder.setNegativeButton(com.cyraren.tagger.music.tag.editor.R.string.cancel, null);
                    builder.setPositiveButton(com.cyraren.tagger.music.tag.editor.R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).launchPremiumPurchase();
                        }
                    });
                    builder.show();
                }
                break;
            case com.cyraren.tagger.music.tag.editor.R.id.multiselect_rename_button:
                if (((MainActivity) getActivity()).premium || adapter.getSelectedCount() <= 5) {
                    // getSelectedFilePaths needs selection mode on, so it runs before the action
                    // mode finishes.
                    Fragment frag = RenameTracksFragment.newInstance(getSelectedFilePaths());
                    FragmentHost containerActivity = (FragmentHost) getActivity();
                    containerActivity.navigateTo(frag, true);
                    actionMode.finish();
                    actionMode = null;
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_title);
                    builder.setMessage(com.cyraren.tagger.music.tag.editor.R.string.premium_feature_alert_message);
                    builder.setIcon(com.cyraren.tagger.music.tag.editor.R.drawable.ic_diamond_white_24dp);
                    builder.setNegativeButton(com.cyraren.tagger.music.tag.editor.R.string.cancel, null);
                    builder.setPositiveButton(com.cyraren.tagger.music.tag.editor.R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).launchPremiumPurchase();
                        }
                    });
                    builder.show();
                }
                break;
            case com.cyraren.tagger.music.tag.editor.R.id.multiselect_select_all_button:
                // Marks every track, skipping folders, and reports the number of tracks: for
                // example, 3 folders and 7 tracks give a count of 7. selectionMode is not changed
                // here.
                int count = 0;
                for (int i = 0; i < adapter.items.size(); i++) {
                    if (adapter.items.get(i) instanceof FileItem) {
                        FileItem track = (FileItem) adapter.items.get(i);
                        track.selected = true;
                        count++;
                    }
                }
                adapter.notifyDataSetChanged();
                // Calling the listener directly updates the counter and the lock indicator, which
                // shows if the count exceeds five without premium.
                adapter.selectionListener.onSelectionChanged(count);
                break;
        }
    }

    /**
     * Paths of the selected tracks in list order. Must be called while the adapter's selectionMode
     * is true, since getSelectedTracks returns null otherwise.
     */
    public final ArrayList<String> getSelectedFilePaths() {
        List<FileItem> selectedFiles = adapter.getSelectedTracks();
        ArrayList<String> filesPaths = new ArrayList<>();
        for (FileItem fileItem : selectedFiles) {
            filesPaths.add(fileItem.file.getPath());
        }
        return filesPaths;
    }

    /**
     * Drives the multiselect UI for the support action mode; it adds no menu items and handles
     * none, so its work is showing and hiding views.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Slides the bar in from the bottom before its height is read below.
            FolderFragment.setMultiselectBarVisible(FolderFragment.this, true);
            // pad the list so its last items stay above the multiselect bar
            multiselectContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Posting lets the bar be measured first; padding is its height plus top and
                    // bottom margins, e.g. 56 + 8 + 8 = 72 px.
                    FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) multiselectContainer.getLayoutParams();
                    int paddingBottom = multiselectContainer.getMeasuredHeight() + containerParams.bottomMargin + containerParams.topMargin;
                    recyclerView.setPadding(0, 0, 0, paddingBottom);
                }
            });
            // The library fragment is two levels up: this fragment's parent is FoldersTabFragment,
            // whose parent is MusicLibraryFragment.
            MusicLibraryFragment musicLibraryFragment = (MusicLibraryFragment) getParentFragment().getParentFragment();
            musicLibraryFragment.bottomNavigation.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs when the mode ends, including after each finish() call in this class.
            FolderFragment.setMultiselectBarVisible(FolderFragment.this, false);
            // traverse through tracks and set them back to unselected
            for (int i = 0; i < adapter.items.size(); i++) {
                if (adapter.items.get(i) instanceof FileItem) {
                    FileItem track = (FileItem) adapter.items.get(i);
                    if (track.selected) {
                        track.selected = false;
                        // Only rows whose flag changed are rebound.
                        adapter.notifyItemChanged(i);
                    }
                }
            }
            // Resetting here makes getSelectedTracks return null after the mode ends, which
            // onActivityResult relies on.
            adapter.selectionMode = false;
            recyclerView.setPadding(0, 0, 0, 0);
            MusicLibraryFragment musicLibraryFragment = (MusicLibraryFragment) getParentFragment().getParentFragment();
            musicLibraryFragment.bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates the bar with a 600 ms slide from the bottom. The delayed transition is begun on the
     * root view, targets only the bar and takes effect with the visibility change that follows.
     */
    public static void setMultiselectBarVisible(FolderFragment frag, boolean visible) {
        View bar = frag.multiselectContainer;
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(600L);
        transition.addTarget(bar);
        TransitionManager.beginDelayedTransition((ViewGroup) bar.getRootView(), transition);
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds folders then tracks in one list and binds them as two view types, 0 for FolderItem and
     * 1 for FileItem. Track selection lives in each FileItem's selected flag, and selectionMode
     * decides whether a click opens an item or toggles it.
     */
    public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<Object> items;
        /**
         * Artwork loads keyed by adapter position; binding a position again overwrites its entry,
         * and recycling or a finished load removes it.
         */
        public HashMap<Integer, ThumbnailTask> thumbnailTasks = new HashMap<>();
        public SelectionListener selectionListener;
        public boolean selectionMode =  false;

        /**
         * Must be built after folders and tracks are assigned, since both are copied into items
         * here.
         */
        public FolderAdapter(SelectionListener selectionListener) {
            this.selectionListener = selectionListener;
            items = new ArrayList<>();
            items.addAll(folders);
            items.addAll(tracks);
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof FolderItem) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 0) {
                FolderItem folderItem = (FolderItem) items.get(position);
                FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
                folderViewHolder.nameView.setText(folderItem.getName());
                folderViewHolder.iconView.setImageResource(folderItem.getIconResource());
            } else {
                FileItem trackItem = (FileItem) items.get(position);
                TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
                trackViewHolder.nameView.setText(trackItem.getName());
                // format the file size as Kb, Mb or Gb
                long lengthBytes = trackItem.file.length();
                float length = lengthBytes;
                String lengthFormatted;
                DecimalFormat format = new DecimalFormat("0.00");
                if (length < 1024 * 1024) {
                    lengthFormatted = format.format(length / 1024) + " Kb";
                } else if (length < 1024 * 1024 * 1024) {
                    lengthFormatted = format.format(length / (1024 * 1024)) + " Mb";
                } else {
                    lengthFormatted = format.format(length / (1024 * 1024 * 1024)) + " Gb";
                }
                trackViewHolder.sizeView.setText(lengthFormatted);
                // set default thumb
                trackViewHolder.thumb.setImageResource(com.cyraren.tagger.music.tag.editor.R.drawable.no_album);
                // start the thumbnailTasks
                ThumbnailTask task = new ThumbnailTask(trackViewHolder.thumb, position);
                thumbnailTasks.put(position, task);
                task.execute(trackItem);
                // style mark selected items
                if (trackItem.selected) {
                    trackViewHolder.itemView.setSelected(true);
                    trackViewHolder.selectorIndicator.setVisibility(View.VISIBLE);
                } else {
                    trackViewHolder.itemView.setSelected(false);
                    trackViewHolder.selectorIndicator.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(com.cyraren.tagger.music.tag.editor.R.layout.folder_list_item,
                        parent, false);
                return new FolderViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(com.cyraren.tagger.music.tag.editor.R.layout.track_file_list_item,
                        parent, false);
                return new TrackViewHolder(itemView);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Only track rows have artwork loads to stop.
            if (holder.getItemViewType() == 1) {
                // Looks up the task by layout position, the key used in onBindViewHolder.
                int position = holder.getLayoutPosition();
                // cancel pending currentThumbnailTask
                ThumbnailTask task = thumbnailTasks.get(position);
                if (task != null) {
                    // The flag makes onPostExecute skip loading the image into a row that now
                    // shows another item; the background read itself still runs.
                    task.canceled = true;
                }
                thumbnailTasks.remove(position);
            }
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView iconView;
            public TextView nameView;
            public FolderViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(com.cyraren.tagger.music.tag.editor.R.id.folder_icon);
                nameView = itemView.findViewById(com.cyraren.tagger.music.tag.editor.R.id.folder_name);
                itemView.setOnClickListener(this);
            }



            @Override
            public void onClick(View v) {
                // Clicks on folders are ignored while tracks are being selected.
                if (!selectionMode) {
                    // create new instance of fragment with the subfolder
                    Fragment fragment;
                    // add the folder to the current folders and notify changes
                    FoldersTabFragment parent = (FoldersTabFragment) getParentFragment();
                    // Folders come first in items, so the adapter position indexes folders
                    // directly.
                    FolderItem newFolder = folders.get(getAdapterPosition());
                    // Pushes the folder onto the parent's list; the new fragment's onDestroy
                    // removes it again when it is popped.
                    parent.folders.add(newFolder);
                    parent.folderAdapter.notifyItemInserted(parent.folders.size() - 1);
                    FragmentManager fm = parent.getChildFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    fragment = new FolderFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("folder", newFolder);
                    fragment.setArguments(args);
                    // Replace with addToBackStack keeps this fragment on the back stack under the
                    // folder's path name, so Back returns here.
                    transaction.replace(com.cyraren.tagger.music.tag.editor.R.id.folder_fragment_container, fragment, null);
                    transaction.addToBackStack(newFolder.path);
                    // commit the transaction
                    transaction.commit();

                    // reset the bottom navigation through its scroll behavior
                    BottomNavigationView bottomNavigationView = parent.getParentFragment().getView().findViewById(com.cyraren.tagger.music.tag.editor.R.id.bottom_navigation);
                    HideBottomViewOnScrollBehavior<BottomNavigationView> behavior = (HideBottomViewOnScrollBehavior<BottomNavigationView>) ((CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams()).getBehavior();
                    behavior.slideUp(bottomNavigationView);
                }
            }
        }

        public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public ImageView thumb;
            public TextView nameView;
            public TextView sizeView;
            public ImageView selectorIndicator;

            public TrackViewHolder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(com.cyraren.tagger.music.tag.editor.R.id.track_file_thumb);
                nameView = itemView.findViewById(com.cyraren.tagger.music.tag.editor.R.id.track_file_name);
                sizeView = itemView.findViewById(com.cyraren.tagger.music.tag.editor.R.id.track_file_size);
                selectorIndicator = itemView.findViewById(com.cyraren.tagger.music.tag.editor.R.id.selector_indicator);

                itemView.setOnClickListener(this);
                // Without a listener, rows do not react to long presses, so selection cannot
                // start.
                if (selectionListener != null) {
                    itemView.setOnLongClickListener(this);
                }
            }



            @Override
            public boolean onLongClick(View v) {
                if (!selectionMode) {
                    selectionListener.onSelectionStarted();
                    selectionMode = true;
                }
                toggleSelection(FolderAdapter.this, getAdapterPosition());
                return true;
            }

            @Override
            public void onClick(View v) {
                if (!selectionMode) {
                    FragmentHost host = (FragmentHost) v.getContext();
                    // Subtracts folders.size() because tracks follow folders in items; e.g. with 4
                    // folders, position 6 is tracks.get(2).
                    String filePath = tracks.get(getAdapterPosition() - folders.size()).file.getPath();
                    Fragment trackFragment = new EditSingleTrackFragment();
                    Bundle args = new Bundle();
                    args.putString("file_path", filePath);
                    trackFragment.setArguments(args);
                    host.navigateTo(trackFragment, true);
                } else {
                    toggleSelection(FolderAdapter.this, getAdapterPosition());
                }
            }



        }

        /**
         * Reads embedded artwork off the main thread and hands the bytes to Glide; canceled is set
         * by onViewRecycled so a late result is not shown in a recycled view.
         */
        public class ThumbnailTask extends AsyncTask<FileItem, Void, byte[]> {
            public ImageView imageView;
            public int position;
            public boolean canceled = false;

            public ThumbnailTask(ImageView imageView, int position) {
                this.imageView = imageView;
                this.position = position;
            }

            @Override
            public void onPreExecute() {
                imageView.setImageResource(com.cyraren.tagger.music.tag.editor.R.drawable.no_album);
            }

            @Override
            public byte[] doInBackground(FileItem... tracks) {
                // Only the first argument is used.
                return MediaUtils.readArtwork(tracks[0].file);
            }

            @Override
            public void onPostExecute(byte[] artwork) {
                if (!canceled) {
                    Glide.with(imageView).load(artwork)
                            .placeholder(com.cyraren.tagger.music.tag.editor.R.drawable.no_album)
                            .error(com.cyraren.tagger.music.tag.editor.R.drawable.no_album).into(imageView);
                    // Two-argument remove drops the entry only if it still maps to this task, so a
                    // newer task bound to the same position is kept.
                    thumbnailTasks.remove(position, this);
                }
            }
        }

        /**
         * Flips one track and recounts the selected tracks across all items. A positive count goes
         * to onSelectionChanged; zero turns selectionMode off and calls onSelectionCleared, which
         * finishes the action mode. For example, with one track selected, tapping it again gives 0
         * and ends selection. The item at position must be a FileItem, which holds because only
         * track holders call this.
         */
        public static void toggleSelection(FolderAdapter adapter, int position) {
            FileItem track = (FileItem) adapter.items.get(position);
            track.selected = !track.selected;
            // A null payload requests a full rebind, which refreshes the selected styling.
            adapter.notifyItemChanged(position, null);
            // check if there are still selected item
            int selectedCount = 0;
            for (int i = 0; i < adapter.items.size(); i++) {
                if (!(adapter.items.get(i) instanceof FileItem))
                    continue;
                FileItem item = (FileItem) adapter.items.get(i);
                selectedCount = item.selected ? selectedCount + 1 : selectedCount;
            }
            if (selectedCount > 0) {
                adapter.selectionListener.onSelectionChanged(selectedCount);
            } else {
                adapter.selectionMode = false;
                adapter.selectionListener.onSelectionCleared();
            }
        }

        public List<FileItem> getSelectedTracks() {
            // Returns null outside selection mode rather than an empty list; onActivityResult uses
            // that to tell whether tagging can start.
            if (!selectionMode)
                return null;
            ArrayList<FileItem> selectedTracks = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof FileItem))
                    continue;
                FileItem track = (FileItem) items.get(i);
                if (track.selected) {
                    selectedTracks.add(track);
                }
            }
            return selectedTracks;
        }

        /**
         * Counts selected tracks whether or not selectionMode is on, so the premium checks work
         * without it.
         */
        public int getSelectedCount() {
            int count = 0;
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof FileItem))
                    continue;
                FileItem track = (FileItem) items.get(i);
                if (track.selected) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Rebuilds items from the current folders and tracks fields in that order; callers assign
         * those fields first and call notifyDataSetChanged afterwards. Running thumbnail tasks
         * keep their position keys.
         */
        public void refreshItems() {
            items = new ArrayList<>();
            items.addAll(folders);
            items.addAll(tracks);
        }
    }
}
