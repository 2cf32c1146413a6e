/*
 * Shows a grid of folders, each card with its name, a song count and a small grid of cover
 * thumbnails, and opens that folder's own screen when a card is tapped. The fragment and its inner
 * adapter read the same mDataSet list, for both the item count and the binding. onCreateView must
 * run first: it restores the list from the arguments if needed, builds the layout manager and
 * adapter, and attaches the toolbar scroll listener. onConfigurationChanged then reuses that
 * layout manager to change the column count in place.
 */
package com.cyraren.tagger.music.tag.editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.tagger.music.tag.editor.data.Folder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TabFolders extends Fragment {

    /**
     * Shared with FoldersAdapter. It stays null after framework re-creation until onCreateView
     * reads it back from the arguments.
     */
    private List<Folder> mDataSet;
    private FoldersAdapter mAdapter;
    /**
     * Kept so onConfigurationChanged can change the span count of the live grid instead of
     * building a new manager.
     */
    private GridLayoutManager mLayoutManager;
    private ExtendedRecyclerView mRecyclerView;
    /**
     * The activity's toolbar container, looked up in the activity rather than in this fragment's
     * layout.
     */
    private View mToolbarContainer;
    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;

    /**
     * Used by the framework when it re-creates the fragment; the list comes back from the
     * arguments.
     */
    public TabFolders() {
    }

    /**
     * The list is stored as given and read live by the adapter. Changing it afterwards changes
     * what the grid shows once it rebinds. A copy goes into the arguments for re-creation.
     */
    public TabFolders(List<Folder> dataSet) {
        mDataSet = dataSet;
        Bundle args = new Bundle();
        args.putSerializable("folders", new ArrayList<>(dataSet));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Set only when the list constructor ran; after re-creation through the empty constructor,
        // the serialized copy from the arguments is used instead.
        if (mDataSet == null) {
            mDataSet = (List<Folder>) getArguments().getSerializable("folders");
        }
        final View rootView = inflater.inflate(R.layout.tab_layout, container, false);

        errorContainer = rootView.findViewById(R.id.error_container);
        errorMassage = (TextView) rootView.findViewById(R.id.error_massage);
        errorButton = (Button) rootView.findViewById(R.id.error_button);

        // An empty list shows the not-found message with its button hidden; the grid is still set
        // up below and simply has no items.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.folders_not_found);
            errorButton.setVisibility(View.GONE);
        }

        // Resets the shared toolbar to the primary colour and slides it back to translationY 0, so
        // a toolbar left hidden by scrolling is visible again when this tab opens. Any running
        // view animation is cleared first.
        mToolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        mToolbarContainer.setBackgroundResource(R.color.primary_color);
        mToolbarContainer.clearAnimation();
        mToolbarContainer.animate().translationY(0).start();

        mRecyclerView = (ExtendedRecyclerView) rootView.findViewById(R.id.recycler_view);

        // Column count is 2 for a phone in portrait, 3 for a tablet in portrait, 3 for a phone in
        // landscape and 4 for a tablet in landscape. onConfigurationChanged applies the same
        // table.
        if ((getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
            }
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 4);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            }
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new FoldersAdapter();
        mRecyclerView.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        View coloredBackgroundView = rootView.findViewById(R.id.colored_background_view);

        // The listener receives the toolbar container, the toolbar in two argument positions and
        // the coloured background view from this fragment's layout.
        mRecyclerView.addOnScrollListener(new ToolbarHidingOnScrollListener(mToolbarContainer, toolbar,
                toolbar, coloredBackgroundView));

        return rootView;
    }

    /**
     * Adjusts the existing grid for a new orientation without rebuilding the view. The span count
     * follows the same table as onCreateView. Left and right padding become a margin dimension:
     * the horizontal margin in landscape, the vertical one otherwise. Top and bottom padding keep
     * the values read before the change.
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
        }else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager.setSpanCount(3);
            } else {
                mLayoutManager.setSpanCount(2);
            }
            padding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        }
        mRecyclerView.setPadding(padding, paddingTop, padding, paddingBottom);
        // Makes the new span count and padding take effect on a grid that is already laid out.
        mLayoutManager.requestLayout();
    }

    /**
     * Binds each Folder of mDataSet to a card inflated from genres_list_item. It reads the
     * fragment's list directly, so the list's size is the item count.
     */
    private class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.ViewHolder> {

        /**
         * Caches one card's views and handles taps on the whole card.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView mSongCount;
            private TextView mFolderName;
            private GridLayout mGridLayout;

            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                mSongCount = (TextView) itemView.findViewById(R.id.genre_count);
                mFolderName = (TextView) itemView.findViewById(R.id.genre_name);
                mGridLayout = (GridLayout) itemView.findViewById(R.id.album_covers_grid);
                // Each holder registers its layout listener once, when the holder is created, not
                // on every bind.
                mGridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener
                        (mGridLayout, 0, false));
            }

            @Override
            public void onClick(View v) {
                // Looks up the folder by the holder's current adapter position. Adding the
                // replacement to the back stack lets Back return to this grid.
                FolderFragment folderFragment = new FolderFragment(mDataSet.get(getAdapterPosition()));
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, folderFragment).addToBackStack(null)
                        .commit();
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
            holder.mFolderName.setText(mDataSet.get(position).getName());
            String text = " songs";
            // Only a count of exactly 1 is singular: 1 gives "1 song", while 0 and 5 give "0
            // songs" and "5 songs".
            if (mDataSet.get(position).getCount() == 1) text = " song";
            holder.mSongCount.setText(mDataSet.get(position).getCount() + text);
            // Holders are recycled, so thumbnails from the previously bound folder must be removed
            // before this folder's are added; otherwise they would accumulate.
            holder.mGridLayout.removeAllViews();
            // Fewer than three thumbnails stack in one column; three or more use two columns. Four
            // thumbnails give a 2 by 2 block, and three give two rows with one cell left empty.
            if (mDataSet.get(position).getThumbs().size() < 3) {
                holder.mGridLayout.setColumnCount(1);
            }else {
                holder.mGridLayout.setColumnCount(2);
            }
            for (String path : mDataSet.get(position).getThumbs()) {
                View gridItem = LayoutInflater.from(holder.mGridLayout.getContext())
                        .inflate(R.layout.grid_item, holder.mGridLayout, false);
                holder.mGridLayout.addView(gridItem);
                ImageView albumThumb = (ImageView) gridItem.findViewById(R.id.genre_thumb);
                // Picasso loads each path asynchronously and shows the small no-cover image while
                // loading and when the load fails.
                Picasso.with(getActivity())
                        .load(path)
                        .placeholder(R.drawable.no_cover_small)
                        .error(R.drawable.no_cover_small)
                        .into(albumThumb);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }
    }
}
