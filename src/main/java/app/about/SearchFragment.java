/*
 * Searches the device media library for artists, albums and songs matching a typed query and shows
 * them in three lists, with a multiselect bar for auto-tagging, editing, renaming or deleting the
 * selected songs. The search view calls queryListener.onQuery, which fills artists and albums from
 * MediaStore through the ContentResolver and tracks through MediaUtils.searchSongs, then hands
 * each list to its adapter and shows or hides each section. Starting a selection in TracksAdapter
 * opens a support ActionMode whose ActionModeCallback slides the bar in; finishing that mode
 * slides it out and leaves selection mode. Batch tagging and deletion run through the MultiTagger
 * held in tagTask, which the progress dialogs stop through onCancel, and both re-run lastQuery
 * when they end. lastQuery is saved with the instance state and replayed at the end of
 * onCreateView.
 */
package app.about;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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


import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.cyraren.tagger.music.tag.editor.views.PersistentSearchView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.widget.FragmentHost;
import app.ui.widget.adapter.AlbumAdapter;
import app.ui.widget.adapter.ArtistAdapter;
import app.ui.widget.adapter.SelectionListener;
import app.ui.widget.adapter.TracksAdapter;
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

public class SearchFragment extends Fragment
        implements View.OnClickListener,
        SearchingTagsDialog.SearchCancelListener, DeleteProgressSheet.CancelListener {

    /**
     * Set in onSelectionStarted and finished then nulled by the close button, edit, rename,
     * tagging, selection clearing and the delete callbacks; finishing it runs onDestroyActionMode,
     * which restores the normal layout.
     */
    public ActionMode actionMode;
    public View multiselectContainer;
    /**
     * Replaced each time a tagging or delete batch starts, so onCancel always reaches the most
     * recently started batch.
     */
    public MultiTagger tagTask;
    public TextView selectedCounter;
    public View lockIndicator;
    public PersistentSearchView searchView;
    public View nothingFoundWarning;
    /**
     * Set on every onQuery call; the batch callbacks re-run it to refresh the song list, and
     * onSaveInstanceState keeps it when non-empty.
     */
    public String lastQuery;
    public View albumsContainer;
    public View artistsContainer;
    public View tracksContainer;
    public NestedScrollView scrollView;
    /**
     * These lists start empty and survive view rebuilds; onQuery replaces them with new lists
     * rather than changing them in place, so each adapter field is reassigned along with them.
     */
    public List<Artist> artists = new ArrayList<>();
    public List<Album> albums = new ArrayList<>();
    public List<Song> tracks = new ArrayList<>();
    public ArtistAdapter artistsAdapter;
    public AlbumAdapter albumsAdapter;
    public TracksAdapter tracksAdapter;
    /**
     * Runs its three lookups one after another on the calling thread, then sets section visibility
     * from the fresh results.
     */
    public PersistentSearchView.OnQueryTextListener queryListener =
            new PersistentSearchView.OnQueryTextListener()
    {

        @Override
        public void onQuery(String query) {

            lastQuery = query;

            // ARTISTS
            ContentResolver cr = MusicTagEditorApplication.context
                    .getContentResolver();
            // Filled locally and swapped into the field only after the cursor has been read to the
            // end, so a failed read leaves the previous results in place.
            List<Artist> artists = new ArrayList<>();

            Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Audio.Artists.ARTIST + " LIKE ?";
            // The query is wrapped in wildcards and bound as an argument rather than joined into
            // the SQL, so "abc" becomes "%abc%" and matches any artist name containing abc; a % or
            // _ typed by the user also acts as a LIKE wildcard.
            String[] selectionArgs = {"%" + query + "%"};
            // Sorting on upper() ignores case, so "beck" lands between "Abba" and "Cake" instead
            // of after every capitalised name.
            String sortOrder = "upper(" + MediaStore.Audio.Artists.ARTIST + ") ASC";

            // A null projection returns every column; the ones needed are located by name below.
            Cursor cursor = cr.query(uri, null, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                try {
                    // moveToFirst is false for an empty result, which leaves the list empty and
                    // hides the artists section later.
                    if (cursor.moveToFirst()) {
                        // Column positions are looked up once, before the loop, rather than once
                        // per row.
                        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                        int artistId_index = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                        int artistTrackCount_index = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                        int artistAlbCount_index = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
                        do {
                            Artist artist = new Artist();
                            artist.id = (cursor.getLong(artistId_index));
                            artist.name = (cursor.getString(artistIndex));
                            artist.songCount = (cursor.getInt(artistTrackCount_index));
                            artist.albumCount = (cursor.getInt(artistAlbCount_index));
                            artists.add(artist);
                        } while (cursor.moveToNext());
                    }
                } catch (Throwable e) {
                    // On any failure while reading, the cursor is closed before the error is
                    // passed on; on success it is closed by the check just after the try.
                    cursor.close();
                    throw e;
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // The field and the adapter both point at the new list before notifyDataSetChanged, so
            // the adapter redraws from the same data the visibility check reads.
            SearchFragment.this.artists = artists;
            artistsAdapter.artists = SearchFragment.this.artists;
            artistsAdapter.notifyDataSetChanged();

            // ALBUMS
            List<Album> albums = new ArrayList<>();

            Uri albumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            // An album matches on either its title or its artist; the two placeholders are bound
            // in order, so both arguments carry the same wildcard pattern.
            String albumSelection = MediaStore.Audio.Albums.ALBUM
                    + " LIKE ? OR " + MediaStore.Audio.Albums.ARTIST + " LIKE ?";
            String[] albumSelectionArgs = {"%" + query + "%", "%" + query + "%"};
            String albumSortOrder = "upper(" + MediaStore.Audio.Albums.ALBUM + ") ASC";

            Cursor albumCursor = cr.query(albumsUri, null, albumSelection, albumSelectionArgs, albumSortOrder);


            if (albumCursor != null) {
                try {
                    if (albumCursor.moveToFirst()) {

                        int albumIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                        int artistIndexAlb = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                        int idIndexAlb = albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        int artIndex = albumCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
                        int numOfTracksIndex = albumCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS);

                        do {
                            // Album is built from id, title, artist, song count and art path, in
                            // that order.
                            albums.add(new Album(albumCursor.getLong(idIndexAlb),
                                    albumCursor.getString(albumIndex),
                                    albumCursor.getString(artistIndexAlb),
                                    albumCursor.getInt(numOfTracksIndex),
                                    albumCursor.getString(artIndex)));
                        } while (albumCursor.moveToNext());
                    }
                } catch (Throwable e) {
                    albumCursor.close();
                    throw e;
                }
            }

            if (albumCursor != null) {
                albumCursor.close();
            }

            SearchFragment.this.albums = albums;
            albumsAdapter.albums = SearchFragment.this.albums;
            albumsAdapter.notifyDataSetChanged();

            // TRACKS
            tracks = MediaUtils.searchSongs(query);
            // Songs are regrouped by title each time, the same grouping the adapter gets in
            // onCreateView and after each batch.
            tracksAdapter.regroup(tracks, SortField.TITLE);
            tracksAdapter.notifyDataSetChanged();

        // check visibilities
            if (SearchFragment.this.artists.isEmpty()) {
                artistsContainer.setVisibility(View.GONE);
            } else {
                artistsContainer.setVisibility(View.VISIBLE);
            }

            if (SearchFragment.this.albums.isEmpty()) {
                albumsContainer.setVisibility(View.GONE);
            } else {
                albumsContainer.setVisibility(View.VISIBLE);
            }

            if (SearchFragment.this.tracks.isEmpty()) {
                tracksContainer.setVisibility(View.GONE);
                nothingFoundWarning.setVisibility(View.VISIBLE);
            } else {
                tracksContainer.setVisibility(View.VISIBLE);
                nothingFoundWarning.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Static helper that slides the multiselect bar in from the bottom or out over 600 ms; the
     * transition targets only that bar but is started on its root view.
     */
    public static void animateMultiselectVisibility(SearchFragment searchFragment,
                                             final boolean isVisible) {

        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(600L);
        transition.addTarget(searchFragment.multiselectContainer);
        // beginDelayedTransition must come before the visibility change, or the change is applied
        // without animation.
        TransitionManager.beginDelayedTransition((ViewGroup) searchFragment.multiselectContainer.getRootView(), transition);
        searchFragment.multiselectContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Collects the file paths of the selected songs in the adapter's order; edit and rename pass
     * them to the next screen.
     */
    public final ArrayList<String> getTrackPaths() {

        List<Song> selectedTracks = tracksAdapter.getSelectedTracks();
        ArrayList<String> trackPaths = new ArrayList<>();

        for (Song track : selectedTracks) {
            trackPaths.add(track.path);
        }

        return trackPaths;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 42 is the request code used when the grant dialog launches the folder picker, so only
        // that result is handled here.
        if (requestCode == 42
                && resultCode == Activity.RESULT_OK) {

            Log.d("EditTrack", "Storing permission");

            // Keeps only the read and write grant bits from the returned flags; taking a
            // persistable permission keeps folder access across restarts.
            final int takeFlags = resultData.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().getContentResolver().takePersistableUriPermission(resultData.getData(), takeFlags);

            // With the grant stored, tagging resumes on the same selection that asked for it.
            if (tracksAdapter.getSelectedTracks() != null) {
                startTagging(tracksAdapter.getSelectedTracks());
            } else {
                Toast.makeText(getContext(), R.string.saf_permission_granted, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Shows a progress dialog sized to the selection, builds a MultiTagger over the selected paths
     * and starts it; both completion and cancellation dismiss the dialog and re-run lastQuery so
     * the list shows the songs as they are after the batch.
     */
    public void startTagging(List<Song> selectedTracks) {

        final SearchingTagsDialog dialog =
                SearchingTagsDialog.newInstance(2,
                        selectedTracks.size());
        dialog.show(getChildFragmentManager(), "SEARCHING_TAGS_DIALOG");

        ArrayList<String> trackPaths = new ArrayList<>();

        for (Song track : selectedTracks) {
            trackPaths.add(track.path);
        }

        tagTask = new MultiTagger(trackPaths);
        MultiTagger.MultiTaggerListener listener =
                new MultiTagger.MultiTaggerListener() {
            @Override public void onComplete() {
                dialog.dismiss();
                tracks = MediaUtils.searchSongs(lastQuery);
                tracksAdapter.regroup(tracks, SortField.TITLE);
                tracksAdapter.notifyDataSetChanged();
            }

            @Override public void onCanceled() {
                dialog.dismiss();
                tracks = MediaUtils.searchSongs(lastQuery);
                tracksAdapter.regroup(tracks, SortField.TITLE);
                tracksAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(int tracksProcessed, int tracksTotal) {
                dialog.updateProgress(tracksProcessed);
            }
        };
        // The cancel flag is cleared and the listener attached before searchMetadata(0) starts the
        // batch, so its first callbacks already reach the dialog.
        tagTask.cancelled = false;
        tagTask.listener = listener;
        tagTask.searchMetadata(0);

        // Finishing the mode runs onDestroyActionMode, hiding the bar and leaving selection mode;
        // the paths were already copied above.
        actionMode.finish();
        actionMode = null;
    }


    @Override
    public void onCancel() {
        // Reached from both SearchingTagsDialog and DeleteProgressSheet, and stops whichever batch
        // tagTask currently holds.
        tagTask.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentRootView = inflater.inflate(R.layout.search_fragment,
                container, false);

        searchView = fragmentRootView.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(queryListener);

        // The search field opens by itself only on a fresh start with no results; a view rebuilt
        // with songs still held keeps showing them.
        if (tracks.isEmpty() && savedInstanceState == null) {
            searchView.openSearch();
        }

        scrollView = fragmentRootView.findViewById(R.id.nested_scroll_view);
        artistsContainer = fragmentRootView.findViewById(R.id.artists_container);
        albumsContainer = fragmentRootView.findViewById(R.id.albums_container);
        tracksContainer = fragmentRootView.findViewById(R.id.tracks_container);
        nothingFoundWarning = fragmentRootView.findViewById(R.id.nothing_found_warning);

        // ARTISTS
        RecyclerView artistsList = fragmentRootView.findViewById(R.id.artists_recycler_view);
        artistsList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // The adapters wrap the lists kept in the fields, so results found before a view rebuild
        // are shown again at once.
        artistsAdapter = new ArtistAdapter(artists);
        artistsAdapter.layoutMode = 1;
        // Artist images load unless the "cache_artist_thumb" preference is turned off; it defaults
        // to true.
        artistsAdapter.loadImages = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("cache_artist_thumb", true);
        artistsList.setAdapter(artistsAdapter);

        // ALBUMS
        RecyclerView albumList = fragmentRootView.findViewById(R.id.albums_recycler_view);
        albumList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        albumsAdapter = new AlbumAdapter(albums);
        albumsAdapter.layoutMode = 1;
        albumList.setAdapter(albumsAdapter);

        // TRACKS
        RecyclerView tracksList = fragmentRootView.findViewById(R.id.tracks_recycler_view);
        tracksList.setLayoutManager(new LinearLayoutManager(getContext()));
        tracksAdapter = new TracksAdapter(tracks, SortField.TITLE, new SelectionListener() {
            @Override public void onSelectionChanged(int selectedItemsCount) {
                // The counter text uses a plural resource, passing the count both to pick the form
                // and to fill it in.
                selectedCounter.setText(
                        getResources().getQuantityString(R.plurals.selected_tracks_count,
                                selectedItemsCount,
                                selectedItemsCount));

                // For users without premium the lock indicator tracks the count: 6 selected shows
                // it, 5 hides it. With premium it is left as it is.
                if (!((MainActivity) getActivity()).premium) {
                    Context context = MusicTagEditorApplication.context;

                    if (selectedItemsCount > 5) {
                        lockIndicator.setVisibility(View.VISIBLE);
                    } else {
                        lockIndicator.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSelectionStarted() {
                // Starts the support ActionMode through the activity's delegate; its callback
                // shows the multiselect bar and hides the search view.
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                ActionModeCallback callback = new ActionModeCallback();
                actionMode = activity.getDelegate().startSupportActionMode(callback);
                actionMode.setTitle(R.string.selection_mode);
            }

            @Override
            public void onSelectionCleared() {
                // Fires when the last selected song is deselected; finishing the mode restores the
                // layout.
                actionMode.finish();
                actionMode = null;
            }
        });
        tracksList.setAdapter(tracksAdapter);

        // Visibility is set from the kept lists so a rebuilt view matches the results it already
        // holds.
        if (artists.isEmpty()) {
            artistsContainer.setVisibility(View.GONE);
        } else {
            artistsContainer.setVisibility(View.VISIBLE);
        }

        if (albums.isEmpty()) {
            albumsContainer.setVisibility(View.GONE);
        } else {
            albumsContainer.setVisibility(View.VISIBLE);
        }

        // With no tracks on a fresh start nothing has been searched yet, so the warning shows only
        // after a restore of a saved query.
        if (tracks.isEmpty()) {
            tracksContainer.setVisibility(View.GONE);
            if (savedInstanceState != null && savedInstanceState.getString("last_query") != null) {
                nothingFoundWarning.setVisibility(View.VISIBLE);
            }
        } else {
            tracksContainer.setVisibility(View.VISIBLE);
        }

        // MULTISELECT ACTIONS
        multiselectContainer = fragmentRootView
                .findViewById(R.id.multiselect_actions_container);
        selectedCounter = multiselectContainer
                .findViewById(R.id.multiselect_counter);
        View selectAllButton = multiselectContainer
                .findViewById(R.id.multiselect_select_all_button);
        View closeButton = multiselectContainer
                .findViewById(R.id.multiselect_close_button);
        View tagButton = multiselectContainer
                .findViewById(R.id.multiselect_autotag_button);
        View editButton = multiselectContainer
                .findViewById(R.id.multiselect_edit_button);
        View renameButton = multiselectContainer
                .findViewById(R.id.multiselect_rename_button);
        View deleteButton = multiselectContainer
                .findViewById(R.id.multiselect_delete_button);
        lockIndicator = multiselectContainer
                .findViewById(R.id.lock_indicator);

        // The fragment handles all six bar buttons itself, and onClick tells them apart by view
        // id.
        selectAllButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        tagButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Must run last: onQuery uses the containers and adapters bound above. Only a non-empty
        // query is ever saved, and a restore without one reruns nothing.
        if (savedInstanceState != null && savedInstanceState.getString("last_query") != null) {
            lastQuery = savedInstanceState.getString("last_query");
            queryListener.onQuery(lastQuery);
        }

        return fragmentRootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.multiselect_select_all_button:
                tracksAdapter.selectAll();
                break;

            case R.id.multiselect_close_button:
                actionMode.finish();
                actionMode = null;
                break;

            case R.id.multiselect_autotag_button:

                // Without premium, more than 5 selected songs shows the upgrade dialog and returns
                // without acting; 5 or fewer proceed. Edit, rename and delete apply the same
                // check.
                if (!((MainActivity) getActivity()).premium) {
                    int selectedItemsCount = tracksAdapter.getSelectedCount();

                    Context context = MusicTagEditorApplication.context;

                    if (selectedItemsCount > 5) {
                        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                        alert.setTitle(R.string.premium_feature_alert_title);
                        alert.setMessage(R.string.premium_feature_alert_message);
                        alert.setIcon(R.drawable.ic_diamond_white_24dp);
                        alert.setNegativeButton(R.string.cancel,
                                null);
                        alert.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).launchPremiumPurchase();
                            }
                        });
                        alert.show();

                        return;
                    }
                }

                // One selected track whose path passes MediaUtils.isExternalStorage and whose file
                // gets null from MediaUtils.getDocumentFile is enough to ask for a folder grant.
                // The scan stops there.
                boolean saf_required = false;
                for (Song track: tracksAdapter.getSelectedTracks()) {
                    if (MediaUtils.isExternalStorage(track.path)) {
                        File externalTrackFile = new File(track.path);
                        if (MediaUtils.getDocumentFile(externalTrackFile) == null) {
                            saf_required = true;
                            break;
                        }
                    }
                }
                // If a grant is needed, tagging waits for the folder picker result in
                // onActivityResult; otherwise it starts at once.
                if (saf_required) {



                    MaterialAlertDialogBuilder safAlert = new MaterialAlertDialogBuilder(getContext());
                    safAlert.setTitle(R.string.saf_permission_title);
                    safAlert.setMessage(R.string.saf_permission_message_v2);
                    safAlert.setPositiveButton(R.string.grant,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // ACTION_OPEN_DOCUMENT_TREE lets the user pick a folder, and
                                    // the result comes back to this fragment under request code
                                    // 42.
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    SearchFragment.this.startActivityForResult(intent, 42);

                                }
                            });
                    safAlert.setNegativeButton(R.string.cancel,
                            null);

                    safAlert.show();

                } else {
                    startTagging(tracksAdapter.getSelectedTracks());
                }
                break;

            case R.id.multiselect_edit_button:
                if (!((MainActivity) getActivity()).premium) {
                    int selectedItemsCount = tracksAdapter.getSelectedCount();

                    Context context = MusicTagEditorApplication.context;

                    if (selectedItemsCount > 5) {
                        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                        alert.setTitle(R.string.premium_feature_alert_title);
                        alert.setMessage(R.string.premium_feature_alert_message);
                        alert.setIcon(R.drawable.ic_diamond_white_24dp);
                        alert.setNegativeButton(R.string.cancel,
                                null);
                        alert.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).launchPremiumPurchase();
                            }
                        });
                        alert.show();

                        return;
                    }
                }

                FragmentHost fragmentHost = (FragmentHost) getActivity();
                // The selected paths are read while selection is still active, before the mode is
                // finished.
                fragmentHost.navigateTo(EditTrackFragment.newInstance(getTrackPaths()), true);
                actionMode.finish();
                actionMode = null;
                break;

            case R.id.multiselect_rename_button:
                if (!((MainActivity) getActivity()).premium) {
                    int selectedItemsCount = tracksAdapter.getSelectedCount();

                    Context context = MusicTagEditorApplication.context;

                    if (selectedItemsCount > 5) {
                        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                        alert.setTitle(R.string.premium_feature_alert_title);
                        alert.setMessage(R.string.premium_feature_alert_message);
                        alert.setIcon(R.drawable.ic_diamond_white_24dp);
                        alert.setNegativeButton(R.string.cancel,
                                null);
                        alert.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).launchPremiumPurchase();
                            }
                        });
                        alert.show();

                        return;
                    }
                }

                // Reuses the variable declared in the edit case, since every case of a switch
                // shares one scope.
                fragmentHost = (FragmentHost) getActivity();
                fragmentHost.navigateTo(RenameTracksFragment.newInstance(getTrackPaths()), true);
                actionMode.finish();
                actionMode = null;
                break;

            case R.id.multiselect_delete_button:
                if (!((MainActivity) getActivity()).premium) {
                    int selectedItemsCount = tracksAdapter.getSelectedCount();

                    Context context = MusicTagEditorApplication.context;

                    if (selectedItemsCount > 5) {
                        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                        alert.setTitle(R.string.premium_feature_alert_title);
                        alert.setMessage(R.string.premium_feature_alert_message);
                        alert.setIcon(R.drawable.ic_diamond_white_24dp);
                        alert.setNegativeButton(R.string.cancel,
                                null);
                        alert.setPositiveButton(R.string.upgrade,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).launchPremiumPurchase();
                            }
                        });
                        alert.show();

                        return;
                    }
                }

                // Deletion starts only from the confirm button of this dialog; cancel just closes
                // it.
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                alert.setTitle(R.string.delete_files_alert_title);
                alert.setMessage(R.string.delete_files_alert_message);
                alert.setIcon(R.drawable.ic_delete_forever_white_24dp);
                alert.setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is read when the user confirms, not when the delete button
                        // was tapped.
                        final List<Song> selectedTracks = tracksAdapter.getSelectedTracks();
                        final DeleteProgressSheet deleteProgressSheet =
                                DeleteProgressSheet.newInstance(selectedTracks.size());
                        deleteProgressSheet.show(getChildFragmentManager(), "DELETING_DIALOG");

                        ArrayList<String> trackPaths = new ArrayList<>();
                        for (Song track : selectedTracks) {
                            trackPaths.add(track.path);
                        }

                        // The same batch class performs deletion, started with deleteFileAt(0)
                        // once its flag and listener are set.
                        tagTask = new MultiTagger(trackPaths);
                        MultiTagger.MultiTaggerListener listener =
                                new MultiTagger.MultiTaggerListener() {
                                    @Override
                                    public void onComplete() {
                                        deleteProgressSheet.dismiss();
                                        // Guarded because the mode may already be gone, for
                                        // example when the user closed the selection while
                                        // deletion was running.
                                        if (actionMode != null) actionMode.finish();
                                        actionMode = null;
                                        // Re-running the saved query drops deleted files from the
                                        // list.
                                        tracks = MediaUtils.searchSongs(lastQuery);
                                        tracksAdapter.regroup(tracks, SortField.TITLE);
                                        tracksAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onCanceled() {
                                        deleteProgressSheet.dismiss();
                                        // A cancelled batch calls back again when its last step ends.
                                        if (actionMode != null) actionMode.finish();
                                        actionMode = null;
                                        tracks = MediaUtils.searchSongs(lastQuery);
                                        tracksAdapter.regroup(tracks, SortField.TITLE);
                                        tracksAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onProgress(int tracksProcessed, int tracksTotal) {
                                        deleteProgressSheet.updateProgress(tracksProcessed);
                                    }
                                };
                        tagTask.cancelled = false;
                        tagTask.listener = listener;
                        tagTask.deleteFileAt(0);
                    }
                });
                alert.setNegativeButton(R.string.cancel, null);
                alert.show();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty query is kept, so an empty search is not replayed after a restore.
        if (lastQuery != null && !lastQuery.isEmpty()) {
            outState.putString("last_query", lastQuery);
        }
    }

    /**
     * Drives the selection ActionMode; the mode has no menu items of its own, and the fragment's
     * bar buttons carry the actions.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the mode needs updating, so false reports no change.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Measuring happens in a posted runnable because the bar's height is known only after
            // the next layout pass; read now, it could still be zero.
            animateMultiselectVisibility(SearchFragment.this, true);
            multiselectContainer.post(new Runnable() {
                @Override
                public void run() {
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) multiselectContainer.getLayoutParams();
                    // The bottom padding equals the bar height plus its top and bottom margins,
                    // for example 56 + 8 + 8 = 72 px, so the last rows can scroll clear of the
                    // bar.
                    int bottomPadding = multiselectContainer.getMeasuredHeight()
                            + params.bottomMargin
                            + params.topMargin;
                    Log.d("TracksTabFragment", "height - " + bottomPadding);
                    scrollView.setPadding(0, scrollView.getPaddingTop(), 0, bottomPadding);

                    // The search view stays hidden for as long as selection lasts.
                    searchView.setVisibility(View.GONE);
                }
            });
            // Returning true lets the mode start.
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items exist to handle, so every click is reported as not handled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reverses onCreateActionMode: slides the bar out, ends selection in the adapter,
            // removes the bottom padding and shows the search view again.
            animateMultiselectVisibility(SearchFragment.this, false);
            tracksAdapter.setSelectionMode(false);
            scrollView.setPadding(0, scrollView.getPaddingTop(), 0, 0);
            searchView.setVisibility(View.VISIBLE);
        }
    }
}
