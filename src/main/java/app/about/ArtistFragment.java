/*
 * Builds the artist screen. onCreateView reads the artist's albums from a MediaStore query and its
 * tracks through MediaUtils, then wires a horizontal album list, a title-grouped track list and a
 * multiselect action bar. When the track adapter starts a selection, an ActionMode opens; its
 * callback shows the bar and pads the list, and ending the mode hides the bar again. The bar's
 * buttons lead to autotag, edit, rename and delete. Autotag and delete each run a MultiTagger
 * whose listener closes a progress dialog and reloads the tracks. The artist must come in as the
 * "artist" argument, read in onCreate before the view is built.
 */
package app.about;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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

import com.bumptech.glide.Glide;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.widget.FragmentHost;
import app.ui.widget.adapter.SelectionListener;
import app.ui.widget.adapter.TracksAdapter;
import albumart.search.ArtistThumbCallback;
import albumart.search.ArtistThumbLoader;
import app.dialog.DeleteProgressSheet;
import app.dialog.SearchingTagsDialog;
import app.media.MediaUtils;
import music.library.SortField;
import music.library.model.Album;
import music.library.model.Artist;
import music.library.model.Song;
import music.tagging.MultiTagger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Artist screen: a horizontal row of the artist's albums above the artist's tracks, with a
 * multiselect bar for autotag, edit, rename and delete. Without premium, these actions are limited
 * to 5 selected tracks.
 */
public class ArtistFragment extends Fragment implements View.OnClickListener, SearchingTagsDialog.SearchCancelListener,
        DeleteProgressSheet.CancelListener {

    /**
     * Set from the arguments in onCreate; the thumb lookup, the album query and every track reload
     * are keyed on it.
     */
    public Artist artist;

    /**
     * Filled once in onCreateView. AlbumsAdapter reads this list by position and is never told of
     * later changes.
     */
    public List<Album> albums;
    /**
     * Replaced with a fresh MediaUtils query after every tag or delete run, then handed to the
     * adapter through regroup.
     */
    public List<Song> tracks;

    /**
     * Holds the selection state; getSelectedTracks and getSelectedCount drive every action in
     * onClick.
     */
    public TracksAdapter tracksAdapter;

    public RecyclerView tracksRecycler;

    /**
     * The most recently started MultiTagger, from either autotag or delete. onCancel from both
     * progress dialogs acts on this one.
     */
    public MultiTagger tagWorker;

    public ImageView artistThumb;

    /**
     * The bar, its counter and its lock are looked up in onCreateView. Only users without premium
     * ever have the lock shown or hidden.
     */
    public View multiselectBar;
    public TextView selectedCounter;
    public View lockIndicator;

    /**
     * Kept so that the close button, the edit and rename actions, startTagging and the delete
     * listener can all end the current selection.
     */
    public ActionMode actionMode;

    /**
     * Keeps the multiselect bar's visibility and the track list's bottom padding in step with the
     * life of one ActionMode.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        /**
         * No menu items are ever added, so there is nothing to update and false is returned.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        /**
         * Undoes onCreateActionMode: hides the bar, leaves adapter selection mode and drops the bottom
         * padding again.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            setMultiselectVisible(ArtistFragment.this, false);
            tracksAdapter.setSelectionMode(false);
            tracksRecycler.setPadding(0, 0, 0, 0);
        }

        /**
         * With an empty menu no item clicks arrive; the bar's buttons go through the fragment's
         * onClick instead.
         */
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        /**
         * Shows the bar and pads the list by its full height once it is laid out. Returns true,
         * unlike the other callback methods.
         */
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            setMultiselectVisible(ArtistFragment.this, true);
            // The bar has only just been made visible, so its measured height is not ready yet.
            // Posting waits for layout before the padding is computed.
            multiselectBar.post(new Runnable() {
                @Override
                public void run() {
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) multiselectBar.getLayoutParams();

                    // The margins are added to the height. For example, a 56 px bar with 8 px top
                    // and 8 px bottom margins gives 72 px of bottom padding.
                    int height = multiselectBar.getMeasuredHeight() + params.bottomMargin + params.topMargin;

                    Log.d("TracksTabFragment", "height - " + height);

                    // Keep the last tracks visible above the multiselect bar
                    tracksRecycler.setPadding(0, 0, 0, height);
                }
            });
            return true;
        }
    }

    /**
     * Binds the albums list to small album cards. The item count and each bind read the fragment's
     * albums field directly, so that list must not change without a notify call.
     */
    public class AlbumsAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.album_list_item_small, viewGroup, false);
            return new AlbumViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;

            albumViewHolder.albumName.setText(albums.get(position).album);
            // songsCount both picks the plural form and is the number formatted into it.
            albumViewHolder.trackCount.setText(getResources().getQuantityString(R.plurals.songs_count, albums.get(position).songsCount, albums.get(position).songsCount));

            // Glide.with(view) ties the load to that view, and into() on a recycled view replaces
            // its earlier request, so a reused card never shows the previous album's cover.
            Glide.with(albumViewHolder.albumCover)
                    .load(albums.get(position).albumArt)
                    .into(albumViewHolder.albumCover);
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        /**
         * Holds the three views of one album card and opens that album's screen when the card is
         * tapped.
         */
        public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView albumCover;
            public TextView albumName;
            public TextView trackCount;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                albumCover = itemView.findViewById(R.id.album_cover);
                albumName = itemView.findViewById(R.id.album_name);
                trackCount = itemView.findViewById(R.id.album_tracks_count);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The row's context has to implement FragmentHost, or this cast throws.
                FragmentHost fragmentHost = (FragmentHost) view.getContext();

                // The clicked position indexes albums, so albums must still hold the list the
                // adapter was showing.
                fragmentHost.navigateTo(AlbumFragment.newInstance(albums.get(getAdapterPosition())), true);
            }
        }
    }

    /**
     * Builds the whole screen in one pass: artist thumb, status-bar offset, album query, track
     * list and the bar's listeners. The MediaStore query runs on the calling thread, and artist
     * must already be set by onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.artist_fragment, container, false);

        artistThumb = view.findViewById(R.id.artist_thumb);

        // A non-null thumbnailUrl is used directly as the image source. Otherwise the thumb is looked
        // up through ArtistThumbLoader, and the result arrives in the callback.
        if (artist.thumbnailUrl != null) {
            Glide
                    .with(this)
                    .load(artist.thumbnailUrl)
                    .placeholder(R.drawable.no_artists)
                    .error(R.drawable.no_artists)
                    .into(artistThumb);
        }
        else {

            ArtistThumbCallback callback = new ArtistThumbCallback() {
                @Override
                public void onThumbLoaded(int requestCode, String url) {
                    // The callback can come after the fragment has lost its context, so the image
                    // is loaded only while getContext() and the thumb view are both there.
                    if (getContext() != null && artistThumb != null) {

                        Glide
                                .with(getContext())
                                .load(url)
                                .placeholder(R.drawable.no_artists)
                                .error(R.drawable.no_artists)
                                .into(artistThumb);
                    }
                }
            };

            // The loader reports through the callback above, which ignores requestCode.
            ArtistThumbLoader thumbLoader = new ArtistThumbLoader(callback);
            // Caching is on unless the "cache_artist_thumb" preference is set to false.
            thumbLoader.cacheEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("cache_artist_thumb", true);
            thumbLoader.loadThumb(artist);
        }

        NestedScrollView nestedScrollView = view.findViewById(R.id.nested_scroll_view);

        // The cast requires the scroll view's parent to be a CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) nestedScrollView.getLayoutParams();

        // Pull the content up under the status bar
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the dimension is missing, and the margin then stays 0. A 72
        // px status bar gives a top margin of -72.
        int height = statusBarHeightId > 0 ? getResources().getDimensionPixelSize(statusBarHeightId) : 0;

        // setMargins replaces all four margins, so any left, right or bottom margin from the
        // layout file becomes 0.
        params.setMargins(0, height * -1, 0, 0);

        View mainContentContainer = view.findViewById(R.id.main_content_container);
        // The background shape goes on the content container, not on the scroll view whose margin
        // was just changed.
        mainContentContainer.setBackgroundResource(R.drawable.music_library_background_shape);

        // Albums of this artist, matched by artist id on Android 10 and above, by artist name below
        ContentResolver contentResolver = MusicTagEditorApplication.context.getContentResolver();
        ArrayList<Album> artistAlbums = new ArrayList<>();
        Uri albumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] selectionArgs;
        String selection;
        // From Android 10, albums are matched by artist id. On older versions they are matched by
        // artist name, so only albums whose artist text equals artist.name exactly are found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selectionArgs = new String[]{String.valueOf(artist.id)};
            selection = "artist_id=?";
        }
        else {
            selectionArgs = new String[]{artist.name};
            selection = "artist=?";
        }
        // upper(album) makes the sort ignore case. A null cursor or no rows leaves albums as an
        // empty list, never null.
        Cursor cursor = contentResolver.query(albumsUri, null, selection, selectionArgs, "upper(album) ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column indexes are read once before the loop. getColumnIndex returns -1 for
                    // a column the provider lacks.
                    int albumColumn = cursor.getColumnIndex("album");
                    int artistColumn = cursor.getColumnIndex("artist");
                    int idColumn = cursor.getColumnIndex("_id");
                    int albumArtColumn = cursor.getColumnIndex("album_art");
                    int songsCountColumn = cursor.getColumnIndex("numsongs");
                    do {
                        long albumId = cursor.getLong(idColumn);
                        String albumName = cursor.getString(albumColumn);
                        String artistName = cursor.getString(artistColumn);
                        int songsCount = cursor.getInt(songsCountColumn);
                        String albumArt = cursor.getString(albumArtColumn);
                        artistAlbums.add(new Album(albumId, albumName, artistName, songsCount, albumArt));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        // albums is assigned before its adapter is created, so the first layout already sees the
        // full list.
        albums = artistAlbums;

        tracks = MediaUtils.getSongsByArtist(artist);

        RecyclerView albumsRecycler = view.findViewById(R.id.albums_recycler_view);
        // Horizontal and not reversed, so albums run left to right in the query's case-insensitive
        // order.
        albumsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        AlbumsAdapter albumsAdapter = new AlbumsAdapter();
        albumsRecycler.setAdapter(albumsAdapter);

        tracksRecycler = view.findViewById(R.id.recycler_view);

        tracksRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // Connects adapter selection events to the action mode, the counter and the lock
        // indicator.
        SelectionListener selectionListener = new SelectionListener() {

            @Override
            public void onSelectionChanged(int selectedCount) {

                // The counter updates for every user on every change; only the lock below depends
                // on premium.
                selectedCounter.setText(getResources().getQuantityString(R.plurals.selected_tracks_count, selectedCount, selectedCount));

                // getActivity() is cast to MainActivity on every change, so this fragment has to
                // be hosted by that activity.
                boolean isPremiumUser = ((MainActivity) getActivity()).premium;

                if (!isPremiumUser) {

                    Context appContext = MusicTagEditorApplication.context;

                    // The lock shows from 6 selected tracks; exactly 5 keeps it hidden. This
                    // matches the limit the action buttons enforce in onClick.
                    if (selectedCount > 5) {
                        lockIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        lockIndicator.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onSelectionStarted() {

                // A new callback for each selection, so every mode shows and later hides the bar
                // on its own.
                ActionModeCallback actionModeCallback = new ActionModeCallback();

                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // actionMode is non-null only while selection is active. Every path that ends the
                // mode sets it back to null right after calling finish().
                actionMode = activity.getDelegate().startSupportActionMode(actionModeCallback);
                // The title goes on the mode just returned; the bar itself is shown by the
                // callback's onCreateActionMode.
                actionMode.setTitle(R.string.selection_mode);
            }

            @Override
            public void onSelectionCleared() {
                // finish() calls onDestroyActionMode, which hides the bar, leaves adapter
                // selection mode and removes the padding.
                actionMode.finish();
                actionMode = null;
            }
        };


        // The adapter keeps the tracks grouped by title, and every reload below regroups them with
        // the same field.
        tracksAdapter = new TracksAdapter(tracks, SortField.TITLE, selectionListener);
        tracksRecycler.setAdapter(tracksAdapter);

        // The bar and its controls are looked up before the view is returned, so the fields the
        // listener writes are set before a user can start a selection.
        multiselectBar = view.findViewById(R.id.multiselect_actions_container);

        selectedCounter = multiselectBar.findViewById(R.id.multiselect_counter);

        View selectAllButton = multiselectBar.findViewById(R.id.multiselect_select_all_button);
        View closeButton = multiselectBar.findViewById(R.id.multiselect_close_button);
        View tagButton = multiselectBar.findViewById(R.id.multiselect_autotag_button);
        View editButton = multiselectBar.findViewById(R.id.multiselect_edit_button);
        View renameButton = multiselectBar.findViewById(R.id.multiselect_rename_button);
        View deleteButton = multiselectBar.findViewById(R.id.multiselect_delete_button);

        lockIndicator = multiselectBar.findViewById(R.id.lock_indicator);

        // All six buttons share the fragment's onClick, which dispatches on the view id.
        selectAllButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        tagButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        return view;
    }

    /**
     * Shows or hides the multiselect bar with a 600 ms transition started on the bar's root view.
     * The visibility change comes after that call.
     */
    public static void setMultiselectVisible(ArtistFragment fragment, boolean visible) {

        // The slide targets only the bar, so other views under the root change without this
        // animation.
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(600L);
        transition.addTarget(fragment.multiselectBar);
        // The transition has to begin before the visibility change, so that TransitionManager
        // records the state before it and animates the difference.
        TransitionManager.beginDelayedTransition((ViewGroup) fragment.multiselectBar.getRootView(), transition);

        fragment.multiselectBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches the bar's buttons by view id. Each action reads premium again on every tap, so a
     * purchase made in the meantime counts from the next tap. Edit, rename and delete use the same
     * free-user limit of 5 as autotag.
     */
    @Override
    public void onClick(View view) {

        MaterialAlertDialogBuilder dialogBuilder;

        switch (view.getId()) {

            case R.id.multiselect_select_all_button: {

                tracksAdapter.selectAll();
                break;
            }

            case R.id.multiselect_close_button: {

                // Ending the mode hides the bar through onDestroyActionMode; clearing the field
                // marks that no selection is active.
                actionMode.finish();
                actionMode = null;

                break;
            }

            case R.id.multiselect_autotag_button: {

                boolean isPremiumUser = ((MainActivity) getActivity()).premium;
                // The two flags are decided in order: the premium limit first, then the storage
                // grant check.
                boolean showTextDialog = false;
                boolean requiresSaf = false;

                // Free users are stopped with the premium dialog at 6 or more selected tracks. At
                // 5 or fewer the action goes on.
                if (!isPremiumUser) {

                    Context appContext = MusicTagEditorApplication.context;

                    if (tracksAdapter.getSelectedCount() > 5) {
                        showTextDialog = true;
                    }
                }

                if (showTextDialog) {

                    // The Upgrade button hands off to MainActivity.launchPremiumPurchase. Either
                    // way the selection stays as it was.
                    dialogBuilder = new MaterialAlertDialogBuilder(getContext());

                    dialogBuilder.setTitle(R.string.premium_feature_alert_title);
                    dialogBuilder.setMessage(R.string.premium_feature_alert_message);
                    dialogBuilder.setIcon(R.drawable.ic_diamond_white_24dp);
                    dialogBuilder.setNegativeButton(R.string.cancel, null);
                    dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((MainActivity) getActivity()).launchPremiumPurchase();
                        }
                    });
                    dialogBuilder.show();

                    // Leaves the switch, so neither the grant check nor tagging runs.
                    break;
                }

                // One file that needs a tree grant is enough to stop and ask for it before tagging
                // any of the selection.
                for (Song song : tracksAdapter.getSelectedTracks()) {

                    /*
                    Check if we need to dig deeper into Storage Access Framework
                    Files are checked only if stored on SD card(ExternalStorage)
                    */

                    if (MediaUtils.isExternalStorage(song.path)) {
                        // A null result from getDocumentFile is treated as: no granted tree covers
                        // this file.
                        File file = new File(song.path);

                        if (MediaUtils.getDocumentFile(file) == null) {
                            requiresSaf = true;
                            // One such file is enough, so the loop stops there.
                            break;
                        }
                    }
                }

                if (requiresSaf) {
                    dialogBuilder = new MaterialAlertDialogBuilder(getContext());

                    dialogBuilder.setTitle(R.string.saf_permission_title);
                    dialogBuilder.setMessage(R.string.saf_permission_message_v2);

                    dialogBuilder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The system picker lets the user choose a folder tree to grant access
                            // to.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // Request code 42 has to match the check in onActivityResult, which resumes tagging
                            // after the grant.
                            startActivityForResult(intent, 42);
                        }
                    });
                    // Cancel leaves the selection and the action mode as they were, so the user
                    // can try again.
                    dialogBuilder.setNegativeButton(R.string.cancel, null);
                    dialogBuilder.show();
                }
                else {
                    // Tagging starts here only when no grant was needed. Otherwise it starts from
                    // onActivityResult after the user grants access.
                    startTagging(tracksAdapter.getSelectedTracks());
                }

                break;
            }

            case R.id.multiselect_edit_button: {

                boolean isPremiumUser = ((MainActivity) getActivity()).premium;

                if (!isPremiumUser) {

                    Context appContext = MusicTagEditorApplication.context;

                    if (tracksAdapter.getSelectedCount() > 5) {

                        dialogBuilder = new MaterialAlertDialogBuilder(getContext());

                        dialogBuilder.setTitle(R.string.premium_feature_alert_title);
                        dialogBuilder.setMessage(R.string.premium_feature_alert_message);
                        dialogBuilder.setIcon(R.drawable.ic_diamond_white_24dp);
                        dialogBuilder.setNegativeButton(R.string.cancel, null);
                        dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((MainActivity) getActivity()).launchPremiumPurchase();
                            }
                        });
                        dialogBuilder.show();

                        break;
                    }
                }

                // The paths are collected before the mode ends below, because ending it switches
                // the adapter out of selection mode.
                EditTrackFragment editFragment = EditTrackFragment.newInstance(getTrackPaths());

                // The host here is the activity, unlike album taps, which cast the row's context.
                FragmentHost fragmentHost = (FragmentHost) getActivity();

                fragmentHost.navigateTo(editFragment, true);

                // The mode is ended after navigating, so the selection is not read again once it
                // is gone.
                actionMode.finish();
                actionMode = null;

                break;
            }

            case R.id.multiselect_rename_button: {

                boolean isPremiumUser = ((MainActivity) getActivity()).premium;

                if (!isPremiumUser) {

                    Context appContext = MusicTagEditorApplication.context;

                    if (tracksAdapter.getSelectedCount() > 5) {

                        dialogBuilder = new MaterialAlertDialogBuilder(getContext());

                        dialogBuilder.setTitle(R.string.premium_feature_alert_title);
                        dialogBuilder.setMessage(R.string.premium_feature_alert_message);
                        dialogBuilder.setIcon(R.drawable.ic_diamond_white_24dp);
                        dialogBuilder.setNegativeButton(R.string.cancel, null);
                        dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((MainActivity) getActivity()).launchPremiumPurchase();
                            }
                        });
                        dialogBuilder.show();

                        break;
                    }
                }

                // Same order as edit: the paths are read first, then the screen is opened, then
                // the mode ends.
                RenameTracksFragment renameTracksFragment = RenameTracksFragment.newInstance(getTrackPaths());

                FragmentHost fragmentHost = (FragmentHost) getActivity();

                fragmentHost.navigateTo(renameTracksFragment, true);

                actionMode.finish();
                actionMode = null;

                break;
            }

            case R.id.multiselect_delete_button: {

                boolean isPremiumUser = ((MainActivity) getActivity()).premium;

                if (!isPremiumUser) {

                    Context appContext = MusicTagEditorApplication.context;

                    if (tracksAdapter.getSelectedCount() > 5) {

                        dialogBuilder = new MaterialAlertDialogBuilder(getContext());

                        dialogBuilder.setTitle(R.string.premium_feature_alert_title);
                        dialogBuilder.setMessage(R.string.premium_feature_alert_message);
                        dialogBuilder.setIcon(R.drawable.ic_diamond_white_24dp);
                        dialogBuilder.setNegativeButton(R.string.cancel, null);
                        dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((MainActivity) getActivity()).launchPremiumPurchase();
                            }
                        });
                        dialogBuilder.show();

                        break;
                    }
                }

                // Confirmation is asked even within the free limit; nothing is deleted until the
                // positive button is pressed.
                dialogBuilder = new MaterialAlertDialogBuilder(getContext());

                dialogBuilder.setTitle(R.string.delete_files_alert_title);
                dialogBuilder.setMessage(R.string.delete_files_alert_message);
                dialogBuilder.setIcon(R.drawable.ic_delete_forever_white_24dp);
                dialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The selection is read when the user confirms, not when the dialog was
                        // opened.
                        final List<Song> selectedTracks = tracksAdapter.getSelectedTracks();
                        // The sheet is sized from the count read at confirm time, which is the
                        // same list handed to the worker.
                        final DeleteProgressSheet deleteDialog = DeleteProgressSheet.newInstance(selectedTracks.size());
                        // Shown through the child fragment manager, so the sheet belongs to this
                        // fragment.
                        deleteDialog.show(getChildFragmentManager(), "DELETING_DIALOG");

                        ArrayList<String> selectedFiles = new ArrayList<>();

                        for (Song selectedTrack : selectedTracks) {
                            selectedFiles.add(selectedTrack.path);
                        }

                        // The new worker replaces any earlier one. onCancel always
                        // cancels the latest worker.
                        tagWorker = new MultiTagger(selectedFiles);

                        MultiTagger.MultiTaggerListener multiTaggerListener = new MultiTagger.MultiTaggerListener() {

                            @Override
                            public void onComplete() {
                                // Files may be gone whether deletion finished or was cancelled, so
                                // both paths reload the artist's tracks and refresh the list.
                                deleteDialog.dismiss();
                                // actionMode may already be null here, for example after the close
                                // button was used while deleting, hence the check.
                                if (actionMode != null) actionMode.finish();
                                actionMode = null;
                                tracks = MediaUtils.getSongsByArtist(artist);
                                tracksAdapter.regroup(tracks, SortField.TITLE);
                                tracksAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCanceled() {
                                deleteDialog.dismiss();
                                if (actionMode != null) actionMode.finish();
                                actionMode = null;
                                tracks = MediaUtils.getSongsByArtist(artist);
                                tracksAdapter.regroup(tracks, SortField.TITLE);
                                tracksAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onProgress(int processedFilesCount, int totalFilesCount) {
                                // Only the processed count is passed on; the total was fixed when
                                // the sheet was created.
                                deleteDialog.updateProgress(processedFilesCount);
                            }
                        };

                        // Both fields are set before deleteFileAt, so the run starts uncancelled
                        // and its first report reaches this listener.
                        tagWorker.cancelled = false;
                        tagWorker.listener = multiTaggerListener;
                        // Deletion starts at the first selected file.
                        tagWorker.deleteFileAt(0);
                    }
                });
                // Cancel closes the dialog without touching the selection.
                dialogBuilder.setNegativeButton(R.string.cancel, null);
                dialogBuilder.show();
                break;
            }

        }
    }

    /**
     * Starts a metadata search for the given tracks and ends selection mode at once; on completion
     * or cancel the listener only closes the dialog and reloads the tracks. It is called from
     * onClick directly, or from onActivityResult after a tree grant.
     */
    public void startTagging(final List<Song> selectedTracks) {

        // The progress dialog is shown before the search starts, so early progress updates have a
        // dialog to reach.
        final SearchingTagsDialog searchingDialog = SearchingTagsDialog.newInstance(2, selectedTracks.size());
        searchingDialog.show(getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");

        ArrayList<String> selectedFiles = new ArrayList<>();

        for (Song selectedTrack : selectedTracks) {
            selectedFiles.add(selectedTrack.path);
        }

        // Replaces any earlier worker, so onCancel from the searching dialog reaches this search.
        tagWorker = new MultiTagger(selectedFiles);

        MultiTagger.MultiTaggerListener multiTaggerListener = new MultiTagger.MultiTaggerListener() {

            @Override
            public void onComplete() {
                searchingDialog.dismiss();
                tracks = MediaUtils.getSongsByArtist(artist);
                tracksAdapter.regroup(tracks, SortField.TITLE);
                tracksAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCanceled() {
                searchingDialog.dismiss();
                tracks = MediaUtils.getSongsByArtist(artist);
                tracksAdapter.regroup(tracks, SortField.TITLE);
                tracksAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(int processedFilesCount, int totalFilesCount) {
                searchingDialog.updateProgress(processedFilesCount);
            }
        };

        // cancelled and listener are set before searchMetadata starts, so the run begins
        // uncancelled and every callback reaches this listener.
        tagWorker.cancelled = false;
        tagWorker.listener = multiTaggerListener;
        tagWorker.searchMetadata(0);
        // The mode ends right after the search is started. Unlike the delete listener, these
        // callbacks never touch actionMode.
        actionMode.finish();
        actionMode = null;
    }

    /**
     * Returns the selected tracks' paths in the adapter's order. It returns an empty list when
     * nothing is selected.
     */
    public final ArrayList<String> getTrackPaths() {
        List<Song> selectedTracks = tracksAdapter.getSelectedTracks();
        // A new list on each call, so callers can keep it after the selection changes.
        ArrayList<String> selectedPaths = new ArrayList<>();

        for (Song selectedTrack : selectedTracks) {
            selectedPaths.add(selectedTrack.path);
        }

        return selectedPaths;
    }

    @Override
    public void onCancel() {
        // Needs a worker started through startTagging or delete; before that tagWorker is null.
        tagWorker.cancel();
    }

    /**
     * Acts only on request code 42 with RESULT_OK. A cancelled picker or any other code does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {

            Log.d("EditTrack", "Storing permission");
            int takeFlags = data.getFlags();
            // Only the read and write grant bits are kept, because those are the only flags a
            // persistable grant takes.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // A persisted grant stays valid after the app restarts. For example, flags holding
            // read, write and one other bit keep only read and write here.
            getContext().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);

            // The selection is still held from before the grant, so tagging resumes with the same
            // tracks.
            if (tracksAdapter.getSelectedTracks() != null) {
                startTagging(tracksAdapter.getSelectedTracks());
            }

            else {
                // Reached only when getSelectedTracks returns null; the user is then only told
                // that access was granted.
                Toast.makeText(getContext(), R.string.saf_permission_granted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The artist is read from the "artist" argument here. It has to be present, because onCreateView
     * dereferences artist without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments bundle, artist is left unset.
        if (getArguments() != null) {
            artist = (Artist) getArguments().getSerializable("artist");
        }

    }
}
