/*
 * Shows the songs of one folder as a single-column list and lets the user pick several of them for
 * an automatic tag update. A tap on a row opens a SongFragment for that song. A long press
 * switches the shared MultiSelector into selection mode and shows the auto-update menu item.
 * Choosing that item turns the selected positions into MediaFile objects and hands them to a
 * MetadataGrabber, with this fragment as its listener. onLoading moves the progress dialog
 * forward, and onSuccess resets selection mode and rebinds the list. onCreate must read the folder
 * before onCreateView uses it, and onCreateOptionsMenu must set autoUpdateMenuItem before any long
 * press or menu click touches it.
 */
package com.cyraren.tagger.music.tag.editor;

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
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.Folder;
import com.cyraren.tagger.music.tag.editor.data.MediaFile;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.MetadataGrabber;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FolderFragment
        extends Fragment
        implements MetadataGrabber.OnLoadingListener {

    private SongsAdapter mAdapter;
    private ExtendedRecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;
    /**
     * Filled in onCreateView; adapter positions and the MultiSelector's selected positions are
     * both indexes into this list.
     */
    private List<Song> mDataSet;
    private Folder mFolder;
    /**
     * Found in onCreateOptionsMenu; every path that leaves selection mode hides it again, and
     * every path that enters selection mode shows it.
     */
    private MenuItem autoUpdateMenuItem;
    private MaterialDialog autoUpdateDialog;
    /**
     * Created anew for each auto-update run and kept in a field so the dialog's Cancel button can
     * reach it.
     */
    private MetadataGrabber mMetadataGrabber;
    /**
     * One selector shared by every row holder; its selectable flag is the switch between normal
     * taps and selection mode.
     */
    private MultiSelector mMultiSelector = new MultiSelector();

    /**
     * Used by the framework when it re-creates the fragment; the folder comes back from the
     * arguments.
     */
    public FolderFragment() {
    }

    /**
     * Stores the folder in the arguments under "folder" so onCreate can read it back, also after
     * the framework re-creates the fragment; the cast throws ClassCastException if the Folder
     * instance is not Serializable.
     */
    public FolderFragment(Folder folder) {
        Bundle args = new Bundle();
        args.putSerializable("folder", (Serializable) folder);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments holding a "folder" entry, as set by the one-argument constructor.
        mFolder = (Folder) getArguments().getSerializable("folder");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The songs are queried every time the view is built, so coming back to this fragment from
        // the back stack loads the list again.
        mDataSet = DataHandler.getSongsByFolder(
                getActivity().getContentResolver(), mFolder);

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(mFolder.getName());
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setSubtitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setLogo(null);

        View view = inflater.inflate(R.layout.tab_layout,
                container, false);

        errorContainer = view.findViewById(R.id.error_container);
        errorMassage = (TextView) view.findViewById(R.id.error_massage);
        errorButton = (Button) view.findViewById(R.id.error_button);

        // With no songs, the error panel appears and its button goes back one step when the back
        // stack has an entry; the list below is still set up, with zero items.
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

        SlidingTabLayout slidingTabs = (SlidingTabLayout) getActivity().
                findViewById(R.id.sliding_tabs);
        // Hides the activity's tab strip while this single list is on screen.
        slidingTabs.setVisibility(View.GONE);

        mRecyclerView = (ExtendedRecyclerView) view.findViewById(R.id.recycler_view);

        // With one span, the GridLayoutManager lays rows out like a plain vertical list.
        int spanCount = 1;

        mLayoutManager = new GridLayoutManager(getActivity(), spanCount);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SongsAdapter();

        mRecyclerView.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        View coloredBackgroundView = view.findViewById(R.id.colored_background_view);
        View toolbarContainer = getActivity().findViewById(R.id.toolbar_container);

        // Hooks the activity's toolbar container and toolbar, plus this layout's colored
        // background view, to the list's scrolling.
        mRecyclerView.addOnScrollListener(new ToolbarHidingOnScrollListener(toolbarContainer,
                toolbar,
                toolbar,
                coloredBackgroundView));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.multiselection_list_menu, menu);
        autoUpdateMenuItem = menu.findItem(R.id.action_autoupdate);
        // If the menu is rebuilt while selection mode is on, this restores the selection-mode
        // action bar (no title) and the visible auto-update item.
        if (mMultiSelector.isSelectable()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setSubtitle(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setLogo(null);
            autoUpdateMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // In selection mode, Up only leaves the mode and restores the folder title. Otherwise
            // it pops the back stack, and it reports the item as unhandled when the stack is
            // empty.
            case android.R.id.home:
                if (mMultiSelector.isSelectable()) {
                    mMultiSelector.setSelectable(false);
                    mMultiSelector.clearSelections();
                    autoUpdateMenuItem.setVisible(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setTitle(mFolder.getName());
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setLogo(null);
                    result = true;
                } else {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        result = true;
                    } else
                        result = false;
                }
                break;
            case R.id.action_autoupdate:
                // These are adapter positions of the checked rows, so they index straight into
                // mDataSet.
                List<Integer> selection = mMultiSelector.getSelectedPositions();
                // With nothing selected, the mode is closed and a toast tells the user, instead of
                // starting an empty update.
                if (selection.isEmpty()) {
                    mMultiSelector.setSelectable(false);
                    mMultiSelector.clearSelections();
                    autoUpdateMenuItem.setVisible(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setTitle(mFolder.getName());
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setLogo(null);
                    Toast.makeText(getActivity(),
                            R.string.no_songs_selected, Toast.LENGTH_LONG).show();
                    result = true;
                } else {
                    // One MediaFile per selected position, in the order getSelectedPositions
                    // returns them; the cast requires the host activity to be a MainActivity,
                    // which supplies the request queue.
                    List<MediaFile> autoUpdateList = new ArrayList<>();
                    for (Integer i : selection)
                        autoUpdateList.add(new MediaFile(
                                getActivity(), ((MainActivity) getActivity()).getRequestQueue(),
                                mDataSet.get(i)));
                    // Passing this as the listener routes the grabber's progress to onLoading and
                    // its completion to onSuccess.
                    mMetadataGrabber = new MetadataGrabber(getActivity(), autoUpdateList, this);
                    // Determinate progress dialog whose maximum is the number of files, so three
                    // selected songs give a bar from 0 to 3 that onLoading advances.
                    autoUpdateDialog = new MaterialDialog.Builder(getActivity())
                            .theme(Theme.LIGHT)
                            .title(R.string.update_dialog_title)
                            .content(R.string.loading_tags)
                            .progress(false, autoUpdateList.size(), true)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    // Cancel stops the grabber and leaves selection mode; the list
                                    // is not rebound here, since notifyDataSetChanged only runs in
                                    // onSuccess.
                                    mMetadataGrabber.cancel();
                                    mMultiSelector.setSelectable(false);
                                    mMultiSelector.clearSelections();
                                    autoUpdateMenuItem.setVisible(false);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                                            .setTitle(mFolder.getName());
                                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                                            .setSubtitle(null);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                                            .setLogo(null);
                                }
                            }).show();
                    result = true;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onLoading(int position) {
        // Sets the bar to the position the grabber reports, on the dialog built in the auto-update
        // branch.
        autoUpdateDialog.setProgress(position);
    }

    @Override
    public void onSuccess() {
        // Posting to the list view runs the reset on the UI thread, whichever thread the grabber
        // calls from.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                autoUpdateDialog.cancel();
                mMultiSelector.setSelectable(false);
                mMultiSelector.clearSelections();
                autoUpdateMenuItem.setVisible(false);
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setTitle(mFolder.getName());
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setSubtitle(null);
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setLogo(null);
                // Rebinds every row from the same mDataSet objects; the songs are not queried
                // again here.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the fragment's mDataSet directly, so it always shows whatever list onCreateView loaded
     * last.
     */
    private class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            viewHolder.mSongTitle.setText(mDataSet.get(position).getTitle());
            viewHolder.mSongArtist.setText(mDataSet.get(position).getArtist());
            // Picasso shows the small no-cover image while the album art loads and also when
            // loading fails.
            Picasso.with(getActivity()).load(mDataSet.get(position).getAlbumArt())
                    .placeholder(R.drawable.no_cover_small)
                    .error(R.drawable.no_cover_small)
                    .into(viewHolder.mAlbumCover);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(
                    viewGroup.getContext())
                    .inflate(R.layout.songs_list_item, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        /**
         * Bound to the shared MultiSelector, so its background swaps between the two drawables set
         * below as selection mode turns on and off.
         */
        public class ViewHolder
                extends SwappingHolder
                implements View.OnClickListener, View.OnLongClickListener {

            private ImageView mAlbumCover;
            private TextView mSongTitle;
            private TextView mSongArtist;

            public ViewHolder(View view) {
                super(view, mMultiSelector);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                mAlbumCover = (ImageView) view.findViewById(R.id.song_album_cover);
                mSongTitle = (TextView) view.findViewById(R.id.song_title);
                mSongArtist = (TextView) view.findViewById(R.id.song_artist);
                setSelectionModeBackgroundDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.song_item_selected));
                setDefaultModeBackgroundDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.song_item_selector));
            }

            @Override
            public void onClick(View v) {
                // tapSelection returns true when selection mode is on and it has toggled this row.
                // Only a tap outside selection mode opens the song, using the row's position at
                // the time of the tap.
                if (!mMultiSelector.tapSelection(this)) {
                    ((AppCompatActivity) getActivity()).getSupportFragmentManager().
                            beginTransaction().
                            replace(R.id.fragment_container, new
                                    SongFragment(mDataSet.get(getAdapterPosition()))).
                            addToBackStack(null).
                            commit();
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // The first long press turns selection mode on and checks this row. Later long
                // presses only check rows; they never uncheck them.
                if (!mMultiSelector.isSelectable()) {
                    mMultiSelector.setSelectable(true);
                    mMultiSelector.setSelected(this, true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setTitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setSubtitle(null);
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setLogo(null);
                    autoUpdateMenuItem.setVisible(true);
                } else
                    mMultiSelector.setSelected(this, true);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        }
    }
}
