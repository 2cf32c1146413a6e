/*
 * Shows one album's cover, title, artist, track count, artist thumbnail and track list, and lets
 * the user select several tracks to auto-tag, edit, rename or delete them. The album arrives as a
 * serialized argument set by newInstance. onCreateView loads the album's songs into tracks, which
 * TrackAdapter, its view holders and the selection code all read, and whose flagged fields they
 * set in place. A long click starts selection mode through the SelectionListener, which opens an
 * ActionMode whose SelectionCallback slides in the actions container; clearing the last flag or
 * finishing the action mode reverses this. Auto-tag and delete run a MultiTagger stored in
 * backgroundTask, so the progress dialogs' cancel callbacks can reach it, and both reload tracks
 * when the run ends.
 */
package app.about;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.ui.widget.FragmentHost;
import app.ui.widget.adapter.SelectionListener;
import albumart.search.ArtistThumbCallback;
import albumart.search.ArtistThumbLoader;
import app.dialog.DeleteProgressSheet;
import app.dialog.SearchingTagsDialog;
import app.media.MediaUtils;
import music.library.model.Album;
import music.library.model.Artist;
import music.library.model.Song;
import music.tagging.MultiTagger;

import com.bumptech.glide.Glide;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Serves as click listener for the six action buttons and as cancel listener for both the
 * tag-search dialog and the delete progress sheet; both cancel paths go through the single
 * backgroundTask field.
 */
public class AlbumFragment extends Fragment
        implements View.OnClickListener, SearchingTagsDialog.SearchCancelListener,
        DeleteProgressSheet.CancelListener
{
    /**
     * Set from the "album" argument in onCreate. onCreateView reads it without a null check, so
     * the fragment must be created through newInstance or otherwise given that argument.
     */
    public Album album;
    /**
     * Shared list of the album's songs. Each Song's flagged field marks selection, and every
     * adapter position indexes straight into this list. It is replaced wholesale after a tagging
     * or delete run.
     */
    public List<Song> tracks;
    public RecyclerView recyclerView;
    public ImageView albumCover;
    public TrackAdapter trackAdapter;
    /**
     * Holds the tag-search or delete run started last; onCancel forwards to it.
     */
    public MultiTagger backgroundTask;
    /**
     * Non-null while selection mode is on; set in onSelectionStarted and set back to null at each
     * place that finishes it.
     */
    public ActionMode actionMode;

    public TextView selectedCounter;
    public View actionsContainer;
    /**
     * Made visible when a non-premium user has more than five tracks selected.
     */
    public View lockIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
        {
            // If the key is missing, album stays null.
            album = (Album) args.getSerializable("album");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.album_fragment, container, false);

        albumCover = view.findViewById(R.id.album_cover);
        // The no-album drawable is used both while the cover loads and when the load fails.
        Glide.with(this).load(album.albumArt)
                .placeholder(R.drawable.no_album)
                .error(R.drawable.no_album)
                .into(albumCover);

        // Loaded once per view creation; the adapter's item count reads this list directly.
        tracks = MediaUtils.getSongsByAlbum(album);

        NestedScrollView scrollView = view.findViewById(R.id.nested_scroll_view);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
        // Looks up the platform's status bar height dimension by name. A result of 0 means not
        // found, and then no offset is applied.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resourceId > 0 ?  getResources().getDimensionPixelSize(resourceId) : 0;
        // A negative top margin equal to the status bar height pulls the scroll view up beneath
        // the status bar; for example, a 72 px status bar gives a top margin of -72.
        params.setMargins(0, -statusBarHeight, 0, 0);

        view.findViewById(R.id.main_content_container)
                .setBackgroundResource(R.drawable.music_library_background_shape);

        ((TextView) view.findViewById(R.id.album_name)).setText(album.album);
        ((TextView) view.findViewById(R.id.artist_name)).setText(album.artist);
        ((TextView) view.findViewById(R.id.tracks_count)).setText(getResources()
                .getQuantityString(R.plurals.songs_count, album.songsCount, album.songsCount));
        final ImageView artistThumb = view.findViewById(R.id.artist_thumb);
        // Default artist image until the thumbnail callback delivers a URL.
        artistThumb.setImageResource(R.drawable.no_artists);
        ArtistThumbLoader artistThumbLoader = new ArtistThumbLoader(new ArtistThumbCallback() {

            @Override
            public void onThumbLoaded(int reqId, String thumbUrl)
            {
                // The result comes back through a callback after this method has returned, so the
                // image is only loaded while getActivity() is non-null.
                if (getActivity() != null)
                {
                    Glide.with(AlbumFragment.this).load(thumbUrl)
                            .placeholder(R.drawable.no_artists)
                            .error(R.drawable.no_artists)
                            .into(artistThumb);
                }
            }
        });
        // Caching stays on when the preference has never been set.
        artistThumbLoader.cacheEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("cache_artist_thumb", true);

        // Only the name is filled in; the loader gets a bare Artist built from the album's artist
        // string.
        Artist artist = new Artist();
        artist.name = album.artist;
        artistThumbLoader.loadThumb(artist);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // This listener connects adapter selection events to the counter text, the lock indicator
        // and the action mode.
        trackAdapter = new TrackAdapter(new SelectionListener()
        {

            @Override
            public void onSelectionChanged(int selectionCount)
            {
                // Called with the new count after each toggle and after select all. It is not
                // called when the count drops to zero; onSelectionCleared is called instead.
                selectedCounter.setText(getResources().getQuantityString(R.plurals.selected_tracks_count, selectionCount
                        , selectionCount));

                // Reads the premium flag from the host activity at each call, so the host must be
                // a MainActivity.
                boolean premium = ((MainActivity) getActivity()).premium;
                if(!premium)
                {
                    Context context = MusicTagEditorApplication.context;
                    // Example: six selected tracks show the lock and five hide it. For premium
                    // users the indicator is left as it is.
                    if(selectionCount > 5)
                    {
                        lockIndicator.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        lockIndicator.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSelectionStarted()
            {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // Starting the action mode calls SelectionCallback.onCreateActionMode, which
                // slides in the actions container and pads the list.
                actionMode = activity.getDelegate().startSupportActionMode(new SelectionCallback());
                actionMode.setTitle(R.string.selection_mode);
            }

            @Override
            public void onSelectionCleared()
            {
                // Finishing runs onDestroyActionMode, which unflags any remaining tracks and turns
                // selection mode off.
                actionMode.finish();
                actionMode = null;
            }
        });
        recyclerView.setAdapter(trackAdapter);

        // The counter, lock indicator and all action buttons are looked up inside this container,
        // which the action mode slides in and out.
        actionsContainer = view.findViewById(R.id.multiselect_actions_container);
        selectedCounter = actionsContainer.findViewById(R.id.multiselect_counter);
        View selectAllButton = actionsContainer.findViewById(R.id.multiselect_select_all_button);
        View closeButton = actionsContainer.findViewById(R.id.multiselect_close_button);

        View autotagButton = actionsContainer.findViewById(R.id.multiselect_autotag_button);
        View editButton = actionsContainer.findViewById(R.id.multiselect_edit_button);
        View renameButton = actionsContainer.findViewById(R.id.multiselect_rename_button);
        View deleteButton = actionsContainer.findViewById(R.id.multiselect_delete_button);

        lockIndicator = actionsContainer.findViewById(R.id.lock_indicator);

        // All six buttons share this fragment's onClick, which switches on the view id.
        selectAllButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        autotagButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCancel()
    {
        // Stops the run last stored in backgroundTask, whether it was started by searchTags or by
        // the delete confirmation.
        backgroundTask.cancel();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.multiselect_select_all_button:
            {
                // Flags every track and reports the full count. It does not start selection mode
                // itself; it is reached only from the actions container that the action mode
                // shows.
                int selectionCount = 0;
                for (int i = 0; i < tracks.size(); i++)
                {
                    if (tracks.get(i) instanceof Song)
                    {
                        tracks.get(i).flagged = true;
                        selectionCount++;
                    }
                }
                // A full rebind is used because every row's selected state may change.
                trackAdapter.notifyDataSetChanged();
                trackAdapter.selectionListener.onSelectionChanged(selectionCount);
            }
            break;

            // Ending the action mode also clears the flags through onDestroyActionMode.
            case R.id.multiselect_close_button:
                actionMode.finish();
                // Finishing calls onDestroyActionMode, which clears the flags and the padding.
                this.actionMode = null;
                break;

            case R.id.multiselect_autotag_button:
                // Non-premium users are limited to five selected tracks for this action. With six
                // or more, an upgrade dialog is shown and the click ends there.
                boolean premium = ((MainActivity) this.getActivity()).premium;
                if(!premium)
                {
                    int selectionCount = trackAdapter.countSelectedTracks();
                    Context context = MusicTagEditorApplication.context;
                    if(selectionCount > 5)
                    {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        // Upgrade hands off to the host activity's purchase flow.
                                        activity.launchPremiumPurchase();
                                    }
                                });
                        builder.show();
                        return;
                    }
                }

                // Looks for any selected track on external storage for which no DocumentFile can
                // be obtained. One such track is enough to stop and ask for folder access first.
                boolean safNotGranted = false;
                for(Song track : trackAdapter.getSelectedTracks())
                {
                    if(MediaUtils.isExternalStorage(track.path) && MediaUtils.getDocumentFile(new File(track.path)) == null)
                    {
                        safNotGranted = true;
                        break;
                    }
                }

                if(safNotGranted)
                {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(R.string.saf_permission_title);
                    builder.setMessage(R.string.saf_permission_message_v2);
                    builder.setPositiveButton(R.string.grant,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    // The result returns to onActivityResult with this request
                                    // code, which stores the grant and resumes the search.
                                    startActivityForResult(intent, SAF_PERMISSION_RQ_CODE);
                                }
                            });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                    return;
                }

                // Reached only when every selected track is writable or on internal storage.
                List<Song> selectedTracks = trackAdapter.getSelectedTracks();
                searchTags(selectedTracks);
                break;

            // Same five-track limit as auto-tag, then opens the multi-track editor with the
            // selected paths and leaves selection mode.
            case R.id.multiselect_edit_button:
                premium = ((MainActivity) this.getActivity()).premium;
                if(!premium)
                {
                    int selectionCount = trackAdapter.countSelectedTracks();
                    Context context = MusicTagEditorApplication.context;
                    if(selectionCount > 5)
                    {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.launchPremiumPurchase();
                                    }
                                });
                        builder.show();
                        return;
                    }
                }

                ((FragmentHost) getActivity())
                        .navigateTo(EditTrackFragment.newInstance(getTrackPaths()), true);
                // Finished only after getTrackPaths has read the flags, because
                // onDestroyActionMode clears them.
                actionMode.finish();
                actionMode = null;
                break;

            // Same limit and order as edit, opening the rename screen instead.
            case R.id.multiselect_rename_button:
                premium = ((MainActivity) this.getActivity()).premium;
                if(!premium)
                {
                    int selectionCount = trackAdapter.countSelectedTracks();
                    Context context = MusicTagEditorApplication.context;
                    if(selectionCount > 5)
                    {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.launchPremiumPurchase();
                                    }
                                });
                        builder.show();
                        return;
                    }
                }

                ((FragmentHost) getActivity())
                        .navigateTo(RenameTracksFragment.newInstance(getTrackPaths()), true);
                actionMode.finish();
                actionMode = null;
                break;

            // Same five-track limit, then a confirmation dialog; the files are deleted only when
            // the user confirms.
            case R.id.multiselect_delete_button:
                premium = ((MainActivity) this.getActivity()).premium;
                if(!premium)
                {
                    int selectionCount = trackAdapter.countSelectedTracks();
                    Context context = MusicTagEditorApplication.context;
                    if(selectionCount > 5)
                    {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_feature_alert_title);
                        builder.setMessage(R.string.premium_feature_alert_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.launchPremiumPurchase();
                                    }
                                });
                        builder.show();
                        return;
                    }
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setTitle(R.string.delete_files_alert_title);
                builder.setMessage(R.string.delete_files_alert_message);
                builder.setIcon(R.drawable.ic_delete_forever_white_24dp);
                builder.setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The selection is read when the user confirms, not when the
                                // button was clicked.
                                List<Song> selectedTracks = trackAdapter.getSelectedTracks();
                                // The progress sheet is told the total up front, so the run's
                                // callbacks pass on only the running count.
                                final DeleteProgressSheet progress = DeleteProgressSheet.newInstance(selectedTracks.size());
                                progress.show(getChildFragmentManager(), "DELETING_DIALOG");

                                ArrayList<String> songPaths = new ArrayList<>();
                                for (Song track : selectedTracks)
                                {
                                    songPaths.add(track.path);
                                }
                                // Stored in backgroundTask so that the sheet's cancel reaches it
                                // through onCancel.
                                backgroundTask = new MultiTagger(songPaths);
                                backgroundTask.cancelled = false;
                                backgroundTask.listener = new MultiTagger.MultiTaggerListener() {

                                    @Override
                                    public void onProgress(int progressCount, int total)
                                    {
                                        progress.updateProgress(progressCount);
                                    }

                                    @Override
                                    public void onComplete()
                                    {
                                        // Dismissed as on cancel. After a cancel the run may still
                                        // end here, with actionMode already null.
                                        progress.dismissAllowingStateLoss();
                                        if (actionMode != null) actionMode.finish();
                                        actionMode = null;

                                        // Reloading from the media store drops deleted songs from
                                        // the list; notifyDataSetChanged then rebinds every row
                                        // against the new list.
                                        tracks = MediaUtils.getSongsByAlbum(album);
                                        trackAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onCanceled()
                                    {
                                        // Cleanup matches onComplete, so the list reflects
                                        // whichever files were already deleted before the cancel.
                                        progress.dismissAllowingStateLoss();
                                        if (actionMode != null) actionMode.finish();
                                        actionMode = null;

                                        tracks = MediaUtils.getSongsByAlbum(album);
                                        trackAdapter.notifyDataSetChanged();
                                    }
                                };
                                // Starts the run at index 0 of songPaths.
                                backgroundTask.deleteFileAt(0);
                            }
                        });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;
        }
    }

    /**
     * Returns the paths of flagged tracks in list order. getSelectedTracks returns null outside
     * selection mode, so this must be called while selection mode is on.
     */
    public final ArrayList<String> getTrackPaths()
    {
        List<Song> selectedTracks = trackAdapter.getSelectedTracks();
        ArrayList<String> songPaths = new ArrayList<>();
        for(Song track : selectedTracks)
        {
            songPaths.add(track.path);
        }
        return songPaths;
    }

    /**
     * Links the folder picker launched from the auto-tag action to its result in onActivityResult.
     */
    private static final int SAF_PERMISSION_RQ_CODE = 42;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Other request codes and cancelled pickers are ignored.
        if (requestCode == SAF_PERMISSION_RQ_CODE && resultCode == Activity.RESULT_OK)
        {
            Log.d("EditTrack", "Storing permission");
            // Keeps only the read and write grant bits of the returned flags, as
            // takePersistableUriPermission accepts only those.
            int takeFlags = resultData.getFlags();
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ContentResolver contentResolver = getContext().getContentResolver();
            // Persisting the grant keeps access to the picked folder tree after the app restarts.
            contentResolver.takePersistableUriPermission(resultData.getData(),
                    takeFlags);

            // If selection mode is still on, the search that was waiting for the grant is resumed;
            // otherwise a toast confirms the grant.
            if(trackAdapter.getSelectedTracks() != null)
            {
                searchTags(trackAdapter.getSelectedTracks());
            }
            else
            {
                Toast.makeText(getContext(), R.string.saf_permission_granted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the searching dialog sized to the selection, starts a MultiTagger metadata search from
     * index 0 and ends selection mode at once. The track list is reloaded when the run completes
     * or is canceled.
     */
    public void searchTags(List<Song> selectedTracks)
    {
        final SearchingTagsDialog dialog = SearchingTagsDialog
                .newInstance(2, selectedTracks.size());
        dialog.show(getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");

        ArrayList<String> songPaths = new ArrayList<>();
        for(Song track : selectedTracks)
        {
            songPaths.add(track.path);
        }
        // Stored in backgroundTask so that onCancel can cancel the running search.
        MultiTagger tagTask = new MultiTagger(songPaths);
        backgroundTask = tagTask;

        tagTask.cancelled = false;
        tagTask.listener = new MultiTagger.MultiTaggerListener()
        {
            @Override
            public void onProgress(int progressCount, int total)
            {
                // Passes on only the running count; the total was given to newInstance.
                dialog.updateProgress(progressCount);
            }

            @Override
            public void onComplete()
            {
                dialog.dismiss();

                // Reloads from the media store so the rows show the tags the run wrote.
                tracks = MediaUtils.getSongsByAlbum(album);
                trackAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCanceled()
            {
                dialog.dismiss();

                tracks = MediaUtils.getSongsByAlbum(album);
                trackAdapter.notifyDataSetChanged();
            }
        };

        tagTask.searchMetadata(0);
        // Finished after the task has received its paths, because the action mode's destroy
        // callback unflags every track.
        actionMode.finish();
        actionMode = null;
    }

    /**
     * Stores the album under the key that onCreate reads.
     */
    public static Fragment newInstance(Album album)
    {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putSerializable("album", album);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Slides the actions container in from the bottom, or out to it, over 600 ms. The transition
     * begins on the root view before the visibility change, so that change is the one animated.
     */
    public static void animateActionsContainer(final AlbumFragment fragment, boolean show)
    {
        // A null fragment throws here, before any view is touched.
        Objects.requireNonNull(fragment);
        Transition slide = new Slide(Gravity.BOTTOM);
        slide.setDuration(600L);
        slide.addTarget(fragment.actionsContainer);

        ViewGroup viewGroup = (ViewGroup) fragment.actionsContainer.getRootView();
        TransitionManager.beginDelayedTransition(viewGroup, slide);
        fragment.actionsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Drives selection mode: creating the action mode reveals the action buttons and pads the
     * list; destroying it undoes both and clears the selection.
     */
    public class SelectionCallback implements ActionMode.Callback
    {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            animateActionsContainer(AlbumFragment.this, true);
            // Posted so the height is measured after the container has been made visible and laid
            // out; before layout it can report 0.
            actionsContainer.post(new Runnable() {
                @Override
                public void run()
                {
                    CoordinatorLayout.LayoutParams layoutParams
                            = (CoordinatorLayout.LayoutParams) actionsContainer.getLayoutParams();

                    // Example: a 56 px container with 8 px top and bottom margins gives 72 px of
                    // bottom padding, so the last rows can scroll clear of it.
                    int actionsHeight = actionsContainer.getMeasuredHeight()
                            + layoutParams.bottomMargin + layoutParams.topMargin;
                    Log.d("TracksTabFragment", "height - " + actionsHeight);
                    recyclerView.setPadding(0, 0, 0, actionsHeight);
                }
            });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // No menu items are used; returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            // Not handled; the actions live in actionsContainer rather than in the action mode
            // menu.
            return false;
        }

        /**
         * Reverses onCreateActionMode: hides the container, unflags every selected track while
         * notifying its row, leaves selection mode and removes the padding.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            animateActionsContainer(AlbumFragment.this, false);

            for(int i = 0; i < tracks.size(); i++)
            {
                if(tracks.get(i) instanceof Song)
                {
                    Song track = tracks.get(i);
                    if (track.flagged)
                    {
                        track.flagged = false;
                        // Only rows whose flag actually changed are rebound.
                        trackAdapter.notifyItemChanged(i);
                    }
                }
            }
            // Reset here as well as in toggleSelection, so finishing from a button also turns
            // selection off.
            trackAdapter.selectionMode = false;

            recyclerView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Binds rows from the fragment's tracks and owns the selection-mode flag; the selection itself
     * lives in each Song's flagged field.
     */
    public class TrackAdapter extends RecyclerView.Adapter
    {
        /**
         * While true, a tap toggles a row instead of opening the single-track editor.
         */
        public boolean selectionMode = false;
        public SelectionListener selectionListener;

        public TrackAdapter(SelectionListener selectionListener)
        {
            this.selectionListener = selectionListener;
        }

        public class TrackViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnLongClickListener
        {
            public TextView trackNumber;
            public TextView trackTitle;
            public TextView trackDuration;

            public TrackViewHolder(View itemView)
            {
                super(itemView);

                this.trackNumber = itemView.findViewById(R.id.track_number);
                this.trackTitle = itemView.findViewById(R.id.track_title);
                this.trackDuration = itemView.findViewById(R.id.track_duration);

                itemView.setOnClickListener(this);
                // Long clicks are registered only when a listener exists, since onLongClick calls
                // it without a null check.
                if(selectionListener != null)
                {
                    itemView.setOnLongClickListener(this);
                }
            }

            @Override
            public void onClick(View v)
            {
                if(selectionMode == false)
                {
                    // The row's context is cast to FragmentHost, so rows must be inflated with a
                    // context that implements it.
                    FragmentHost fragHost = (FragmentHost) v.getContext();

                    int selectedIndex = getAdapterPosition();
                    Fragment fragment = EditSingleTrackFragment.newInstance(tracks.get(selectedIndex));

                    fragHost.navigateTo(fragment, true);
                }
                else
                {
                    toggleSelection(getAdapterPosition());
                }
            }

            @Override
            public boolean onLongClick(View v)
            {
                if(selectionMode == false)
                {
                    // Opens the action mode before the first toggle, so actionMode exists before
                    // any count callback can reach it.
                    selectionListener.onSelectionStarted();
                    selectionMode = true;
                }

                // In selection mode, a long click toggles the row just as a tap does.
                toggleSelection(getAdapterPosition());

                return true;
            }
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View trackView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_track_list_item, parent, false);
            return new TrackViewHolder(trackView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            TrackViewHolder viewHolder = (TrackViewHolder) holder;
            Song track = tracks.get(position);

            viewHolder.trackDuration.setText(track.duration);
            viewHolder.trackTitle.setText(track.title);

            // Track numbers above 1000 show only their remainder after dividing by 1000: 2005
            // shows as 5 and 1012 as 12, while 1000 itself shows as 1000.
            if(track.trackNumber > 1000)
            {
                viewHolder.trackNumber.setText(String.valueOf(track.trackNumber % 1000));
            }
            else
            {
                viewHolder.trackNumber.setText(String.valueOf(track.trackNumber));
            }

            // The row's selected state mirrors flagged, so a flag change shows only after the row
            // is rebound.
            if(track.flagged == false)
            {
                viewHolder.itemView.setSelected(false);
            }
            else
            {
                viewHolder.itemView.setSelected(true);
            }
        }

        public void toggleSelection(int selectedIndex)
        {
            // XOR with true flips the flag.
            tracks.get(selectedIndex).flagged ^= true;
            // A null payload requests a full rebind of that row.
            notifyItemChanged(selectedIndex, null);

            // Counts again from the start after each toggle instead of keeping a running total.
            int selectionCount = 0;
            for(int i = 0; i < tracks.size(); i++)
            {
                if(tracks.get(i) instanceof Song && tracks.get(i).flagged)
                {
                    selectionCount++;
                }
            }

            // Zero flags end selection mode. For example, unflagging the only selected row sets
            // selectionMode to false and calls onSelectionCleared, which finishes the action mode.
            if(selectionCount > 0)
            {
                selectionListener.onSelectionChanged(selectionCount);
            }
            else
            {
                selectionMode = false;
                selectionListener.onSelectionCleared();
            }
        }

        public List<Song> getSelectedTracks()
        {
            // Returns null, not an empty list, outside selection mode; onActivityResult uses that
            // null to tell whether a selection is still pending.
            if(!selectionMode)
            {
                return null;
            }

            List<Song> selectedTracks = new ArrayList<>();
            for(int i = 0; i < tracks.size(); i++)
            {
                if(tracks.get(i) instanceof Song && tracks.get(i).flagged)
                {
                    selectedTracks.add(tracks.get(i));
                }
            }

            return selectedTracks;
        }

        /**
         * Counts flags whether or not selection mode is on, unlike getSelectedTracks.
         */
        public int countSelectedTracks()
        {
            int selectedCount = 0;
            for(int i = 0; i < tracks.size(); i++)
            {
                if(tracks.get(i) instanceof Song && tracks.get(i).flagged)
                {
                    selectedCount++;
                }
            }

            return selectedCount;
        }

        @Override
        public int getItemCount()
        {
            // Reads the fragment's current tracks, so replacing that list must be followed by
            // notifyDataSetChanged.
            return tracks.size();
        }
    }
}
