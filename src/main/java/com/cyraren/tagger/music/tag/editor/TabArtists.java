/*
 * Shows artists as a grid inside a tab, from a list given at construction. When auto-update is on,
 * the list is replaced with all artists from the content resolver once the view is restored. The
 * list and flag are kept in the fragment arguments so a framework-recreated fragment can read them
 * back in onCreate. Rows show a thumbnail, which is either loaded from the artist's URL or,
 * without one, handed to an ArtistThumbGrabber along with the grid's layout manager and the row
 * index. A tap opens an ArtistFragment on the back stack.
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

import com.cyraren.tagger.music.tag.editor.data.Artist;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.utils.ArtistThumbGrabber;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TabArtists extends Fragment {

    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;

    private GridLayoutManager mLayoutManager;
    private ExtendedRecyclerView mRecyclerView;
    private ArtistsAdapter mAdapter;

    /**
     * ArtistsAdapter reads this field on every call, so reassigning it before notifyDataSetChanged
     * changes what is drawn.
     */
    private List<Artist> mDataSet;
    /**
     * True makes onViewStateRestored reload all artists; false keeps the constructor's list.
     */
    private boolean isAutoUpdate;

    /**
     * Used by the framework when it re-creates the fragment; the list and flag come back from the
     * arguments.
     */
    public TabArtists() {
    }

    public TabArtists(List<Artist> dataSet, boolean autoUpdate) {
        mDataSet = dataSet;
        isAutoUpdate = autoUpdate;
        Bundle args = new Bundle();
        // A copy goes into the arguments, so later edits to the caller's list don't reach a
        // recreated fragment.
        args.putSerializable("artists", new ArrayList<>(dataSet));
        args.putBoolean("auto_update", autoUpdate);
        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is null only after the no-argument constructor. In that case the list and flag
        // are read back, and the flag is false if its key is absent.
        if (mDataSet == null) {
            mDataSet = (List<Artist>) getArguments().getSerializable("artists");
            isAutoUpdate = getArguments().getBoolean("auto_update");
        }
        // Lets onOptionsItemSelected receive the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_layout, container, false);

        errorContainer = rootView.findViewById(R.id.error_container);
        errorMassage = (TextView)rootView.findViewById(R.id.error_massage);
        errorButton = (Button)rootView.findViewById(R.id.error_button);

        // An empty list shows the message, with the back button only when the back stack has
        // entries. A non-empty list leaves the container as the layout defines it.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.artists_not_found);
            if (getActivity().getSupportFragmentManager().
                    getBackStackEntryCount() > 0) {
                errorButton.setVisibility(View.VISIBLE);
            } else {
                errorButton.setVisibility(View.GONE);
            }
            // The click pops only if entries exist, so it does nothing on an empty back stack.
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
        // 2; onConfigurationChanged repeats this table.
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

        mAdapter = new ArtistsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        View coloredBackgroundView = rootView.findViewById(R.id.colored_background_view);
        View toolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        View toolbar = getActivity().findViewById(R.id.toolbar);
        // Scrolling this grid drives the activity's toolbar views and this tab's colored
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
            // With entries the click pops and is consumed; with an empty back stack the case falls
            // through to default and the superclass handles it.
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
     * The platform calls this only when the activity handles the change itself, so the grid is
     * adjusted without rebuilding the view.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Top and bottom padding are kept; the side padding comes from the horizontal margin in
        // landscape and the vertical margin in portrait.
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
        // A new span count needs a layout pass before the visible cells move.
        mLayoutManager.requestLayout();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Without auto-update nothing is reloaded, and the list and message from onCreateView stay
        // as they were.
        if (isAutoUpdate) {
            mDataSet = DataHandler.getAllArtists(getActivity().getContentResolver());
            // Must follow the reassignment above so the adapter counts and binds the new list.
            mAdapter.notifyDataSetChanged();

            // An empty reload shows the message, and a non-empty one hides it, so a list that
            // gained artists clears an earlier message.
            if (mDataSet.isEmpty()) {
                errorContainer.setVisibility(View.VISIBLE);
                errorMassage.setText(R.string.artists_not_found);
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

    }

    private class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.mArtist.setText(mDataSet.get(i).getArtist());
            // A count of 1 gives 1 song; 0 gives 0 songs and 5 gives 5 songs.
            String s = " songs";
            if (mDataSet.get(i).getNumberOfTracks() == 1) {
                s = " song";
            }
            viewHolder.mNumberOfTracks.setText(mDataSet.get(i).getNumberOfTracks() + s);
            // Clears the picture this recycled holder showed for its previous artist before one of
            // the branches below sets a new one.
            viewHolder.mArtistThumb.setImageResource(android.R.color.transparent);
            // With no thumbnail URL, the row shows the no-cover image and a grabber is created
            // from the activity, its request queue, this artist, the layout manager and the row
            // index; the activity must be a MainActivity for the cast. The instance isn't kept.
            if (mDataSet.get(i).getArtistThumbURL() == null) {
                viewHolder.mArtistThumb.setImageResource(R.drawable.no_cover_small);
                new ArtistThumbGrabber(TabArtists.this.getActivity(),
                        ((MainActivity)TabArtists.this.getActivity()).getRequestQueue(),
                        mDataSet.get(i),
                        mLayoutManager,
                        i);
            } else {
                // With a URL, Picasso loads it asynchronously and uses the no-cover drawable as
                // placeholder and error image.
                Picasso.with(TabArtists.this.getActivity())
                        .load(mDataSet.get(i).getArtistThumbURL())
                        .placeholder(R.drawable.no_cover_small)
                        .error(R.drawable.no_cover_small)
                        .into(viewHolder.mArtistThumb);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.artists_list_item, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        private class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private ImageView mArtistThumb;
            private TextView mArtist;
            private TextView mNumberOfTracks;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                mArtistThumb = (ImageView)itemView.findViewById(R.id.artist_thumb);
                mArtist = (TextView)itemView.findViewById(R.id.artist_name);
                mNumberOfTracks = (TextView)itemView.findViewById(R.id.artist_number_of_tracks);
            }

            @Override
            public void onClick(View v) {
                // Picks the artist by the holder's current adapter position, opens an
                // ArtistFragment in the shared container and adds it to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new ArtistFragment(mDataSet.get(this.getAdapterPosition())))
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
