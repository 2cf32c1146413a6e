/*
 * Shows a list of Song objects as rows with title, artist and album art, and runs a
 * multiple-selection mode on top of them. Selection is stored on each Song through setSelected,
 * not in the adapter, and getSelectedItems rebuilds the selected list by scanning the data set.
 * Long-pressing a row or calling selectAll switches the mode on, after which plain clicks toggle
 * rows, and setMultipleChoiseMode(false) clears every flag. The MultipleSelectionListener hears
 * each start, stop and selection change, and outside the mode a click opens SongActivity for that
 * song.
 */
package com.cyraren.tagger.music.tag.editor.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.Application;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.BaseActivity;
import com.cyraren.tagger.music.tag.editor.activities.SongActivity;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.cyraren.tagger.music.tag.editor.utils.MultipleSelectionListener;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.ViewHolder> {

    private List<Song> mDataSet;
    private MultipleSelectionListener mMultipleSelectionListener;
    private Activity mActivity;
    /**
     * Whether clicks toggle selection instead of opening a song; changed only through
     * setMultipleChoiseMode so the listener stays informed.
     */
    private boolean multipleChoiseMode;

    public SongsAdapter(Activity activity, MultipleSelectionListener multipleSelectionListener, List<Song> dataSet) {
        mActivity = activity;
        mMultipleSelectionListener = multipleSelectionListener;
        mDataSet = dataSet;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Returns a new list in data-set order on each call, empty when nothing is selected; every
     * song is checked, so cost grows with the data set.
     */
    public List<Song> getSelectedItems() {
        List<Song> selectedSongs = new ArrayList<>();
        for (Song song : mDataSet) {
            if (song.isSelected()) {
                selectedSongs.add(song);
            }
        }
        return selectedSongs;
    }

    public boolean isMultipleChoiseMode() {
        return multipleChoiseMode;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mSongTitle.setText(mDataSet.get(position).getTitle());
        holder.mSongArtist.setText(mDataSet.get(position).getArtist());
        // Picasso loads the album art asynchronously into the recycled ImageView; the placeholder
        // shows while loading, and the same drawable stays when the art is missing or fails to
        // load.
        Picasso.with(holder.mAlbumCover.getContext())
                .load(mDataSet.get(position).getAlbumArt())
                .placeholder(R.drawable.ic_album_no_cover_128)
                .error(R.drawable.ic_album_no_cover_128)
                .into(holder.mAlbumCover);
        // The row's selected look is restored from the Song on every bind, since a recycled view
        // may still carry another song's state.
        holder.mContainer.setSelected(mDataSet.get(position).isSelected());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.songs_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Enters the mode first only if needed, so onStartMultipleSelection is not reported twice,
     * then marks every song and reports the full list once.
     */
    public void selectAll() {
        if (!multipleChoiseMode) {
            setMultipleChoiseMode(true);
        }
        for (Song song: mDataSet) {
            song.setSelected(true);
        }
        notifyDataSetChanged();
        mMultipleSelectionListener.onItemSelected(getSelectedItems());
    }

    /**
     * Only the reference is swapped; the mode flag is kept and selection flags come from the new
     * songs themselves.
     */
    public void setDataSet(List<Song> dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    public void setMultipleChoiseMode(boolean mode) {
        this.multipleChoiseMode = mode;
        // Turning the mode on leaves existing flags alone; turning it off clears all of them and
        // rebinds every row so no row still looks selected.
        if (mode) {
            mMultipleSelectionListener.onStartMultipleSelection();
        } else {
            mMultipleSelectionListener.onStopMultipleSelection();
            for (int i = 0; i < mDataSet.size(); i++) {
                mDataSet.get(i).setSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView mAlbumCover;
        private TextView mSongTitle;
        private TextView mSongArtist;
        private View mContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            mAlbumCover = (ImageView) itemView.findViewById(R.id.song_album_cover);
            mSongTitle = (TextView) itemView.findViewById(R.id.song_title);
            mSongArtist = (TextView) itemView.findViewById(R.id.song_artist);
            mContainer = itemView.findViewById(R.id.container);
        }

        @Override
        public void onClick(View v) {
            // A holder whose row is being removed or not yet laid out has no position, so the
            // click is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                if (multipleChoiseMode) {
                    // Only this row's container view is updated directly rather than rebinding the
                    // row, then the listener gets the recomputed selection.
                    mDataSet.get(getAdapterPosition()).setSelected(!mDataSet.get(getAdapterPosition()).isSelected());
                    mContainer.setSelected(mDataSet.get(getAdapterPosition()).isSelected());
                    mMultipleSelectionListener.onItemSelected(getSelectedItems());
                } else {
                    Intent intent = new Intent(v.getContext(), SongActivity.class);
                    // The song travels as a Serializable extra under the key song, so the Song in
                    // the list must be serializable for SongActivity to receive it.
                    intent.putExtra("song", (Serializable) mDataSet.get(getAdapterPosition()));
                    v.getContext().startActivity(intent);
                    // mActivity must be a BaseActivity here; for non-premium users,
                    // Application.showInterstitialAd runs after SongActivity is started.
                    if (!((BaseActivity) mActivity).mIsPremium) {
                        Application.showInterstitialAd();
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // As in onClick, a holder with no adapter position has no song to select.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            if (!multipleChoiseMode) {
                setMultipleChoiseMode(true);
            }
            // On the first long press the mode starts and the pressed, still unselected song
            // becomes selected, so the listener sees onStartMultipleSelection and then a one-song
            // list. Returning true consumes the press so no click follows.
            mDataSet.get(getAdapterPosition()).setSelected(!mDataSet.get(getAdapterPosition()).isSelected());
            mContainer.setSelected(mDataSet.get(getAdapterPosition()).isSelected());
            mMultipleSelectionListener.onItemSelected(getSelectedItems());
            return true;
        }
    }
}
