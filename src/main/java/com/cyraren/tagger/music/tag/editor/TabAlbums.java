/*
 * Shows albums as a grid inside a tab, in one of two modes. In list mode it shows a given list,
 * optionally reloaded with every album when the view is restored. In artist mode it shows one
 * artist's albums, queried through DataHandler each time the view is built or restored.
 * Constructor values are stored in the fragment arguments, and onCreate reads them back after the
 * framework recreates the fragment. onCreateView builds the grid and the empty-list message,
 * onViewStateRestored reloads the list and redraws, and onConfigurationChanged resizes the grid.
 */
package com.cyraren.tagger.music.tag.editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.tagger.music.tag.editor.data.Album;
import com.cyraren.tagger.music.tag.editor.data.Artist;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TabAlbums extends Fragment {

    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;

    private GridLayoutManager mLayoutManager;
    private ExtendedRecyclerView mRecyclerView;
    private AlbumsAdapter mAdapter;

    /**
     * AlbumsAdapter reads this field on every call, so assigning a new list and calling
     * notifyDataSetChanged is enough to redraw.
     */
    private List<Album> mDataSet;
    /**
     * Set only in artist mode; when set, the list is always re-queried for this artist and
     * isAutoUpdate is ignored.
     */
    private Artist mArtist;

    /**
     * In list mode, true makes onViewStateRestored replace the list with all albums from the
     * content resolver.
     */
    private boolean isAutoUpdate;

    /**
     * Used by the framework when it re-creates the fragment; the list, flag or artist come back
     * from the arguments.
     */
    public TabAlbums() {
    }

    public TabAlbums(List<Album> dataSet, boolean autoUpdate) {
        mDataSet = dataSet;
        isAutoUpdate = autoUpdate;
        Bundle args = new Bundle();
        // Stores a copy, so later changes to the caller's list do not reach a recreated fragment;
        // the element type must be serializable for the bundle to be saved.
        args.putSerializable("albums", new ArrayList<>(dataSet));
        args.putBoolean("auto_update", autoUpdate);
        setArguments(args);
    }

    public TabAlbums(Artist artist) {
        mArtist = artist;
        Bundle args = new Bundle();
        args.putSerializable("artist", artist);
        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are null only after the no-argument constructor. Absent keys come back as
        // null or false: an artist-mode fragment gets mArtist and a null list that onCreateView
        // fills, and a list-mode fragment gets a null mArtist.
        if (mDataSet == null && mArtist == null) {
            mDataSet = (List<Album>) getArguments().getSerializable("albums");
            isAutoUpdate = getArguments().getBoolean("auto_update");
            mArtist = (Artist) getArguments().getSerializable("artist");
        }
        // Without this, onOptionsItemSelected never receives the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Artist mode fills the list here because the empty check just below needs it non-null.
        if (mArtist != null) {
            mDataSet = DataHandler.getAlbumsByArtist(getActivity().getContentResolver(), mArtist);
        }

        View rootView = inflater.inflate(R.layout.tab_layout, container, false);

        errorContainer = rootView.findViewById(R.id.error_container);
        errorMassage = (TextView)rootView.findViewById(R.id.error_massage);
        errorButton = (Button)rootView.findViewById(R.id.error_button);

        // The back button is shown only in artist mode. Nothing here hides the container for a
        // non-empty list; onViewStateRestored does that.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.albums_not_found);
            if (mArtist != null) {
                errorButton.setVisibility(View.VISIBLE);
            } else {
                errorButton.setVisibility(View.GONE);
            }
            // Popping only when there are entries keeps the click harmless on an empty back stack.
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity().getSupportFragmentManager().
                            getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().
                                popBackStack();
                    }
                }
            });
        }

        mRecyclerView = (ExtendedRecyclerView)rootView.findViewById(R.id.recycler_view);


        // Column counts: landscape tablet 4, landscape phone 3, portrait tablet 3, portrait phone
        // 2. onConfigurationChanged applies the same table.
        if (getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 4);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            }
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
            }
        }

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new AlbumsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        View coloredBackgroundView = rootView.findViewById(R.id.colored_background_view);
        View toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        View toolbar = getActivity().findViewById(R.id.toolbar);
        // Scroll events on this grid drive the activity's toolbar views and this tab's colored
        // background through the listener.
        mRecyclerView.addOnScrollListener(
                new ToolbarHidingOnScrollListener(
                        toolbarContainer,
                        toolbar,
                        toolbar,
                        coloredBackgroundView
                )
        );

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home pops the back stack and consumes the click only if entries exist; with an empty
            // back stack the case falls through to default and the superclass decides.
            case android.R.id.home:
                if (getActivity().getSupportFragmentManager().
                        getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().
                            popBackStack();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The platform calls this only when the activity handles the change itself instead of being
     * recreated, so the existing views are adjusted in place.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Top and bottom padding stay as they are. Only the side padding changes: the horizontal
        // margin in landscape and the vertical margin in portrait.
        final int initialTopPadding = mRecyclerView.getPaddingTop();
        final int initialBottomPadding = mRecyclerView.getPaddingBottom();

        int sidePadding;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager.setSpanCount(4);
            } else {
                mLayoutManager.setSpanCount(3);
            }
            sidePadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager.setSpanCount(3);
            } else {
                mLayoutManager.setSpanCount(2);
            }
            sidePadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        }
        mRecyclerView.setPadding(sidePadding, initialTopPadding, sidePadding, initialBottomPadding);
        // A new span count needs a layout pass before the cells already on screen rearrange.
        mLayoutManager.requestLayout();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Artist mode always re-queries, and list mode re-queries all albums only with auto-update
        // on; otherwise the current list stays. The adapter redraws in every case.
        if (mArtist != null) {
            mDataSet = DataHandler.getAlbumsByArtist(getActivity().getContentResolver(), mArtist);
        } else if (isAutoUpdate) {
            mDataSet = DataHandler.getAllAlbums(getActivity().getContentResolver());
        }

        mAdapter.notifyDataSetChanged();

        // Here the back button depends on the back stack having entries, and a non-empty list
        // hides the message container.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.albums_not_found);
            if (getActivity().getSupportFragmentManager().
                    getBackStackEntryCount() > 0) {
                errorButton.setVisibility(View.VISIBLE);
            } else {
                errorButton.setVisibility(View.GONE);
            }
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity().getSupportFragmentManager().
                            getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().
                                popBackStack();
                    }
                }
            });
        } else {
            errorContainer.setVisibility(View.GONE);
        }

    }

    private class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.ViewHolder> {

        public AlbumsAdapter() {}

        @Override
        public int getItemCount() {
            // Reads the fragment's current list, so it follows any reassignment of mDataSet.
            return mDataSet.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.mAlbumName.setText(mDataSet.get(i).getAlbum());
            viewHolder.mAlbumArtist.setText(mDataSet.get(i).getArtist());

            // Same loading as the song rows: async into the recycled view, with the no-cover
            // drawable as placeholder and error image.
            Picasso.with(TabAlbums.this.getActivity())
                    .load(mDataSet.get(i).getAlbumArt())
                    .placeholder(R.drawable.no_cover_small)
                    .error(R.drawable.no_cover_small)
                    .into(viewHolder.mAlbumCover);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.albums_list_item, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private ImageView mAlbumCover;
            private TextView mAlbumName;
            private TextView mAlbumArtist;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                mAlbumCover = (ImageView)itemView.findViewById(R.id.album_cover);
                mAlbumName = (TextView)itemView.findViewById(R.id.album_name);
                mAlbumArtist = (TextView)itemView.findViewById(R.id.album_artist);
            }


            @Override
            public void onClick(View v) {
                // Uses the holder's current adapter position to pick the album, opens an
                // AlbumFragment in the shared container and adds it to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new AlbumFragment(mDataSet.get(this.getAdapterPosition())))
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
