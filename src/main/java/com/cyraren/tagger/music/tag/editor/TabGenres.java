/*
 * Shows a grid of genres, each card with its name, a song count and cover thumbnails, and opens
 * that genre's screen when a card is tapped. The fragment and its inner adapter read the same
 * mDataSet list, for both the item count and the binding. onCreateView restores the list from the
 * arguments if needed, picks the column count, and attaches the adapter and a scroll listener tied
 * to the activity's toolbar. onConfigurationChanged then reuses the stored layout manager and
 * recycler view, so it relies on onCreateView having run first.
 */
package com.cyraren.tagger.music.tag.editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.tagger.music.tag.editor.data.Genre;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TabGenres extends Fragment {

    /**
     * Shared with GenresAdapter; null after re-creation until onCreateView restores it.
     */
    private List<Genre> mDataSet;
    private GenresAdapter mAdapter;
    /**
     * Stored so a configuration change can alter the span count of the existing grid.
     */
    private GridLayoutManager mLayoutManager;
    private ExtendedRecyclerView mRecyclerView;
    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;

    /**
     * Used by the framework when it re-creates the fragment; the list comes back from the
     * arguments.
     */
    public TabGenres() {
    }

    /**
     * Keeps the caller's list itself for the adapter to read, and puts an ArrayList copy under
     * "genres" in the arguments so the empty-constructor path can restore it.
     */
    public TabGenres(List<Genre> dataSet) {
        mDataSet = dataSet;
        Bundle args = new Bundle();
        args.putSerializable("genres", new ArrayList<>(dataSet));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                     Bundle savedInstanceState) {
        // Null only when the fragment was built through the empty constructor, so the serialized
        // copy from the arguments is used.
        if (mDataSet == null) {
            mDataSet = (List<Genre>) getArguments().getSerializable("genres");
        }
        final View rootView = inflater.inflate(R.layout.tab_layout, container, false);

        errorContainer = rootView.findViewById(R.id.error_container);
        errorMassage = (TextView) rootView.findViewById(R.id.error_massage);
        errorButton = (Button) rootView.findViewById(R.id.error_button);

        // An empty list shows the genres-not-found text with the button hidden; the grid below is
        // still created and has zero items.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.genres_not_found);
            errorButton.setVisibility(View.GONE);
        }

        mRecyclerView = (ExtendedRecyclerView) rootView.findViewById(R.id.recycler_view);

        // A phone gets 2 columns in portrait and 3 in landscape; a tablet gets 3 and 4.
        if ((getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
            }
        } else {
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 4);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            }
        }
        mRecyclerView.setLayoutManager(mLayoutManager);


        mAdapter = new GenresAdapter();
        mRecyclerView.setAdapter(mAdapter);

        View coloredBackgroundView = rootView.findViewById(R.id.colored_background_view);
        // The toolbar views belong to the activity, so they are looked up there rather than in
        // rootView.
        View toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        View toolbar = getActivity().findViewById(R.id.toolbar);

        // The toolbar is passed in two argument positions, together with the container and this
        // layout's coloured background view.
        mRecyclerView.addOnScrollListener(new ToolbarHidingOnScrollListener(toolbarContainer,
                toolbar, toolbar, coloredBackgroundView));

        return rootView;
    }

    /**
     * Updates the existing grid for the new orientation with the same column table as
     * onCreateView. Left and right padding become the horizontal margin in landscape and the
     * vertical margin otherwise. Top and bottom padding keep their previous values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingBottom = mRecyclerView.getPaddingBottom();
        int padding;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager.setSpanCount(4);
            } else {
                mLayoutManager.setSpanCount(3);
            }
            padding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager.setSpanCount(3);
            } else {
                mLayoutManager.setSpanCount(2);
            }
            padding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        }
        mRecyclerView.setPadding(padding, paddingTop, padding, paddingBottom);
        // Forces a new layout pass so the changed span count and padding are applied.
        mLayoutManager.requestLayout();
    }

    /**
     * Adapts mDataSet to genre cards. The item count is the list's current size, read on each
     * call.
     */
    private class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.ViewHolder> {

        /**
         * Holds one card's views; the listener is set on the whole card, so a tap anywhere on it
         * opens the genre.
         */
        private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView mGenreCount;
            private TextView mGenreName;
            private GridLayout mGridLayout;

            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                mGenreCount = (TextView) itemView.findViewById(R.id.genre_count);
                mGenreName = (TextView) itemView.findViewById(R.id.genre_name);
                mGridLayout = (GridLayout) itemView.findViewById(R.id.album_covers_grid);
                // Registered once per holder at creation, not on each rebind.
                mGridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener
                        (mGridLayout, 0, false));
            }

            @Override
            public void onClick(View v) {
                // The genre is taken from the holder's current adapter position. The new fragment
                // replaces the container and is added to the back stack, so Back returns here.
                GenreFragment genreFragment =
                        new GenreFragment(mDataSet.get(getAdapterPosition()));
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, genreFragment)
                        .addToBackStack(null).commit();

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.genres_list_item, parent, false);
            ViewHolder holder = new ViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mGenreName.setText(mDataSet.get(position).getName());
            String text = " songs";
            // Only a count of exactly 1 is singular: 1 gives "1 song", and 0 gives "0 songs".
            if (mDataSet.get(position).getCount() == 1) text = " song";
            holder.mGenreCount.setText(mDataSet.get(position).getCount() + text);
            // A recycled holder still has the previous genre's thumbnails, so they are cleared
            // before this genre's are added.
            holder.mGridLayout.removeAllViews();
            // Two thumbnails stack in one column; three or more fill two columns, four forming a 2
            // by 2 block.
            if (mDataSet.get(position).getThumbs().size() < 3) {
                holder.mGridLayout.setColumnCount(1);
            } else {
                holder.mGridLayout.setColumnCount(2);
            }
            for (String path : mDataSet.get(position).getThumbs()) {
                View gridItem = LayoutInflater.from(holder.mGridLayout.getContext())
                        .inflate(R.layout.grid_item, holder.mGridLayout, false);
                holder.mGridLayout.addView(gridItem);
                ImageView albumThumb = (ImageView) gridItem.findViewById(R.id.genre_thumb);
                // Each path is loaded asynchronously by Picasso into its own freshly inflated
                // cell, with no placeholder set here.
                Picasso.with(getActivity())
                        .load(path)
                        .into(albumThumb);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }
    }
}
