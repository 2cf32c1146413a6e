/*
 * Shows the songs of one album as a single-column list and lets the user select several of them to
 * fetch their tags in the background. The album comes from the fragment arguments, and its songs
 * are loaded from DataHandler into mDataSet, which the adapter draws. A long-press turns on
 * selection mode through the shared MultiSelector, which clears the toolbar title and shows the
 * autoupdate menu item. That item turns the selected rows into MediaFile objects, hands them to a
 * MetadataGrabber and opens a progress dialog, which onLoading and onSuccess then drive. On
 * destroy the album object is refreshed in place from the content resolver.
 */
package com.cyraren.tagger.music.tag.editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.cyraren.tagger.music.tag.editor.data.Album;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.MediaFile;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.MetadataGrabber;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the MetadataGrabber listener: onLoading moves the dialog's progress bar, and onSuccess
 * closes the dialog, leaves selection mode and redraws the list.
 */
public class AlbumFragment extends Fragment implements MetadataGrabber.OnLoadingListener{
    /**
     * Songs of the album, queried in onCreateView; adapter positions and the positions in
     * mMultiSelector both index into this list.
     */
    private List<Song> mDataSet;
    private SongsAdapter mAdapter;
    private ExtendedRecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private Album mAlbum;
    private View mToolbarContainer;
    private MetadataGrabber mMetadataGrabber;
    /**
     * Shared by every ViewHolder and by the menu handlers; its selectable flag decides whether a
     * tap opens a song or toggles its selection.
     */
    private MultiSelector mMultiSelector = new MultiSelector();
    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;
    /**
     * Built only when a non-empty selection is sent for update; onLoading and onSuccess use it, so
     * they depend on that call having happened first.
     */
    private MaterialDialog autoUpdateDialog;
    /**
     * Set in onCreateOptionsMenu and shown only while selection mode is on.
     */
    private MenuItem autoUpdateMenuItem;

    /**
     * Used by the framework when it re-creates the fragment; the album comes back from the
     * arguments.
     */
    public AlbumFragment() {
    }

    /**
     * Within the process the arguments hold the album by reference, and onDestroy writes
     * refreshed values back into this same object, so the caller's instance sees them.
     */
    public AlbumFragment(Album album) {
        Bundle args = new Bundle();
        // The cast needs the Album implementation to be Serializable; if it is not, a
        // ClassCastException is thrown here.
        args.putSerializable("album", (Serializable) album);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlbum = (Album) getArguments().getSerializable("album");
        // Makes the framework call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mAlbum.getAlbum());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mAlbum.getArtist());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
        // Resets the shared toolbar container to the solid colour and slides it back to
        // translationY 0, because the scroll listener below may have moved it; clearAnimation
        // first stops any animation still running.
        mToolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        mToolbarContainer.setBackgroundResource(R.color.primary_color);
        mToolbarContainer.clearAnimation();
        mToolbarContainer.animate().translationY(0).start();

        View view = inflater.inflate(R.layout.tab_layout, container, false);

        // Queried each time the view is created, so coming back from a song screen reloads titles
        // and artists that may have changed.
        mDataSet = DataHandler.getSongsByAlbum(getActivity().getContentResolver(), mAlbum);
        errorContainer = view.findViewById(R.id.error_container);
        errorMassage = (TextView) view.findViewById(R.id.error_massage);
        errorButton = (Button) view.findViewById(R.id.error_button);
        // With no songs the error panel is shown; its button goes back one screen and does nothing
        // when the back stack is empty.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.songs_not_found);
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }

        ((SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs)).setVisibility(View.GONE);

        mRecyclerView = (ExtendedRecyclerView) view.findViewById(R.id.recycler_view);

        // A span count of 1 gives a single column; the manager is kept in a field so
        // onConfigurationChanged can request a new layout.
        mLayoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SongsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        View coloredBackgroundView = view.findViewById(R.id.colored_background_view);

        // The toolbar is passed in two argument slots, next to the toolbar container and the
        // coloured background view.
        mRecyclerView.addOnScrollListener(new ToolbarHidingOnScrollListener(mToolbarContainer, toolbar,
                toolbar, coloredBackgroundView));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again whenever the menu is rebuilt, so if selection mode is already on, the
        // selection-style toolbar and the visible autoupdate item are applied again here.
        inflater.inflate(R.menu.multiselection_list_menu, menu);

        autoUpdateMenuItem = menu.findItem(R.id.action_autoupdate);

        if (mMultiSelector.isSelectable()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
            autoUpdateMenuItem.setVisible(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts false, so a home press with nothing to pop is reported as unhandled.
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                // Home leaves selection mode when it is on and restores the album title and
                // artist; otherwise it goes back one screen.
                if (mMultiSelector.isSelectable()) {
                    mMultiSelector.setSelectable(false);
                    mMultiSelector.clearSelections();
                    autoUpdateMenuItem.setVisible(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mAlbum.getAlbum());
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mAlbum.getArtist());
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    handled = true;
                } else {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        handled = true;
                    }
                }
                break;
            case  R.id.action_autoupdate:
                List<Integer> selectedPositions = mMultiSelector.getSelectedPositions();
                // An empty selection, for example after every chosen row was tapped off again,
                // only exits selection mode and shows a toast instead of starting an update.
                if (selectedPositions.isEmpty()) {
                    mMultiSelector.setSelectable(false);
                    mMultiSelector.clearSelections();
                    autoUpdateMenuItem.setVisible(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mAlbum.getAlbum());
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mAlbum.getArtist());
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    Toast.makeText(getActivity(), R.string.no_songs_selected, Toast.LENGTH_LONG).show();
                    handled = true;
                } else {
                    List<MediaFile> autoUpdateList = new ArrayList<>();
                    // Each selected position becomes a MediaFile bound to the activity's request
                    // queue; the cast assumes the host is MainActivity. Example: selections at
                    // positions 0 and 3 give a two-item list and a dialog whose progress runs from
                    // 0 to 2.
                    for (Integer position: selectedPositions) {
                        autoUpdateList.add(new MediaFile(getActivity(), ((MainActivity) getActivity()).getRequestQueue(), mDataSet.get(position)));
                    }
                    // The grabber receives this fragment as its listener, so progress and
                    // completion come back through onLoading and onSuccess.
                    mMetadataGrabber = new MetadataGrabber(getActivity(), autoUpdateList, this);
                    // The progress bar is determinate, with its maximum equal to the list size,
                    // and the third argument shows the progress numbers.
                    autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                            .theme(Theme.LIGHT)
                            .title(R.string.update_dialog_title)
                            .content(R.string.loading_tags)
                            .progress(false, autoUpdateList.size(), true)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    // Cancel stops the grabber and then leaves selection mode in
                                    // the same way as the home button.
                                    mMetadataGrabber.cancel();
                                    mMultiSelector.setSelectable(false);
                                    mMultiSelector.clearSelections();
                                    autoUpdateMenuItem.setVisible(false);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mAlbum.getAlbum());
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mAlbum.getArtist());
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                                }
                            })
                            .show();
                    handled = true;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Top and bottom padding are kept, and only the side padding changes: it uses the
        // horizontal margin in landscape and the vertical margin in portrait.
        int topPadding = mRecyclerView.getPaddingTop();
        int bottomPadding = mRecyclerView.getPaddingBottom();
        int defaultPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        int sidePadding;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sidePadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            sidePadding = defaultPadding;
        }
        mRecyclerView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
        // Lays the list out again so the new padding takes effect.
        mLayoutManager.requestLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-reads the album by id after tags may have been edited. When the album still exists,
        // its fields are copied into the same Album object instead of replacing it, so every
        // holder of that reference sees the new values; a null result leaves the old values.
        Album album = DataHandler.getAlbumById(getActivity().getContentResolver(), mAlbum.getId());
        if (album != null) {
            mAlbum.setAlbum(album.getAlbum());
            mAlbum.setAlbumArt(album.getAlbumArt());
            mAlbum.setId(album.getId());
            mAlbum.setSongsCount(album.getSongsCount());
            mAlbum.setArtist(album.getArtist());
        }
    }

    @Override
    public void onLoading(int position) {
        // The position goes straight to the dialog as the progress value, measured against the
        // list size set as the maximum.
        autoUpdateDialog.setProgress(position);
    }

    @Override
    public void onSuccess() {
        // Posting to the list's view runs this cleanup on the UI thread, whichever thread the
        // grabber finishes on.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                autoUpdateDialog.cancel();
                mMultiSelector.setSelectable(false);
                mMultiSelector.clearSelections();
                autoUpdateMenuItem.setVisible(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mAlbum.getAlbum());
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mAlbum.getArtist());
                ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                // Redraws the rows from mDataSet; the list itself is not queried again here.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds mDataSet to rows by position. Title, artist and cover come from each Song, and Picasso
     * shows the small no-cover image while the cover loads and when loading fails.
     */
    private class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            viewHolder.mSongTitle.setText(mDataSet.get(position).getTitle());
            viewHolder.mSongArtist.setText(mDataSet.get(position).getArtist());
            Picasso.with(getActivity()).load(mDataSet.get(position).getAlbumArt()).placeholder(R.drawable.no_cover_small)
                    .error(R.drawable.no_cover_small).into(viewHolder.mAlbumCover);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);
            return viewHolder;
        }

        /**
         * Each holder registers with mMultiSelector through SwappingHolder, which switches between
         * the two backgrounds set below as selection mode turns on and off.
         */
        public class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView mSongTitle;
            private ImageView mAlbumCover;
            private TextView mSongArtist;

            public ViewHolder(View itemView) {
                super(itemView, mMultiSelector);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                mAlbumCover = (ImageView) itemView.findViewById(R.id.song_album_cover);
                mSongTitle = (TextView) itemView.findViewById(R.id.song_title);
                mSongArtist = (TextView) itemView.findViewById(R.id.song_artist);
                setSelectionModeBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.song_item_selected));
                setDefaultModeBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.song_item_selector));
            }

            @Override
            public void onClick(View v) {
                // tapSelection returns true when the tap was taken as a selection toggle; only
                // outside selection mode does a tap open the song's screen, which is added to the
                // back stack so Back returns here.
                if (!mMultiSelector.tapSelection(this)) {
                    ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new SongFragment(mDataSet.get(getAdapterPosition())))
                            .addToBackStack(null)
                            .commit();
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // The first long-press turns on selection mode, selects this row and switches the
                // toolbar to its selection look; later long-presses only select and never
                // deselect.
                if (!mMultiSelector.isSelectable()) {
                    mMultiSelector.setSelectable(true);
                    mMultiSelector.setSelected(this, true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    autoUpdateMenuItem.setVisible(true);
                } else {
                    mMultiSelector.setSelected(this, true);
                }
                // Returning true consumes the long-press, so no click follows it.
                return true;
            }
        }
    }
}
