/*
 * Shows a grid of artists, either all artists or the results of a search when the fragment was
 * created with a query. onCreateView starts the DataHandler request, builds a grid whose column
 * count and insets depend on orientation and the isTablet flag, and registers a receiver that
 * reruns the request after a scan completes. onResult installs the list and toggles the progress
 * view and the empty-state container. The adapter fetches missing artist thumbnails through
 * ArtistThumbGrabber and rebinds a row when its URL arrives. Tapping a cell opens ArtistActivity
 * for that artist.
 */
package com.cyraren.tagger.music.tag.editor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.Application;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.ArtistActivity;
import com.cyraren.tagger.music.tag.editor.activities.BaseActivity;
import com.cyraren.tagger.music.tag.editor.data.Artist;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.utils.ArtistThumbGrabber;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabArtists extends Fragment implements DataHandler.Listener<Artist> {


    /**
     * Backing list read directly by the adapter. It is replaced by reference in onResult, and
     * thumbnail callbacks compare against whatever list is current.
     */
    private List<Artist> mDataSet = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ArtistsAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    private View progressView;
    private View errorContainer;

    /**
     * A single instance, so onDestroyView unregisters exactly what onCreateView registered.
     */
    private ScanCompletedReceiver mScanCompletedReceiver = new ScanCompletedReceiver();

    public static TabArtists newInstance() {
        return new TabArtists();
    }

    /**
     * Stores the search text under "query"; without it both onCreateView and the receiver load all
     * artists.
     */
    public static TabArtists newInstance(String query) {
        TabArtists tabArtist = new TabArtists();

        Bundle args = new Bundle();
        args.putString("query", query);
        tabArtist.setArguments(args);
        return tabArtist;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int paddingLeft;
        // Only the horizontal padding is recomputed; top and bottom keep their current values.
        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingRight;
        int paddingBottom = mRecyclerView.getPaddingBottom();
        int errorContainerMargin;

        // Landscape has 4 columns on a tablet and 3 on a phone; portrait has 3 and 2. The same
        // table is used in onCreateView.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (getResources().getBoolean(R.bool.isTablet))
                mLayoutManager.setSpanCount(4);
            else mLayoutManager.setSpanCount(3);
            // The int cast drops any fractional pixel, for example 12.75 px becomes 12. The
            // portrait error margin uses getDimensionPixelSize, which rounds instead.
            paddingLeft = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            paddingRight = paddingLeft;
            errorContainerMargin = paddingLeft;
        } else {
            if (getResources().getBoolean(R.bool.isTablet))
                mLayoutManager.setSpanCount(3);
            else mLayoutManager.setSpanCount(2);
            paddingLeft = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            paddingRight = paddingLeft;
            errorContainerMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }

        mRecyclerView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        FrameLayout.LayoutParams params;
        // Requires the error container to sit inside a FrameLayout, otherwise the cast throws.
        params = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        params.rightMargin = errorContainerMargin;
        params.leftMargin = errorContainerMargin;
        errorContainer.setLayoutParams(params);
        // Forces a layout pass so the new span count and padding apply to the rows already laid
        // out.
        mLayoutManager.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the home item to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A "query" argument selects a search; anything else, including no arguments, loads all
        // artists. The receiver makes the same choice.
        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey("query")) {
                DataHandler.searchArtists(args.getString("query"), this);
            } else
                DataHandler.getAllArtists(this);
        } else DataHandler.getAllArtists(this);

        View view = inflater.inflate(R.layout.tab_layout, container, false);

        progressView = view.findViewById(R.id.progress_view);
        // Visible until onResult arrives.
        progressView.setVisibility(View.VISIBLE);

        errorContainer = view.findViewById(R.id.error_container);
        TextView errorMassage = view.findViewById(R.id.error_massage);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        int recyclerViewPadding;
        int errorContainerMargin;
        // The initial span count follows the current orientation, matching what
        // onConfigurationChanged would set.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (getResources().getBoolean(R.bool.isTablet))
                mLayoutManager = new GridLayoutManager(getActivity(), 4);
            else mLayoutManager = new GridLayoutManager(getActivity(), 3);
            recyclerViewPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            errorContainerMargin = recyclerViewPadding;
        } else {
            if (getResources().getBoolean(R.bool.isTablet))
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            else mLayoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerViewPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            errorContainerMargin = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }

        mRecyclerView.setPadding(
                recyclerViewPadding,
                mRecyclerView.getPaddingTop(),
                recyclerViewPadding,
                mRecyclerView.getPaddingBottom()
        );

        FrameLayout.LayoutParams params;
        params = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        params.rightMargin = errorContainerMargin;
        params.leftMargin = errorContainerMargin;
        errorContainer.setLayoutParams(params);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ArtistsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        IntentFilter intentFilter =
                new IntentFilter("com.cyraren.music.tag.editor.SCAN_COMPLETED");

        // Registration is tied to the view's lifetime: it happens here and is undone in
        // onDestroyView.
        getContext().registerReceiver(mScanCompletedReceiver, intentFilter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must match the registration in onCreateView, or unregisterReceiver throws
        // IllegalArgumentException.
        getContext().unregisterReceiver(mScanCompletedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Any item other than home is passed to the default handling; home goes back and is
        // reported as consumed.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public void onResult(List<Artist> data) {

        progressView.setVisibility(View.GONE);

        // The new list replaces the old one. notifyDataSetChanged rebinds all rows, and bindings
        // that request thumbnails then use positions in this new list.
        mDataSet = data;
        mAdapter.notifyDataSetChanged();
        if (mDataSet.isEmpty())
            errorContainer.setVisibility(View.VISIBLE);
        else errorContainer.setVisibility(View.GONE);
    }

    /**
     * Also acts as the thumbnail callback, so replies from ArtistThumbGrabber land here and can
     * refresh single rows.
     */
    private class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ViewHolder> implements
            ArtistThumbGrabber.ArtistThumbListener {

        @Override
        public void onArtistThumbGrabbed(int position, Artist artist, String artistThumbUrl) {
            // position is the adapter position at the time of the request. The URL is stored on
            // the artist the request was made for, and the row is rebound only while that artist
            // is still at that index, since a reload may have replaced the list meanwhile.
            artist.setArtistThumbURL(artistThumbUrl);
            // Example: a reply for position 5 after a reload to 3 artists fails the size check, so
            // only the artist object is updated and no row is rebound.
            if (position < mDataSet.size() && mDataSet.get(position) == artist)
                notifyItemChanged(position);
        }

        @NonNull
        @Override
        public ArtistsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View artistView = inflater.inflate(R.layout.artists_list_item, parent, false);

            ArtistsAdapter.ViewHolder viewHolder = new ArtistsAdapter.ViewHolder(artistView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ArtistsAdapter.ViewHolder holder, int position) {

            holder.mArtist.setText(mDataSet.get(position).getArtist());
            // The track count selects the plural form and is also the format argument, so 1 uses
            // the singular form and 7 the plural form showing 7.
            holder.mNumberOfTracks.setText(getResources().getQuantityString(
                    R.plurals.song,
                    mDataSet.get(position).getNumberOfTracks(),
                    mDataSet.get(position).getNumberOfTracks()
            ));
            // Resets a recycled view's image so the previous artist's picture is cleared before
            // either branch below sets its own.
            holder.mArtistThumb.setImageResource(android.R.color.transparent);
            // Without a known thumbnail URL, show the placeholder and fetch one asynchronously
            if (mDataSet.get(position).getArtistThumbURL() == null) {
                holder.mArtistThumb.setImageResource(R.drawable.ic_album_no_cover_128);
                // Passes both the position and the artist so the callback can check that the row
                // still holds this artist. A row rebound before the URL arrives starts another
                // request, because the URL is still null.
                ArtistThumbGrabber.getArtistThumb(position, mDataSet.get(position), this);
            } else {
                // A URL is already known, so Picasso loads it, with the no-cover drawable shown
                // while loading and on failure.
                Picasso.with(getActivity())
                        .load(mDataSet.get(position).getArtistThumbURL())
                        .placeholder(R.drawable.ic_album_no_cover_128)
                        .error(R.drawable.ic_album_no_cover_128)
                        .into(holder.mArtistThumb);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView mArtistThumb;
            private TextView mArtist;
            private TextView mNumberOfTracks;

            public ViewHolder(View itemView) {
                super(itemView);

                // The holder handles its own clicks and looks up its artist by adapter position at
                // tap time.
                itemView.setOnClickListener(this);

                mArtistThumb = itemView.findViewById(R.id.artist_thumb);
                mArtist = itemView.findViewById(R.id.artist_name);
                mNumberOfTracks = itemView.findViewById(R.id.artist_number_of_tracks);
            }

            @Override
            public void onClick(View v) {
                // A row tapped while the adapter is being refreshed has no position yet.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                Intent intent = new Intent(v.getContext(), ArtistActivity.class);
                // The artist is cast to Serializable to travel as the "artist" Intent extra.
                intent.putExtra("artist", (Serializable) mDataSet.get(getAdapterPosition()));
                v.getContext().startActivity(intent);

                // Assumes the host activity is a BaseActivity; the interstitial ad is shown only
                // when its mIsPremium flag is false.
                if (!((BaseActivity) getActivity()).mIsPremium)
                    Application.showInterstitialAd();
            }
        }
    }

    // Reloads the artists once a media scan has finished.
    private class ScanCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Repeats the original request from the arguments. The progress view is not reshown,
            // so the current grid stays until onResult replaces it.
            Bundle args = getArguments();

            if (args != null) {
                if (args.containsKey("query"))
                    DataHandler.searchArtists(args.getString("query"), TabArtists.this);
                else DataHandler.getAllArtists(TabArtists.this);
            } else DataHandler.getAllArtists(TabArtists.this);
        }
    }
}
