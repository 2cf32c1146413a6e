/*
 * Shows songs as a one-column list, taken from an artist, a search query or a list passed in, and
 * lets the user run an automatic tag update on several of them. The fragment holds at most one
 * source; which one is set picks the list, the action bar title and what the up button does. A tap
 * on a row opens a SongFragment, and a long press starts selection mode in the shared
 * MultiSelector, which shows the auto-update menu item. That item wraps the chosen songs as
 * MediaFiles and hands them to a MetadataGrabber. The grabber reports back through onLoading and
 * onSuccess, which drive a progress dialog and then leave selection mode.
 */
package com.cyraren.tagger.music.tag.editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.cyraren.tagger.music.tag.editor.data.Artist;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.MediaFile;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.MetadataGrabber;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TabSongs extends Fragment implements MetadataGrabber.OnLoadingListener {

    /**
     * Source artist; when non-null its songs are loaded from the content resolver and its name
     * becomes the action bar title.
     */
    private Artist mArtist;
    /**
     * Search text; used only when mArtist is null, both for the search and as the title.
     */
    private String mQuery;
    /**
     * The list behind the adapter; positions from mMultiSelector and from the view holders index
     * straight into it, so it must not change between selection and use.
     */
    private List<Song> mDataSet;
    private ExtendedRecyclerView mRecyclerView;
    private SongsAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    /**
     * Shared by every ViewHolder and by the menu handlers; its selectable flag is what the code
     * treats as selection mode.
     */
    private MultiSelector mMultiSelector = new MultiSelector();

    /**
     * Set in onCreateOptionsMenu and shown only while selection mode is on; each path that leaves
     * the mode hides it again.
     */
    private MenuItem autoUpdateMenuItem;
    /**
     * The progress dialog and grabber of the current auto-update run; both are replaced each time
     * the menu item starts a new run.
     */
    private MaterialDialog autoUpdateDialog;
    private MetadataGrabber mMetadataGrabber;

    /**
     * Message and back button shown in place of the list when it has no songs.
     */
    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;

    /**
     * Used by the framework when it re-creates the fragment; the source comes back from the
     * arguments.
     */
    public TabSongs() {
    }

    /**
     * Each constructor sets only its own source and leaves the other two null. The null checks
     * further down decide the list, title and back behaviour from that. Each also keeps its
     * source in the arguments for re-creation.
     */
    public TabSongs(Artist artist) {
        mArtist = artist;
        Bundle args = new Bundle();
        args.putSerializable("artist", artist);
        setArguments(args);
    }

    public TabSongs(String query) {
        mQuery = query;
        Bundle args = new Bundle();
        args.putString("query", query);
        setArguments(args);
    }

    /**
     * The list given here is used exactly as passed, and it must not be null, because onCreateView
     * calls isEmpty on it. The arguments get a copy.
     */
    public TabSongs(List<Song> dataSet) {
        mDataSet = dataSet;
        Bundle args = new Bundle();
        args.putSerializable("songs", new ArrayList<>(dataSet));
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three are null only when the no-argument constructor ran, as on re-creation, so the
        // source is read back from the arguments; keys that are not there give null, leaving only
        // the saved source set.
        if (mArtist == null && mQuery == null && mDataSet == null) {
            mArtist = (Artist) getArguments().getSerializable("artist");
            mQuery = getArguments().getString("query");
            mDataSet = (List<Song>) getArguments().getSerializable("songs");
        }
        setHasOptionsMenu(true); // enable this fragment's options menu callbacks
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Artist and query sources are queried again each time the view is built, so the list
        // shows the current media store; a list passed in is kept as it is.
        if (mArtist != null) { // if the artist not null
            mDataSet = DataHandler.getSongsByArtist(
                    getActivity().getContentResolver(), mArtist); // get a list of artist songs
        } else if (mQuery != null) { // if search query not null
            mDataSet = DataHandler.searchSongs(getActivity().getContentResolver(), mQuery);  // get a list of searched songs
        }

        View view = inflater.inflate(R.layout.tab_layout, container, false);

        errorContainer = view.findViewById(R.id.error_container);
        errorMassage = (TextView) view.findViewById(R.id.error_massage);
        errorButton = (Button) view.findViewById(R.id.error_button);

        // The empty case still builds the RecyclerView below, so the list is set up with zero rows
        // behind the error message.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.songs_not_found);

            // if FragmentManager entries greater than 0 (other fragments in the BackStack) then show the button
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                errorButton.setVisibility(View.VISIBLE);
            } else {
                errorButton.setVisibility(View.GONE);
            }

            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stack is checked again at click time, because it may have changed since
                    // the button was shown.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack(); // pop back fragment
                    }
                }
            });
        }

        mRecyclerView = (ExtendedRecyclerView) view.findViewById(R.id.recycler_view);

        // setup RecyclerView
        mLayoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new SongsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        View coloredBackgroundView = view.findViewById(R.id.colored_background_view);

        View toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        View toolbar = getActivity().findViewById(R.id.toolbar);

        // Scrolling the list moves the activity's toolbar views and this fragment's coloured
        // background together.
        mRecyclerView.addOnScrollListener(new ToolbarHidingOnScrollListener(
                toolbarContainer, toolbar, toolbar, coloredBackgroundView));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.multiselection_list_menu, menu);
        autoUpdateMenuItem = menu.findItem(R.id.action_autoupdate);

        // if mMultiSelector is in multi choice mode (showing checkboxes) then
        if (mMultiSelector.isSelectable()) {
            // change the up button to home and show the [autoupdate menu] item
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
            autoUpdateMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //back button behavior in the MultiSelector mode (return to normal mode)
            case android.R.id.home:
                // check if we are in the MultiSelector mode cancel it and back, else behave like back button.
                if (mMultiSelector.isSelectable()) {
                    mMultiSelector.setSelectable(false);
                    mMultiSelector.clearSelections();
                    autoUpdateMenuItem.setVisible(false);
                    if (mArtist != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mArtist.getArtist());
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    } else if (mQuery != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mQuery);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    } else {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
                    }
                    return true;
                } else {
                    // Outside selection mode it acts as back when the stack has entries; otherwise
                    // the default handling runs.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        // pop back fragment on back selected and IF there are another fragments in the BackStack
                        getActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    }
                    return super.onOptionsItemSelected(item);
                }

            //menu options
            case R.id.action_autoupdate:
                List<Integer> selectedPositions = mMultiSelector.getSelectedPositions();
                // Choosing auto-update with nothing selected ends selection mode, restores the
                // title as the home button does, and tells the user with a toast instead of
                // starting a run.
                if (selectedPositions.isEmpty()) {
                    mMultiSelector.setSelectable(false);
                    mMultiSelector.clearSelections();
                    autoUpdateMenuItem.setVisible(false);
                    if (mArtist != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mArtist.getArtist());
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    } else if (mQuery != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mQuery);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    } else {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
                    }
                    Toast.makeText(getActivity(), R.string.no_songs_selected, Toast.LENGTH_LONG).show();
                    return true;
                }

                List<MediaFile> autoUpdateList = new ArrayList<>();

                // Each selected position is looked up in mDataSet and wrapped in a MediaFile that
                // uses the activity's request queue; the cast means the host must be MainActivity.
                for (Integer position :
                        selectedPositions) {
                    autoUpdateList.add(new MediaFile(getActivity(),
                            ((MainActivity) getActivity()).getRequestQueue()
                            , mDataSet.get(position)));
                }

                // show auto update dialog
                mMetadataGrabber = new MetadataGrabber(getActivity(), autoUpdateList, this);
                // The bar is determinate with the number of files as its maximum, so with 3 songs
                // selected onLoading moves it from 0 towards 3.
                autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title(R.string.update_dialog_title)
                        .content(R.string.loading_tags)
                        .progress(false, autoUpdateList.size(), true)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // Cancel stops the grabber first, then ends selection mode and
                                // restores the title the same way as the home button.
                                mMetadataGrabber.cancel();
                                mMultiSelector.setSelectable(false);
                                mMultiSelector.clearSelections();
                                autoUpdateMenuItem.setVisible(false);
                                if (mArtist!= null){
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mArtist.getArtist());
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                                } else if (mQuery != null) {
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mQuery);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                                } else {
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
                                }
                            }
                        })
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // restore MultiSelector state
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // When the menu goes away the title is reset from the source, so the bar does not keep the
        // blank selection-mode look.
        if (mArtist != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mArtist.getArtist());
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
        } else if (mQuery != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mQuery);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Top and bottom padding are kept; only the left and right padding change with
        // orientation.
        int oldTopPadding = mRecyclerView.getPaddingTop();
        int oldBottomPadding = mRecyclerView.getPaddingBottom();

        // Portrait uses the vertical margin for left and right padding and landscape uses the
        // horizontal margin, so switching orientation swaps between the two.
        int paddingDimension = (int) getResources().getDimension(R.dimen.activity_vertical_margin);

        // handle padding adjustment between portrait and landscape mode
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paddingDimension = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        }

        mRecyclerView.setPadding(paddingDimension,
                oldTopPadding, paddingDimension, oldBottomPadding);

        // Asks for a new layout so the changed padding takes effect at once.
        mLayoutManager.requestLayout(); // Extra measure to ensure crisp relayout for mRecyclerView
    }

    @Override
    public void onLoading(int position) {
        // The reported position is used as the progress value as is, against the maximum set when
        // the dialog was built.
        autoUpdateDialog.setProgress(position);
    }

    @Override
    public void onSuccess() {
        // The work is posted through the list's view, so it runs on the main thread, where the
        // dialog, action bar and adapter may be changed.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Closing the dialog and leaving selection mode here mirror the cancel button, but
                // the grabber is not cancelled because it has already finished.
                autoUpdateDialog.cancel();
                mMultiSelector.setSelectable(false);
                mMultiSelector.clearSelections();
                autoUpdateMenuItem.setVisible(false);
                if (mArtist != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mArtist.getArtist());
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                } else if (mQuery != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mQuery);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
                }
                // Rebinding drops the selection backgrounds from the rows; the song list itself is
                // not reloaded here.
                mAdapter.notifyDataSetChanged();
            }
        });


    }

    /**
     * Reads mDataSet on each call, so row count and content follow whatever list the field holds
     * at that moment.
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
            // Album art loads through Picasso; the small no-cover image shows while loading and
            // also when the load fails.
            Picasso.with(TabSongs.this.getActivity())
                    .load(mDataSet.get(position).getAlbumArt())
                    .placeholder(R.drawable.no_cover_small)
                    .error(R.drawable.no_cover_small)
                    .into(viewHolder.mAlbumCover);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.songs_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);

            return viewHolder;
        }

        /**
         * Registered with mMultiSelector through the SwappingHolder constructor, so the selector
         * can change its background between normal and selection mode.
         */
        public class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {

            private ImageView mAlbumCover;
            private TextView mSongTitle;
            private TextView mSongArtist;

            public ViewHolder(View itemView) {
                super(itemView, mMultiSelector);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

                mAlbumCover = (ImageView) itemView.findViewById(R.id.song_album_cover);
                mSongTitle = (TextView) itemView.findViewById(R.id.song_title);
                mSongArtist = (TextView) itemView.findViewById(R.id.song_artist);

                // The selected drawable is used in selection mode and the selector drawable in
                // normal mode.
                setSelectionModeBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.song_item_selected));
                setDefaultModeBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.song_item_selector));
            }

            @Override
            public void onClick(View v) {
                // tapSelection returns false in normal mode, and only then is the song at this row
                // opened; the transaction replaces the container and goes on the back stack, so
                // back returns to this list.
                if (!mMultiSelector.tapSelection(this))
                    // when an item is clicked
                    ((AppCompatActivity) TabSongs.this.getActivity()).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, new SongFragment(
                                    mDataSet.get(getAdapterPosition())))
                            .addToBackStack(null)
                            .commit();
            }

            @Override
            public boolean onLongClick(View v) {
                // when an item is held down
                if (!mMultiSelector.isSelectable()) {
                    mMultiSelector.setSelectable(true);
                    mMultiSelector.setSelected(ViewHolder.this, true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(null);
                    autoUpdateMenuItem.setVisible(true);
                } else
                    mMultiSelector.setSelected(ViewHolder.this, true);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }

        }
    }
}
