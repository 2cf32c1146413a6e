/*
 * Shows a grid of albums: every album, the albums of one artist, or the results of a search,
 * chosen by which newInstance factory built the fragment. onCreateView starts the DataHandler
 * request before it builds the views. onResult later installs the returned list, hides the
 * progress view and shows the error container only when the list is empty. The column count and
 * the horizontal insets depend on orientation and the isTablet flag; they are set in onCreateView
 * and again in onConfigurationChanged. A receiver registered with the view reruns the same request
 * when the scan-completed broadcast arrives. Tapping a cell opens AlbumActivity for that album.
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
import com.cyraren.tagger.music.tag.editor.activities.AlbumActivity;
import com.cyraren.tagger.music.tag.editor.activities.BaseActivity;
import com.cyraren.tagger.music.tag.editor.data.Album;
import com.cyraren.tagger.music.tag.editor.data.Artist;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabAlbums extends Fragment implements DataHandler.Listener<Album> {

    /**
     * Backing list for the adapter. It starts empty so getItemCount is 0 before the first result,
     * and onResult swaps in the listener's list by reference.
     */
    private List<Album> mDataSet = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private AlbumsAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    private View progressView;
    private View errorContainer;

    /**
     * Created once with the fragment, so the instance unregistered in onDestroyView is the same
     * one registered in onCreateView.
     */
    private ScanCompletedReceiver mScanCompletedReceiver = new ScanCompletedReceiver();

    /**
     * Set only when the arguments hold an artist, both on first load and on each scan-completed
     * refresh.
     */
    private Artist mArtist;

    public static TabAlbums newInstance() {
        return new TabAlbums();
    }

    /**
     * Only the "artist" key is put here, so onCreateView falls through the "query" check and loads
     * that artist's albums.
     */
    public static TabAlbums newInstance(Artist artist) {
        TabAlbums tabAlbums = new TabAlbums();

        Bundle args = new Bundle();
        args.putSerializable("artist", artist);
        tabAlbums.setArguments(args);
        return tabAlbums;
    }

    /**
     * The "query" key is checked first wherever the arguments are read, so a search always wins
     * over an artist.
     */
    public static TabAlbums newInstance(String searchQuery) {
        TabAlbums tabAlbums = new TabAlbums();

        Bundle args = new Bundle();
        args.putString("query", searchQuery);
        tabAlbums.setArguments(args);
        return tabAlbums;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int paddingLeft;
        // Top and bottom padding are kept as they are; only the left and right insets change with
        // orientation.
        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingRight;
        int paddingBottom = mRecyclerView.getPaddingBottom();
        int errorContainerMargin;

        // Landscape gets one more column than portrait: 4 or 3 on a tablet, 3 or 2 on a phone.
        // This is the same table onCreateView uses.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (getResources().getBoolean(R.bool.isTablet))
                mLayoutManager.setSpanCount(4);
            else mLayoutManager.setSpanCount(3);
            // The cast truncates a fractional pixel size, for example 16.5 px becomes 16. The
            // portrait error margin instead uses getDimensionPixelSize, which rounds.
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
        // The cast requires the error container's parent to be a FrameLayout; any other parent
        // makes it throw ClassCastException.
        params = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        params.rightMargin = errorContainerMargin;
        params.leftMargin = errorContainerMargin;
        errorContainer.setLayoutParams(params);
        // Asks for a new layout pass so the changed span count and padding are applied to the
        // cells already on screen.
        mLayoutManager.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive onOptionsItemSelected for the home
        // item.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A query takes precedence over an artist, and no arguments or neither key means all
        // albums. The receiver repeats this same choice, so both must be changed together.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("query")) {
                DataHandler.searchAlbums(args.getString("query"), this);
            } else if (args.containsKey("artist")) {
                mArtist = (Artist) args.getSerializable("artist");
                DataHandler.getAlbumsByArtist(mArtist, this);
            } else
                DataHandler.getAllAlbums(this);
        } else DataHandler.getAllAlbums(this);

        View view = inflater.inflate(R.layout.tab_layout, container, false);

        progressView = view.findViewById(R.id.progress_view);
        // Stays visible until onResult hides it.
        progressView.setVisibility(View.VISIBLE);

        errorContainer = view.findViewById(R.id.error_container);
        TextView errorMassage = view.findViewById(R.id.error_massage);
        // Only the text is set here; onResult decides whether the container is visible.
        errorMassage.setText(R.string.albums_not_found);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        int recyclerViewPadding;
        int errorContainerMargin;
        // The initial grid follows the activity's current orientation so the first layout matches
        // what onConfigurationChanged would produce.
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
        mAdapter = new AlbumsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        IntentFilter intentFilter =
                new IntentFilter("com.cyraren.music.tag.editor.SCAN_COMPLETED");

        // Registered each time the view is created and paired with the unregister call in
        // onDestroyView, so refreshes only run while the views exist.
        getContext().registerReceiver(mScanCompletedReceiver, intentFilter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must match the registration in onCreateView; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getContext().unregisterReceiver(mScanCompletedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Only the home (Up) item is handled here, by going back; it returns true to mark the item
        // consumed.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public void onResult(List<Album> data) {

        progressView.setVisibility(View.GONE);

        // The list is replaced, not merged. notifyDataSetChanged rebinds every row, and an empty
        // result leaves the grid blank with the error container shown.
        mDataSet = data;
        mAdapter.notifyDataSetChanged();
        if (mDataSet.isEmpty())
            errorContainer.setVisibility(View.VISIBLE);
        else errorContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the enclosing fragment's mDataSet on every call, so a new list from onResult takes
     * effect as soon as it is notified.
     */
    private class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.ViewHolder> {

        public AlbumsAdapter() {

        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            final Context context = parent.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View albumView = inflater.inflate(R.layout.albums_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder(albumView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            holder.mAlbumName.setText(mDataSet.get(position).getAlbum());
            holder.mAlbumArtist.setText(mDataSet.get(position).getArtist());

            // Loads the album art URI into the cover; the no-cover drawable is shown while loading
            // and also when loading fails.
            Picasso.with(getActivity())
                    .load(mDataSet.get(position).getAlbumArt())
                    .placeholder(R.drawable.ic_album_no_cover_128)
                    .error(R.drawable.ic_album_no_cover_128)
                    .into(holder.mAlbumCover);
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView mAlbumCover;
            private TextView mAlbumName;
            private TextView mAlbumArtist;

            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                mAlbumCover = itemView.findViewById(R.id.album_cover);
                mAlbumName = itemView.findViewById(R.id.album_name);
                mAlbumArtist = itemView.findViewById(R.id.album_artist);
            }

            @Override
            public void onClick(View v) {
                // A row tapped while the adapter is being refreshed has no position yet.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                Intent intent = new Intent(v.getContext(), AlbumActivity.class);
                // The adapter position indexes the current list. The album is cast to Serializable
                // to fit the Intent extra under "album".
                intent.putExtra("album", (Serializable) mDataSet.get(getAdapterPosition()));
                v.getContext().startActivity(intent);

                // Assumes the host activity is a BaseActivity; an interstitial ad is shown only
                // when its mIsPremium flag is false.
                if (!((BaseActivity) getActivity()).mIsPremium)
                    Application.showInterstitialAd();
            }
        }
    }

    // Reloads the albums once a media scan has finished.
    private class ScanCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The progress view is not shown again here, so the old grid stays visible until
            // onResult delivers the reloaded list.
            Bundle args = getArguments();

            if (args != null) {
                if (args.containsKey("query")) {
                    DataHandler.searchAlbums(args.getString("query"), TabAlbums.this);
                } else if (args.containsKey("artist")) {
                    mArtist = (Artist) args.getSerializable("artist");
                    DataHandler.getAlbumsByArtist(mArtist, TabAlbums.this);
                } else
                    DataHandler.getAllAlbums(TabAlbums.this);
            } else DataHandler.getAllAlbums(TabAlbums.this);
        }
    }
}
