/*
 * Shows the songs of one genre as a single-column list built on SongListAdapter, with no selection
 * mode. The genre travels through the fragment arguments: the constructor stores it and onCreate
 * reads it back before onCreateView needs it. onCreateView puts the shared toolbar container back
 * in place, loads the songs, and connects the list to the toolbar-hiding scroll listener. Up pops
 * the back stack. On a configuration change, only the list's horizontal padding is reset.
 */
package com.cyraren.tagger.music.tag.editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyraren.tagger.music.tag.editor.data.DataHandler;
import com.cyraren.tagger.music.tag.editor.data.Genre;
import com.cyraren.tagger.music.tag.editor.data.Song;

import java.io.Serializable;
import java.util.List;

public class GenreFragment
        extends Fragment {

    private SongListAdapter mAdapter;
    private ExtendedRecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private View errorContainer;
    private TextView errorMassage;
    private Button errorButton;
    private View mToolbarContainer;
    private List<Song> mDataSet;
    private Genre mGenre;

    /**
     * Used by the framework when it re-creates the fragment; the genre comes back from the
     * arguments.
     */
    public GenreFragment() {
    }

    /**
     * Keeps the genre under "genre" in the arguments so it comes back after re-creation; the cast
     * throws if the Genre instance is not Serializable.
     */
    public GenreFragment(Genre genre) {
        Bundle args = new Bundle();
        args.putSerializable("genre", (Serializable) genre);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments holding a "genre" entry, as set by the one-argument constructor.
        mGenre = (Genre) getArguments().getSerializable("genre");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(mGenre.getName());
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setSubtitle(null);

        // Gives the activity's toolbar container its primary color. clearAnimation stops any view
        // animation on it, then translationY 0 slides it back to its untranslated position.
        mToolbarContainer = getActivity().findViewById(R.id.toolbar_container);
        mToolbarContainer.setBackgroundResource(R.color.primary_color);
        mToolbarContainer.clearAnimation();
        mToolbarContainer.animate().translationY(0).start();

        View view = inflater.inflate(R.layout.tab_layout,
                container, false);

        // Queried on each view creation, so returning from the back stack reloads the songs.
        mDataSet = DataHandler.getSongsByGenre(getActivity().getContentResolver(), mGenre);

        errorContainer = view.findViewById(R.id.error_container);
        errorMassage = (TextView) view.findViewById(R.id.error_massage);
        errorButton = (Button) view.findViewById(R.id.error_button);

        // With no songs, the error panel appears and its button pops the back stack when there is
        // an entry to pop.
        if (mDataSet.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
            errorMassage.setText(R.string.songs_not_found);
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }

        SlidingTabLayout slidingTabs = (SlidingTabLayout) getActivity().
                findViewById(R.id.sliding_tabs);
        slidingTabs.setVisibility(View.GONE);

        mRecyclerView = (ExtendedRecyclerView) view.findViewById(R.id.recycler_view);

        int spanCount = 1;

        mLayoutManager = new GridLayoutManager(getActivity(), spanCount);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets the same list instance held in mDataSet.
        mAdapter = new SongListAdapter(getActivity(), mDataSet);

        mRecyclerView.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        View coloredBackgroundView = view.findViewById(R.id.colored_background_view);

        mRecyclerView.addOnScrollListener(new ToolbarHidingOnScrollListener(mToolbarContainer,
                toolbar,
                toolbar,
                coloredBackgroundView));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike the folder screen, Up is reported as handled even when the back stack is
                // empty and nothing is popped.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Top and bottom padding are kept as they are; only left and right are replaced.
        int paddingTop = mRecyclerView.getPaddingTop();
        int paddingBottom = mRecyclerView.getPaddingBottom();
        // getDimension gives pixels as a float, and the cast truncates it, so 16.5 px becomes 16.
        // Portrait uses the vertical margin and landscape the horizontal one.
        int padding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            padding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        }
        mRecyclerView.setPadding(padding, paddingTop, padding, paddingBottom);
        // Asks for a new layout so the list is measured again with the new padding.
        mLayoutManager.requestLayout();
    }
}
