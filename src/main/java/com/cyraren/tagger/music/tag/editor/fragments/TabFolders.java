/*
 * Shows the device's music folders as a grid of cards inside a fragment tab. onCreateView asks
 * DataHandler for all folders, passing this fragment as the listener, and shows a progress view
 * until onResult swaps in the list and shows or hides the empty-state message. Each card shows the
 * folder's name, song count, an SD card icon and a small inner grid of up to four thumbnails
 * filled by ImageAdapter through Picasso. A receiver registered in onCreateView and unregistered
 * in onDestroyView asks for the folders again whenever the scan-completed broadcast arrives.
 * Tapping a card opens FolderActivity for that folder.
 */
package com.cyraren.tagger.music.tag.editor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.Application;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.BaseActivity;
import com.cyraren.tagger.music.tag.editor.activities.FolderActivity;
import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.Folder;
import com.cyraren.tagger.music.tag.editor.utils.FileUtils;
import com.cyraren.tagger.music.tag.editor.views.SquareImageView;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabFolders extends Fragment implements DataHandler.Listener<Folder> {

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    /**
     * Starts empty so the adapter reports zero items before the first result; onResult replaces
     * the reference rather than filling this list.
     */
    private List<Folder> mDataSet = new ArrayList<>();
    private FoldersAdapter mAdapter;
    private View progressView;
    private View errorContainer;
    /**
     * Created once per fragment instance; registered in each onCreateView and unregistered in each
     * onDestroyView, so the two calls stay paired when the view is rebuilt.
     */
    private ScanCompletedReceiver mScanCompletedReceiver = new ScanCompletedReceiver();

    public static TabFolders newInstance() {
        return new TabFolders();
    }

    /**
     * Repeats the span and margin choices from onCreateView so a configuration change handled
     * without recreation gives the same layout; it uses mRecyclerView and mLayoutManager, so the
     * view must already exist.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int paddingLeft, paddingRight, paddingTop, paddingBottom, errorContainerPadding;

        // Only the horizontal padding changes; the top and bottom padding from the layout are
        // kept.
        paddingTop = mRecyclerView.getPaddingTop();
        paddingBottom = mRecyclerView.getPaddingBottom();

        // Columns by case: landscape tablet 4, landscape phone 3, portrait tablet 3, portrait
        // phone 2.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager.setSpanCount(4);
            } else {
                mLayoutManager.setSpanCount(3);
            }
            paddingLeft = paddingRight = errorContainerPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager.setSpanCount(3);
            } else {
                mLayoutManager.setSpanCount(2);
            }
            // The cast truncates while getDimensionPixelSize rounds, so a 16.6px dimension gives
            // 16 for the list sides but 17 if read the other way.
            paddingLeft = paddingRight = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            errorContainerPadding = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        mRecyclerView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // The cast requires the error container's parent to be a FrameLayout; any other parent
        // type throws ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        lp.rightMargin = lp.leftMargin = errorContainerPadding;
        errorContainer.setLayoutParams(lp);
        // Needed so the new span count is applied to the rows already on screen.
        mLayoutManager.requestLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_layout, container, false);

        // The request is made before the views below are looked up; the list comes back through
        // onResult.
        DataHandler.getAllFolders(this);

        progressView = v.findViewById(R.id.progress_view);
        // Stays visible until onResult hides it.
        progressView.setVisibility(View.VISIBLE);

        errorContainer = v.findViewById(R.id.error_container);
        TextView errorTextView = v.findViewById(R.id.error_massage);
        // The text is set once; onResult decides whether the container is shown.
        errorTextView.setText(R.string.folders_not_found);

        mRecyclerView = v.findViewById(R.id.recycler_view);

        int paddingLeft, paddingRight, errorContainerPadding;

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 4);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            }
            paddingLeft = paddingRight = errorContainerPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
            }
            paddingLeft = paddingRight = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            errorContainerPadding = getResources().getDimensionPixelSize(R.dimen.error_container_vertical_margin);
        }
        mRecyclerView.setPadding(paddingLeft, mRecyclerView.getPaddingTop(), paddingRight, mRecyclerView.getPaddingBottom());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) errorContainer.getLayoutParams();
        lp.rightMargin = lp.leftMargin = errorContainerPadding;
        errorContainer.setLayoutParams(lp);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new FoldersAdapter();
        mRecyclerView.setAdapter(mAdapter);

        IntentFilter filter = new IntentFilter("com.cyraren.music.tag.editor.SCAN_COMPLETED");
        // Each broadcast with this action triggers a fresh folder query via ScanCompletedReceiver.
        getContext().registerReceiver(mScanCompletedReceiver, filter);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here balances the registration in onCreateView; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getContext().unregisterReceiver(mScanCompletedReceiver);
    }

    /**
     * Runs for the first load and again after every scan broadcast; it replaces the whole data set
     * and notifies a full change, and an empty list shows the "folders not found" message.
     */
    @Override
    public void onResult(List<Folder> list) {
        progressView.setVisibility(View.GONE);
        mDataSet = list;
        mAdapter.notifyDataSetChanged();
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
        } else {
            errorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the fragment's mDataSet field directly, so replacing that field and notifying is
     * enough to refresh it.
     */
    private class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.ViewHolder> {

        @Override
        public FoldersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.folders_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(FoldersAdapter.ViewHolder holder, final int position) {
            holder.mFolderName.setText(mDataSet.get(position).getName());
            // The plural resource picks its form from the count and also inserts the count, so 1
            // and 12 get different wording.
            holder.mFolderCount.setText(getResources().getQuantityString(R.plurals.song, mDataSet.get(position).getCount(), mDataSet.get(position).getCount()));

            // Matches ImageAdapter.getCount: fewer than three thumbnails give one cell in one
            // column; three or more give up to four cells in two columns.
            if (mDataSet.get(position).getThumbs().size() < 3) {
                holder.mGridView.setNumColumns(1);
            } else {
                holder.mGridView.setNumColumns(2);
            }

            // A new ImageAdapter per bind keeps a recycled card from showing the previous folder's
            // covers.
            holder.mGridView.setAdapter(new ImageAdapter(mDataSet.get(position)));

            // Below KitKat the icon's visibility is never changed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (FileUtils.isExternalSdCard(mDataSet.get(position).getPath())) {
                    holder.mSdCardIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.mSdCardIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView mFolderCount, mFolderName;
            private GridView mGridView;
            private ImageView mSdCardIcon;

            public ViewHolder(View view) {
                super(view);

                view.setOnClickListener(this);

                this.mFolderCount = (TextView) view.findViewById(R.id.folder_count);
                this.mFolderName = (TextView) view.findViewById(R.id.folder_name);
                this.mGridView = (GridView) view.findViewById(R.id.album_covers_grid);
                this.mSdCardIcon = (ImageView) view.findViewById(R.id.folder_sd_card_icon);

                // With the grid neither clickable nor enabled it does not consume touches, so taps
                // on the thumbnails reach the card's click listener.
                this.mGridView.setClickable(false);
                this.mGridView.setEnabled(false);
            }

            @Override
            public void onClick(View v) {
                // A row tapped while the adapter is being refreshed has no position yet.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Intent intent = new Intent(v.getContext(), FolderActivity.class);
                // FolderActivity receives the tapped folder under the "folder" key.
                intent.putExtra("folder", (Serializable) mDataSet.get(getAdapterPosition()));
                v.getContext().startActivity(intent);
                // The cast requires the host activity to be a BaseActivity; the ad is shown only
                // when its mIsPremium flag is false.
                if (!((BaseActivity) getActivity()).mIsPremium) {
                    Application.showInterstitialAd();
                }
            }
        }

    }

    private class ImageAdapter extends BaseAdapter {

        private Folder folder;

        public ImageAdapter(Folder folder) {
            this.folder = folder;
        }

        /**
         * Examples: 0 or 2 thumbnails give 1 cell, 3 give 3, 4 give 4, and 7 give 4. Every
         * position therefore stays within the thumbnail list when it is non-empty.
         */
        @Override
        public int getCount() {
            if (folder.getThumbs().size() < 3) {
                return 1;
            } else if (folder.getThumbs().size() > 4) {
                return 4;
            } else {
                return folder.getThumbs().size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A recycled view is reused as is; a new one is a SquareImageView that fills the cell
            // width and crops to fill the square.
            if (convertView == null) {
                imageView = new SquareImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }
            // A folder with no thumbnails still gets its single cell, showing the no-cover image.
            if (folder.getThumbs().size() > 0) {
                // Picasso shows the no-cover drawable while loading and keeps it if the load
                // fails.
                Picasso.with(getContext()).load(folder.getThumbs().get(position)).
                        placeholder(R.drawable.ic_album_no_cover_128).error(R.drawable.ic_album_no_cover_128).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_album_no_cover_128);
            }
            return imageView;
        }

    }

    /**
     * Asks for the whole folder list again; the new list reaches onResult and replaces the grid's
     * data.
     */
    private class ScanCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DataHandler.getAllFolders(TabFolders.this);
        }

    }

}
