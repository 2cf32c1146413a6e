/*
 * Binds artists to rows showing the name, album and song counts, and a thumbnail fetched lazily.
 * When an artist with no thumbnail URL is bound, the row shows a placeholder and starts a lookup
 * tagged with the row position. The adapter is the lookup's callback: it stores the result on the
 * artist and, for a usable URL, notifies that row with the URL as payload. The three-argument bind
 * then reloads only the image. Clicking a row passes the artist to a new ArtistFragment through
 * the row context's FragmentHost.
 */
package app.ui.widget.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import albumart.search.ArtistThumbCallback;
import albumart.search.ArtistThumbLoader;

import app.about.ArtistFragment;
import app.ui.widget.FragmentHost;

import com.bumptech.glide.Glide;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.cyraren.tagger.music.tag.editor.R;

import java.util.List;

import music.library.model.Artist;

/**
 * thumbnailUrl holds the loaded thumbnail URL. Null means no lookup has been made for that artist yet.
 */
public class ArtistAdapter extends RecyclerView.Adapter implements ArtistThumbCallback {

    /**
     * 1 selects the horizontal row layout; any other value selects the vertical one.
     */
    public int layoutMode;
    /**
     * Copied into each thumbnail loader's cacheEnabled when a lookup starts.
     */
    public boolean loadImages = false;
    public List<Artist> artists;

    public ArtistAdapter(List<Artist> artists) {
        this.artists = artists;
    }

    @Override
    public void onThumbLoaded(int requestId, String url) {
        // requestId is the list index captured when the lookup started, so the URL is stored on
        // whichever artist sits at that index now. A null result keeps thumbnailUrl null, and the
        // next bind starts another lookup.
        artists.get(requestId).thumbnailUrl = url;
        // "not_supported" is stored but triggers no refresh; later binds pass that string to Glide
        // instead of starting a new lookup.
        if (url != null && !url.equals("not_supported")) notifyItemChanged(requestId, url);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArtistViewHolder viewHolder = (ArtistViewHolder) holder;

        viewHolder.nameView.setText(artists.get(position).name);

        // The quantity strings come from the application context rather than the row view's
        // context. Each plural is chosen by its own count, and a space, bullet and space (U+2022)
        // join them.
        String countsText = MusicTagEditorApplication.context.getResources().getQuantityString(R.plurals.albums_count, artists.get(position).albumCount, artists.get(position).albumCount) +
                " \u2022 " +
                MusicTagEditorApplication.context.getResources().getQuantityString(R.plurals.songs_count, artists.get(position).songCount, artists.get(position).songCount);

        viewHolder.tracksCountView.setText(countsText);

        // A null URL means no lookup yet, so the placeholder is set at once because the holder may
        // still show another artist's image.
        if (artists.get(position).thumbnailUrl == null) {
            // load
            viewHolder.thumbView.setImageResource(R.drawable.no_artists);

            // Each bind of an artist without a URL creates a new loader, so binding that row twice
            // before a result arrives starts two lookups.
            ArtistThumbLoader thumbLoader = new ArtistThumbLoader(this);
            thumbLoader.cacheEnabled = loadImages;
            thumbLoader.requestId = position;

            thumbLoader.loadThumb(artists.get(position));
        } else {
            // show thumb
            Glide.with(viewHolder.thumbView)
                    .load(artists.get(position).thumbnailUrl)
                    .placeholder(R.drawable.no_artists)
                    .error(R.drawable.no_artists)
                    .into(viewHolder.thumbView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        ArtistViewHolder viewHolder = (ArtistViewHolder) holder;
        // Only the first payload is checked. A String there comes from onThumbLoaded(); an empty
        // payload list or any other payload leads to a full bind.
        if (!payloads.isEmpty() && payloads.get(0) instanceof String) {
            // just update changed elements
            Glide.with(viewHolder.thumbView)
                    .load(artists.get(position).thumbnailUrl)
                    .placeholder(R.drawable.no_artists)
                    .error(R.drawable.no_artists)
                    .into(viewHolder.thumbView);
        } else {
            onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (layoutMode == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list_item_horizontal, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list_item, parent, false);
        }
        return new ArtistViewHolder(view);
    }

    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumbView;
        public TextView nameView;
        public TextView tracksCountView;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.artist_thumb);
            nameView = itemView.findViewById(R.id.artist_name);
            tracksCountView = itemView.findViewById(R.id.artist_tracks_count);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            FragmentHost fragmentHost;
            // Throws ClassCastException if the row's context does not implement FragmentHost.
            fragmentHost = (FragmentHost) v.getContext();

            Artist artist = artists.get(getAdapterPosition());

            Fragment fragment = new ArtistFragment();
            Bundle args = new Bundle();
            // The whole Artist object goes into the arguments under the key "artist".
            args.putSerializable("artist", artist);
            fragment.setArguments(args);

            fragmentHost.navigateTo(fragment, true);
        }
    }
}
