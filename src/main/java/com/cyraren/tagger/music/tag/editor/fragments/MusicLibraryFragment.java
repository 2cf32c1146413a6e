/*
 * Builds the music library screen: a backdrop whose drawer holds about and rate entries, a
 * toolbar, and a bottom bar that swaps tab fragments into a child container. onCreateView inflates
 * the layout and wires one backdrop controller to both the toolbar icon and the front sheet. It
 * then either reattaches the tab kept in tabFragment or selects the tracks item. That selection
 * reaches onNavigationItemSelected, which creates the tab, stores it and replaces the container.
 * On API 23 and later, the inner RoundedOutlineProvider clips the front sheet to a shape with
 * rounded top corners.
 */
package com.cyraren.tagger.music.tag.editor.fragments;

import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.common.backdrop.navigation.handler.BackdropToggleListener;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.cyraren.tagger.music.tag.editor.utils.AppRater;
import com.cyraren.tagger.music.tag.editor.views.BackdropFrontLayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

public class MusicLibraryFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until the first bottom-bar pick. It lives on the fragment rather than the view, so it
     * survives the view being inflated again.
     */
    public Fragment tabFragment;

    public BottomNavigationView mBottomNavigation;

    public MenuItem upgradeItem;

    /**
     * A single listener is shared by the toolbar navigation icon and the front sheet's icon, so
     * both open and close the same backdrop.
     */
    public BackdropToggleListener mBackdropController;

    public MusicLibraryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.music_library_fragment, container, false);
        NavigationView navigationView = rootView.findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem navigationItem) {
                // Any other item still falls through to return true, so the drawer treats every
                // tap as handled.
                switch (navigationItem.getItemId()) {
                    case R.id.nav_back_drop_about:
                        ((MainActivity) m()).navigateTo(AboutFragment.newInstance(), true);
                        break;
                    case R.id.nav_back_drop_rate_app:
                        AppRater.showRateDialog(p());
                        break;
                }
                return true;
            }
        });
        upgradeItem = navigationView.getMenu().findItem(R.id.nav_upgrade);
        // Hide the upgrade entry when the app is already upgraded.
        if (((MainActivity)m()).isPremium) {
            upgradeItem.setVisible(false);
        }
        Toolbar toolbar = rootView.findViewById(R.id.app_bar);

        AppCompatActivity activity = (AppCompatActivity) m();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }

        // Set the title.
        toolbar.setTitle(R.string.nav_backdrop_music_library);

        // Attach the Backdrop controller.
        final View backdropBottomSheet = rootView.findViewById(R.id.backdrop_bottom_sheet);
        BackdropFrontLayerView backdropFrontSheet = rootView.findViewById(R.id.backdrop_front_sheet);

        // Created only after both sheets are looked up, since it takes them as arguments along
        // with an easing interpolator and the menu and close icons.
        mBackdropController = new BackdropToggleListener(
                p(), backdropBottomSheet, backdropFrontSheet, new AccelerateDecelerateInterpolator(),
                p().getResources().getDrawable(R.drawable.ic_menu_white_24dp),
                p().getResources().getDrawable(R.drawable.ic_close_white_24dp));

        backdropFrontSheet.setNavigationIconClickListener(mBackdropController);
        toolbar.setNavigationOnClickListener(mBackdropController);
        mBottomNavigation = rootView.findViewById(R.id.bottom_navigation);
        // This must be set before setSelectedItemId further down. That call reaches
        // onNavigationItemSelected only through this listener, and without it no tab would load on
        // the first show.
        mBottomNavigation.setOnNavigationItemSelectedListener(this);

        // Add rounded corners to the front sheet on API 23+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View frontSheet = rootView.findViewById(R.id.backdrop_front_sheet);

            frontSheet.setBackgroundResource(R.drawable.music_library_background_shape);
            // Clipping to the outline applies the rounded shape to the background and to any child
            // drawn inside the sheet.
            frontSheet.setClipToOutline(true);
            frontSheet.setOutlineProvider(new RoundedOutlineProvider());
        }

        // Show the previously chosen tab, or the tracks tab by default.
        if (tabFragment != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();

            if (childFragmentManager == null) {
                throw new NullPointerException();
            }

            final FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            // The stored instance is reused here rather than rebuilt. replace removes whatever
            // already sits in tab_container.
            fragmentTransaction.replace(R.id.tab_container, tabFragment, null);
            fragmentTransaction.commit();

        } else {
            mBottomNavigation.setSelectedItemId(R.id.nav_bottom_tracks);
        }
        return rootView;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The picked tab is held in tabFragment, so a view inflated again shows it again.
        switch (item.getItemId()) {
            case R.id.nav_bottom_tracks:
                tabFragment = TabSongs.newInstance();
                break;
            case R.id.nav_bottom_albums:
                tabFragment = TabAlbums.newInstance();
                break;
            case R.id.nav_bottom_artists:
                tabFragment = TabArtists.newInstance();
                break;
            case R.id.nav_bottom_folders:
                tabFragment = TabFolders.newInstance();
                break;
            default:
                // For an unknown id, false leaves the item unselected in the bar, and tabFragment
                // keeps its previous value.
                return false;
        }
        // Each handled pick creates a fresh tab instance before it is committed.
        final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.tab_container, tabFragment, null);
        fragmentTransaction.commit();
        return true;
    }

    /**
     * This is an inner class rather than a static one because getOutline reads resources through
     * the enclosing fragment.
     */
    public class RoundedOutlineProvider extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            int cornerRadius = getResources().getDimensionPixelSize(R.dimen.backdrop_corner_radius);
            // The height is padded by the radius so the bottom corners fall outside the view and
            // only the top two show as rounded. For example, a radius of 16 on a 400x800 view
            // gives the rect 0,0,400,816.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + cornerRadius, cornerRadius);
        }
    }
}
