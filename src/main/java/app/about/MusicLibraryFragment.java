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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ui.widget.ToggleIconListener;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.cyraren.tagger.music.tag.editor.views.BackdropFrontLayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

public class MusicLibraryFragment extends Fragment implements BottomNavigationView.b_2 {


    public MenuItem upgradeItem;

    public BottomNavigationView bottomNavigation;

    public ToggleIconListener navigationToggle;

    public Fragment activeTab;

    @Override
    public void c0(Bundle savedInstanceState) {
        super.c0(savedInstanceState);
        O0(true);
    }

    @Override
    public void f0(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.music_library_menu, menu);
    }

    @Override
    public View g0(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.
                inflate(R.layout.music_library_fragment, container, false);
        final NavigationView navigationView = view.findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.a_2() {
            @Override
            public boolean onNavigationItemSelected(MenuItem navigationItem) {
                return true;
            }
        });
        Menu navMenu = navigationView.getMenu();
        upgradeItem = navMenu.findItem(R.id.nav_upgrade);
        // Premium users never see the upgrade entry.
        if (((MainActivity) x()).premium) {
            upgradeItem.setVisible(false);
        }

        Toolbar toolbar = view.findViewById(R.id.app_bar);
        b.b.c.g activity = (b.b.c.g) x();
        if (activity != null) {
            activity.w(toolbar);
        }

        toolbar.setTitle(R.string.nav_backdrop_music_library);

        View backdropBottomSheet = view.findViewById(R.id.backdrop_bottom_sheet);
        BackdropFrontLayerView frontSheet = view.findViewById(R.id.backdrop_front_sheet);
        // The toolbar and the front sheet share one toggle, so both navigation icons drive the
        // same backdrop state.
        navigationToggle = new ToggleIconListener(
                A(),
                backdropBottomSheet,
                frontSheet,
                new AccelerateDecelerateInterpolator(),
                A().getResources().getDrawable(R.drawable.ic_menu_white_24dp),
                A().getResources().getDrawable(R.drawable.ic_close_white_24dp)
        );
        frontSheet.setNavigationIconClickListener(
                navigationToggle
        );
        toolbar.setNavigationOnClickListener(navigationToggle);

        bottomNavigation = view.findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        // This finds the same view as frontSheet because the id is the same.
        View backContent = view.findViewById(R.id.backdrop_front_sheet);
        backContent.setBackgroundResource(R.drawable.music_library_background_shape);
        // Clipping to the outline keeps the background and children inside the rounded shape.
        backContent.setClipToOutline(true);
        backContent.setOutlineProvider(new BackdropOutlineProvider());


        // With no saved state, this is a first creation. A held activeTab is re-attached to
        // tab_container. Otherwise the tracks tab is selected in the bottom navigation.
        if (savedInstanceState == null) {
            Log.e("MusicLibraryFragment", "savedInstance == null");
            if (activeTab != null) {
                Log.d("MusicLibraryFragment", "active tab found");
                b.n.b.q fragmentManager = z();
                b.n.b.a_2 fragmentTransaction = new b.n.b.a_2(fragmentManager);
                fragmentTransaction.g(R.id.tab_container, activeTab, null);
                fragmentTransaction.e();
            } else {
                Log.e("MusicLibraryFragment", "active tab not found");
                bottomNavigation.setSelectedItemId(R.id.nav_bottom_tracks);
            }
        } else {
            // When restoring from saved state, neither a tab nor a bottom selection is set here.
            Log.d("MusicLibraryFragment", "savedInstance is not null. Nothing to do");
        }

        return view;
    }

    @Override
    public boolean p0(MenuItem item) {
        int itemId = item.getItemId();
        // Only the search action is handled. Returning false leaves other items to other handlers.
        if (itemId == R.id.action_search) {
            MainActivity activity = (MainActivity) x();
            activity.navigateTo(new SearchFragment(), true);
            return true;
        }
        return false;
    }

    @Override
    public void x0(Bundle outState) {
    }

    // Rounds the top corners of the front sheet; the bottom corners lie below the view.
    public class BackdropOutlineProvider extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            int cornerRadius = J().getDimensionPixelSize(
                    R.dimen.backdrop_corner_radius
            );
            // For a view 500 px high with a 16 px radius, the rect runs from 0 to 516, so only the
            // top corners appear rounded.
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
