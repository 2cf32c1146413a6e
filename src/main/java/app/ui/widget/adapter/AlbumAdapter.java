/*
 * Binds a list of albums to RecyclerView rows that show the album name, artist and cover, and
 * opens an album fragment when a row is clicked. layoutMode is read only when a holder is created,
 * so changing it affects only rows inflated afterwards. The click handler reads the album at the
 * row's current adapter position and hands the new fragment to the row view's context, which must
 * implement FragmentHost. Covers load through Glide with both of its caches turned off.
 */
package app.ui.widget.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.about.AlbumFragment;
import app.ui.widget.FragmentHost;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.cyraren.tagger.music.tag.editor.R;

import java.util.List;

import music.library.model.Album;

public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * 1 selects the horizontal row layout; any other value, including the default 0, selects the
     * vertical one.
     */
    public int layoutMode;
    /**
     * Held by reference, so changes to this list need the matching notify call before RecyclerView
     * sees them.
     */
    public List<Album> albums;

    public AlbumAdapter(List<Album> albums) {
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        viewHolder.nameView.setText(albums.get(position).album);
        viewHolder.artistView.setText(albums.get(position).artist);
        
        // With the memory and disk caches off, the art is decoded again on every bind. The
        // no_album drawable shows while loading and when loading fails.
        Glide.with(viewHolder.coverView)
                .load(albums.get(position).albumArt)
                .placeholder(R.drawable.no_album)
                .error(R.drawable.no_album)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(viewHolder.coverView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (layoutMode == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_item_horizontal, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_item, parent, false);
        }
        return new AlbumViewHolder(view);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView coverView;
        public TextView nameView;
        public TextView artistView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.album_cover);
            nameView = itemView.findViewById(R.id.album_name);
            artistView = itemView.findViewById(R.id.album_artist);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Throws ClassCastException if the row's context does not implement FragmentHost.
            FragmentHost host = (FragmentHost) v.getContext();
            // The position is read at click time, so it follows moves made since the row was
            // bound.
            host.navigateTo(AlbumFragment.newInstance(albums.get(getAdapterPosition())), true);
        }
    }
}
