/*
 * Shows songs in a RecyclerView, optionally grouped under artist or album header rows, and
 * supports multi-select through the flagged field on each Song. regroup() flattens the songs into
 * items and inserts a header wherever the id changes from one song to the next. View type 0 marks
 * a song row and type 1 a header row. A click outside selection mode opens an edit fragment
 * through the FragmentHost context. A long click enters selection mode, and toggleSelection()
 * flips a song's flag and reports the new count to the SelectionListener, leaving selection mode
 * when the count drops to zero. Covers load either through Glide or through AsyncTasks tracked by
 * position, so recycled rows can drop late results.
 */
package app.ui.widget.adapter;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.about.EditSingleTrackFragment;
import app.media.MediaUtils;
import app.ui.widget.FragmentHost;


import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.views.ForegroundLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import music.library.SortField;
import music.library.model.Album;
import music.library.model.Artist;
import music.library.model.Song;

public class TracksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * A mixed list of Song, Artist and Album objects, replaced with a new list on each regroup().
     */
    public List<Object> items;
    public boolean selectionMode = false;

    /**
     * 1 loads covers with CoverLoadTask, 2 (the default) with Glide, and any other value loads
     * none.
     */
    public int imageMode = 2;

    /**
     * Maps the position a track was bound at to its running cover task; it is filled only in
     * imageMode 1.
     */
    public HashMap<Integer, CoverLoadTask> loadingTasks = new HashMap<>();
    public SortField groupMode;
    /**
     * Long-click selection is wired only when this is non-null at the moment a track holder is
     * created.
     */
    public SelectionListener selectionListener;

    public TracksAdapter(List<Song> items, SortField sortField, SelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;

        // regroup() calls ordinal() on sortField, so it must not be null.
        regroup(items, sortField);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        if (holder.getItemViewType() == 0) // it's track
        {
            Log.d("TracksAdapter", "onBindViewHolder");

            Song song = (Song) items.get(position);
            TrackViewHolder viewHolder = (TrackViewHolder) holder;
            viewHolder.titleView.setText(song.title);
            viewHolder.artistView.setText(song.artist);

            // Only modes 1 and 2 load a cover; any other value leaves the image view untouched.
            switch (imageMode) {
                case 1:
                    // background image loading
                    CoverLoadTask asyncCoverLoadTask = new CoverLoadTask(viewHolder.coverView, position);
                    // Registered so onViewRecycled() can flag the task cancelled when the holder is recycled.
                    loadingTasks.put(position, asyncCoverLoadTask);
                    // execute() runs tasks one after another on AsyncTask's shared serial
                    // executor, so covers arrive in bind order.
                    asyncCoverLoadTask.execute(song);
                    break;
                case 2:
                    // image loading through Glide
                    Glide.with(viewHolder.coverView)
                            .load(song.albumArt)
                            .placeholder(R.drawable.no_album)
                            .error(R.drawable.no_album)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(viewHolder.coverView);
                    break;
            }

            // Both branches set the selected state and the indicator, because holders are reused
            // and would otherwise keep the previous song's state.
            if (!song.flagged) {
                viewHolder.itemView.setSelected(false);
                viewHolder.indicatorView.setVisibility(View.GONE);
            } else {
                viewHolder.itemView.setSelected(true);
                viewHolder.indicatorView.setVisibility(View.VISIBLE);
            }
        } else {
            TitleViewHolder viewHolder = (TitleViewHolder) holder;
            // Headers built by regroup() are always Artist or Album objects, so one of these
            // branches sets the text.
            if (items.get(position) instanceof Artist) {
                Artist artist = (Artist) items.get(position);
                viewHolder.titleView.setText(artist.name);
            } else if (items.get(position) instanceof Album) {
                Album album = (Album) items.get(position);
                viewHolder.titleView.setText(album.album);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // View type 0 is a track row and anything else is a header; these values match those
        // returned by getItemViewType().
        if (viewType == 0) {
            // track
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);

            return new TrackViewHolder(view);
        } else {
            // artist/album header
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_list_item, parent, false);

            return new TitleViewHolder(view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        if (holder.getItemViewType() == 0) // track view with cover
        {
            // The task is found only if this value equals the position it was stored under in onBindViewHolder().
            int position = holder.getLayoutPosition();
            CoverLoadTask task = loadingTasks.get(position);
            if (task != null) task.cancelled = true;

            // The entry is dropped even if the task is still running; its onPostExecute() then
            // sees cancelled and leaves the image alone.
            loadingTasks.remove(position);
        }
    }

    public List<Song> getSelectedTracks()
    {
        // Returns null, not an empty list, outside selection mode; inside it, returns the flagged
        // songs in display order.
        if (!selectionMode) return null;

        List<Song> tracks = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Song && ((Song) items.get(i)).flagged) {
                tracks.add((Song) items.get(i));
            }
        }

        return tracks;
    }

    /**
     * Counts flagged songs whether or not selection mode is on.
     */
    public int getSelectedCount()
    {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Song && ((Song) items.get(i)).flagged) {
                count++;
            }
        }

        return count;
    }

    /**
     * Example: 3 headers and 10 songs flag all 10 songs and report 10. This method does not set
     * selectionMode itself.
     */
    public void selectAll()
    {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Song) {
                ((Song) items.get(i)).flagged = true;
                count++;
            }
        }
        notifyDataSetChanged();

        selectionListener.onSelectionChanged(count);
    }

    public void regroup(List<Song> items, SortField sortField)
    {
        // A new list is built, so the caller must call a notify method afterwards. Flags survive
        // because the same Song objects are reused.
        this.items = new ArrayList<>();

        groupMode = sortField;

        // The switch uses ordinal values, so it depends on SortField's declaration order: 1 groups
        // by artist, 2 by album, and any other value adds no headers.
        switch (groupMode.ordinal()) {
            case 1: // group by artist
                Artist artist = null;
                for (int i = 0; i < items.size(); i++) {
                    // Each song is compared only with the current header. Example: artist ids 5,
                    // 5, 7, 5 give header 5, two songs, header 7, one song, then another header 5
                    // and one song. Input sorted by that id therefore gets one header per group.
                    if (i == 0) {
                        artist = new Artist();
                        artist.id = items.get(i).artistId;
                        artist.name = items.get(i).artist;
                        this.items.add(artist);
                    } else if (artist.id != items.get(i).artistId) {
                        // switch to new artist
                        artist = new Artist();
                        artist.id = items.get(i).artistId;
                        artist.name = items.get(i).artist;
                        this.items.add(artist);
                    }

                    this.items.add(items.get(i));
                }
                break;
            case 2: // group by album
                Album album = null;
                for (int i = 0; i < items.size(); i++) {
                    if (i == 0) {
                        album = new Album();
                        album.id = items.get(i).albumId;
                        album.album = items.get(i).album;
                        this.items.add(album);
                    } else if (album.id != items.get(i).albumId) {
                        // switch to new album
                        album = new Album();
                        album.id = items.get(i).albumId;
                        album.album = items.get(i).album;
                        this.items.add(album);
                    }

                    this.items.add(items.get(i));
                }
                break;
            default:
                // No headers are added, so every item is a Song.
                this.items.addAll(items);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // In TITLE mode every position is treated as a track without checking its type. In other
        // modes, headers get type 1.
        if (groupMode == SortField.TITLE) {
            return 0;
        } else {
            if (items.get(position) instanceof Song) {
                return 0; // track
            } else {
                return 1; // album/artist header
            }
        }
    }

    public void setSelectionMode(boolean enabled)
    {
        // Turning selection off clears each flag and refreshes only the rows that changed; turning
        // it on changes no row.
        if (!enabled) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Song && ((Song) items.get(i)).flagged) {
                    ((Song) items.get(i)).flagged = false;
                    notifyItemChanged(i);
                }
            }
        }

        selectionMode = enabled;
    }

    /**
     * index must point at a Song, or the cast throws ClassCastException.
     */
    public static void toggleSelection(TracksAdapter adapter, int index)
    {
        ((Song) adapter.items.get(index)).flagged = !((Song) adapter.items.get(index)).flagged; // toggle selection
        // A null payload makes this a full rebind, which updates both the selected state and the
        // indicator.
        adapter.notifyItemChanged(index, null); // update view

        // Recounts the whole list on every toggle rather than adjusting a running count.
        int selectedCount = 0;
        for (int i = 0; i < adapter.items.size(); i++) {
            if (adapter.items.get(i) instanceof Song && ((Song) adapter.items.get(i)).flagged) {
                selectedCount++;
            }
        }
        // At zero all flags are already false, so leaving selection mode needs no further row
        // refresh.
        if (selectedCount > 0) {
            adapter.selectionListener.onSelectionChanged(selectedCount);
        } else {
            adapter.selectionMode = false;
            adapter.selectionListener.onSelectionCleared();
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        public ImageView coverView;
        public ImageView indicatorView;
        public TextView titleView;
        public TextView artistView;

        public TrackViewHolder(View itemView)
        {
            super(itemView);

            // Requires the root of the row layout to be a ForegroundLinearLayout; any other root
            // throws ClassCastException here.
            ForegroundLinearLayout foregroundLayout = (ForegroundLinearLayout) itemView;

            coverView = itemView.findViewById(R.id.track_album_cover);
            titleView = itemView.findViewById(R.id.track_title);
            artistView = itemView.findViewById(R.id.track_artist);
            indicatorView = itemView.findViewById(R.id.selector_indicator);

            itemView.setOnClickListener(this);

            if (selectionListener != null) {
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v)
        {
            // Reads the song at the current adapter position, so it follows moves made since
            // binding.
            Song song = (Song) items.get(getAdapterPosition());
            if (!selectionMode) {
                FragmentHost host = (FragmentHost) v.getContext();
                host.navigateTo(EditSingleTrackFragment.newInstance(song), true);
            } else {
                toggleSelection(TracksAdapter.this, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v)
        {
            // onSelectionStarted() fires before the first toggle, so the listener sees selection
            // start and then a count of 1.
            if (!selectionMode) {
                selectionListener.onSelectionStarted();
                selectionMode = true;
            }

            toggleSelection(TracksAdapter.this, getAdapterPosition());
            // Returning true consumes the long click, so onClick() does not also run for this
            // press.
            return true;
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;

        public TitleViewHolder(View itemView)
        {
            super(itemView);

            // The header layout's root must itself be a TextView.
            titleView = (TextView) itemView;
        }
    }

    /**
     * Reads a song's embedded artwork bytes on a background thread, then hands them to Glide on
     * the main thread unless the row was recycled first.
     */
    public class CoverLoadTask extends AsyncTask<Song, Void, byte[]>
    {
        public ImageView imageView;
        public int position;

        /**
         * Set by onViewRecycled() on the main thread and read in onPostExecute(), also on the main
         * thread; it does not stop doInBackground().
         */
        public boolean cancelled = false;

        public CoverLoadTask(ImageView imageView, int position)
        {
            this.imageView = imageView;
            this.position = position;
        }

        @Override
        public void onPreExecute()
        {
            // Shows the placeholder at once so a reused view does not keep the previous song's
            // cover while loading.
            imageView.setImageResource(R.drawable.no_album);
        }

        @Override
        public byte[] doInBackground(Song... params)
        {
            // Only the first song passed to execute() is used.
            String filepath = params[0].path;
            return MediaUtils.readArtwork(new File(filepath));
        }

        @Override
        public void onPostExecute(byte[] bytes)
        {
            // A cancelled task sets no image and leaves the map alone, because onViewRecycled()
            // has already removed its entry.
            if (!cancelled) {
                Glide.with(imageView)
                        .load(bytes)
                        .placeholder(R.drawable.no_album)
                        .error(R.drawable.no_album)
                        .into(imageView);

                // remove task from the loading tasks, unless a newer task holds its position
                loadingTasks.remove(position, this);
            }
        }
    }
}
