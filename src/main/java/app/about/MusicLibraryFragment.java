/*
 * Main library screen built as a backdrop: the back layer holds a navigation menu, and the front
 * sheet holds a bottom navigation bar and a container for the current tab. The toolbar icon and
 * the front sheet icon share one ToggleIconListener that opens and closes the backdrop. Back-layer
 * items close the backdrop, open another screen through MainActivity.navigateTo, show the rate
 * dialog, or show a premium dialog whose confirm button goes to ConfirmClickListener. Bottom items
 * swap the tab in the child fragment manager and record it in activeTab.
 */
package app.about;

import android.graphics.Outline;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import app.media.MediaUtils;
import app.tracks.tab.AlbumsTabFragment;
import app.tracks.tab.ArtistsTabFragment;
import app.tracks.tab.FoldersTabFragment;
import app.tracks.tab.TracksTabFragment;
import app.ui.widget.ToggleIconListener;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.cyraren.tagger.music.tag.editor.views.BackdropFrontLayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;

public class MusicLibraryFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {


    public MenuItem upgradeItem;

    public BottomNavigationView bottomNavigation;

    /**
     * One instance is shared by the toolbar and the front sheet, so both icons toggle the same
     * backdrop and read the same toggled flag.
     */
    public ToggleIconListener navigationToggle;

    /**
     * Belongs to the fragment instance, not to its view, so it outlives a re-created view and lets
     * onCreateView put the same tab back. It is null until a bottom item is first picked.
     */
    public Fragment activeTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the search action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.music_library_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.
                inflate(R.layout.music_library_fragment, container, false);
        final NavigationView navigationView = view.findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem navigationItem) {
                switch (navigationItem.getItemId()) {
                    case R.id.nav_backdrop_music_library:
                        // The library is already shown, so only the open backdrop closes.
                        if (navigationToggle.toggled) {
                            navigationToggle.triggerClick();
                        }
                        break;
                    case R.id.nav_backdrop_settings:
                        ((MainActivity) getActivity()).navigateTo(new RenameSettingsFragment(), true);
                        break;
                    case R.id.nav_backdrop_help:
                        ((MainActivity) getActivity()).navigateTo(new FaqFragment(), true);
                        break;
                    case R.id.nav_back_drop_about:
                        ((MainActivity) getActivity()).navigateTo(new AboutFragment(), true);
                        break;
                    case R.id.nav_back_drop_rate_app:
                        MediaUtils.showRateDialog(getContext(), false);
                        break;
                    case R.id.nav_upgrade:
                        // The negative button has no listener, so it only closes the dialog.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.premium_upgrade_title);
                        builder.setMessage(R.string.premium_upgrade_message);
                        builder.setIcon(R.drawable.ic_diamond_white_24dp);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.upgrade, new ConfirmClickListener(MusicLibraryFragment.this));
                        builder.show();
                        break;
                }
                // Returning true for every id, including ids not handled above, tells the
                // navigation view that the item was handled and may be shown as selected.
                return true;
            }
        });
        Menu navMenu = navigationView.getMenu();
        upgradeItem = navMenu.findItem(R.id.nav_upgrade);
        // Premium users never see the upgrade entry; this check runs each time the view is
        // created.
        if (((MainActivity) getActivity()).premium) {
            upgradeItem.setVisible(false);
        }

        Toolbar toolbar = view.findViewById(R.id.app_bar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }

        toolbar.setTitle(R.string.nav_backdrop_music_library);

        View backdropBottomSheet = view.findViewById(R.id.backdrop_bottom_sheet);
        BackdropFrontLayerView frontSheet = view.findViewById(R.id.backdrop_front_sheet);
        navigationToggle = new ToggleIconListener(
                getContext(),
                backdropBottomSheet,
                frontSheet,
                new AccelerateDecelerateInterpolator(),
                getContext().getResources().getDrawable(R.drawable.ic_menu_white_24dp),
                getContext().getResources().getDrawable(R.drawable.ic_close_white_24dp)
        );
        frontSheet.setNavigationIconClickListener(
                navigationToggle
        );
        toolbar.setNavigationOnClickListener(navigationToggle);

        bottomNavigation = view.findViewById(R.id.bottom_navigation);
        // Bottom-item picks are handled by this fragment's own onNavigationItemSelected below.
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        // This is the same view as frontSheet, looked up again by id. Clipping it to the outline
        // set below gives its content rounded top corners.
        View backContent = view.findViewById(R.id.backdrop_front_sheet);
        backContent.setBackgroundResource(R.drawable.music_library_background_shape);
        backContent.setClipToOutline(true);
        backContent.setOutlineProvider(new BackdropOutlineProvider());


        // Only on a fresh creation, with no saved bundle, does this code put a tab in place; when
        // a bundle is present it attaches nothing to tab_container.
        if (savedInstanceState == null) {
            Log.e("MusicLibraryFragment", "savedInstance == null");
            // activeTab is non-null when this instance already showed a tab in an earlier view,
            // and that same tab object is committed again instead of a new one.
            if (activeTab != null) {
                Log.d("MusicLibraryFragment", "active tab found");
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.tab_container, activeTab, null);
                fragmentTransaction.commit();
            } else {
                Log.e("MusicLibraryFragment", "active tab not found");
                // Selecting the tracks item calls onNavigationItemSelected, which creates the tab,
                // stores it in activeTab and commits it.
                bottomNavigation.setSelectedItemId(R.id.nav_bottom_tracks);
            }
        } else {
            Log.d("MusicLibraryFragment", "savedInstance is not null. Nothing to do");
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            MainActivity activity = (MainActivity) getActivity();
            activity.navigateTo(new SearchFragment(), true);
            return true;
        }
        // Returning false leaves other menu items to other handlers.
        return false;
    }

    /**
     * This override writes nothing into outState and does not call the superclass method.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each pick shows a new tab; activeTab keeps it, so a re-created view shows it again.
        switch (item.getItemId()) {
            case R.id.nav_bottom_tracks:
                activeTab = new TracksTabFragment();
                break;
            case R.id.nav_bottom_albums:
                activeTab = new AlbumsTabFragment();
                break;
            case R.id.nav_bottom_artists:
                activeTab = new ArtistsTabFragment();
                break;
            case R.id.nav_bottom_folders:
                activeTab = new FoldersTabFragment();
                break;
            // Returning false for an unknown id tells the bottom bar not to select that item.
            default:
                return false;
        }
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.tab_container, activeTab, null);
        fragmentTransaction.commit();
        return true;
    }

    // Rounds the top corners of the front sheet; the bottom corners lie below the view.
    public class BackdropOutlineProvider extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            // Example: with a 16 px radius on a 360 by 600 view, the rectangle runs to y 616, so
            // only its top corners fall inside the view and are drawn rounded.
            int cornerRadius = getResources().getDimensionPixelSize(
                    R.dimen.backdrop_corner_radius
            );
            outline.setRoundRect(
                    0,
                    0,
                    view.getWidth(),
                    view.getHeight() + cornerRadius,
                    cornerRadius
            );
        }
    }

}
