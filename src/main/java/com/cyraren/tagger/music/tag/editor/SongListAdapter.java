/*
 * Shows songs as rows of title, artist and album cover, where a tap opens one song and a long
 * press starts a contextual action mode for picking several rows. All row holders share one
 * MultiSelector. Once the action mode has switched it into selection mode, taps toggle rows
 * instead of opening them. The activity passed in must be an AppCompatActivity, because menus,
 * action modes and fragment transactions go through casts to it.
 */
package com.cyraren.tagger.music.tag.editor;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.cyraren.tagger.music.tag.editor.data.Song;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ViewHolder> {

    private Activity mActivity;
    private List<Song> mDataSet;
    /**
     * One selector for the whole list; each ViewHolder registers with it in its constructor, so
     * every row sees the same selection mode and chosen rows.
     */
    private MultiSelector mMultiSelector = new MultiSelector();
    /**
     * The ModalMultiSelectorCallback base turns selection mode on when the action mode starts, and
     * that is what makes onClick toggle rows.
     */
    private ActionMode.Callback mAutoupdateMode = new ModalMultiSelectorCallback(mMultiSelector) {

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Inflate a menu resource providing context menu items
            super.onCreateActionMode(actionMode, menu);
            MenuInflater inflater = ((AppCompatActivity)mActivity).getMenuInflater();
            inflater.inflate(R.menu.multiselection_list_menu, menu);
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_autoupdate:
                    return true;
                default:
                    return false;
            }
        }
    };

    public SongListAdapter(Activity activity, List<Song> dataSet) {
        mActivity = activity;
        mDataSet = dataSet;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference from the constructor, so the caller's changes show after a
        // notify call.
        return mDataSet.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        viewHolder.mSongTitle.setText(mDataSet.get(i).getTitle());
        viewHolder.mSongArtist.setText(mDataSet.get(i).getArtist());

        // Loads the cover asynchronously into a possibly recycled ImageView, with the small
        // no-cover drawable shown while loading and on failure.
        Picasso.with(mActivity)
                .load(mDataSet.get(i).getAlbumArt())
                .placeholder(R.drawable.no_cover_small)
                .error(R.drawable.no_cover_small)
                .into(viewHolder.mAlbumCover);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.songs_list_item, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public class ViewHolder extends SwappingHolder implements View.OnClickListener,
                                                              View.OnLongClickListener {

        private ImageView mAlbumCover;
        private TextView mSongTitle;
        private TextView mSongArtist;

        public ViewHolder(View v) {
            // Registering with the shared selector makes this holder swap between the two
            // backgrounds set below as selection mode turns on and off.
            super(v, mMultiSelector);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            mAlbumCover = (ImageView)v.findViewById(R.id.song_album_cover);
            mSongTitle = (TextView)v.findViewById(R.id.song_title);
            mSongArtist = (TextView)v.findViewById(R.id.song_artist);

            setSelectionModeBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.song_item_selected));
            setDefaultModeBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.song_item_selector));
        }


        @Override
        public void onClick(View v) {
            // While selection mode is on, tapSelection toggles this row and returns true, so no
            // song opens. Otherwise the song at the current adapter position replaces the
            // container, and back returns to the list.
            if (!mMultiSelector.tapSelection(this)) {
                AppCompatActivity act = (AppCompatActivity)mActivity;
                act.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new SongFragment(mDataSet.get(getAdapterPosition())))
                        .addToBackStack(null)
                        .commit();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A second long press while the mode is on only adds this row: a new action mode
            // would end the old one, and its teardown would clear the selection.
            if (!mMultiSelector.isSelectable()) {
                ((AppCompatActivity)mActivity).startSupportActionMode(mAutoupdateMode);
            }
            // Runs in both cases, so the press that starts the mode also selects its own row.
            mMultiSelector.setSelected(this, true);
            return true;
        }
    }

}
