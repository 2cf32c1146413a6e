/*
 * Drives the main screen of MainActivity through Robolectric and checks which fragment each tap
 * leaves in fragment_container. Every test starts from an activity that is set up and made
 * visible, after permissions are granted and the media store points at the storage root. The
 * shown, library and tab helpers look the current fragment up on every call rather than keeping
 * it, because navigation and recreation replace fragment instances. Each action is followed by
 * TestHost.idle so queued main-looper work runs before the assertions. Premium-gated paths end in
 * upgradeIsRefused, which expects the purchase to fail and premium to stay false.
 */
package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.tracks.tab.AlbumsTabFragment;
import app.tracks.tab.ArtistsTabFragment;
import app.tracks.tab.FoldersTabFragment;
import app.tracks.tab.TracksTabFragment;
import host.TestHost;

/**
 * The main screen (MusicLibraryFragment in MainActivity): its bottom navigation, its backdrop menu
 * and the screens that menu opens, the search action, and the premium check on the Settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The storage and permissions are prepared before the activity is built, because setup()
        // takes it through create, start and resume in one call.
        TestHost.grantPermissions();
        TestHost.mediaStore(TestHost.storageRoot());
        // visible() attaches the window, so views such as the FAQ list are laid out and have child
        // rows without any manual measuring.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        TestHost.idle();
    }

    /**
     * Looked up on each call, since a recreate or a back press leaves any earlier reference
     * pointing at a detached fragment.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private MusicLibraryFragment library() {
        // The cast throws if another screen is on top, so callers use this only while the library
        // is the shown fragment.
        return (MusicLibraryFragment) shown();
    }

    private Fragment tab() {
        // Tabs are held by the library's child fragment manager, not by the activity's, so the
        // activity's manager would not find them.
        return library().getChildFragmentManager().findFragmentById(R.id.tab_container);
    }

    /** Taps an item of the backdrop menu. */
    private void backdropItem(int id) {
        NavigationView navigation = library().getView().findViewById(R.id.navigation_view);
        // performIdentifierAction with no flags runs the item's action as a tap would, without the
        // backdrop having to be opened first.
        navigation.getMenu().performIdentifierAction(id, 0);
        TestHost.idle();
    }

    private AlertDialog latestDialog(int titleRes) {
        // getLatestDialog is the most recent dialog shown in the test; comparing its title tells
        // one dialog from another.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(titleRes), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /** Upgrade on a premium dialog reaches the store, which sells nothing here. */
    private void upgradeIsRefused(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(activity.getString(R.string.premium_purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.premium);
    }

    private RenameSettingsFragment openSettings() {
        backdropItem(R.id.nav_backdrop_settings);
        return (RenameSettingsFragment) shown();
    }

    @Test
    public void eachBottomNavigationItemShowsItsTab() {
        // The fragment's own text is the failure message, so a wrong tab shows which fragment was
        // there instead.
        assertTrue(String.valueOf(tab()), tab() instanceof TracksTabFragment);
        // The two arrays pair up by index; Tracks comes last, so the loop also checks switching
        // back to the tab it started on.
        int[] items = {R.id.nav_bottom_albums, R.id.nav_bottom_artists, R.id.nav_bottom_folders, R.id.nav_bottom_tracks};
        Class<?>[] tabs = {AlbumsTabFragment.class, ArtistsTabFragment.class, FoldersTabFragment.class, TracksTabFragment.class};
        for (int i = 0; i < items.length; i++) {
            library().bottomNavigation.findViewById(items[i]).performClick();
            TestHost.idle();
            assertTrue(String.valueOf(tab()), tabs[i].isInstance(tab()));
            // Being resumed shows the tab went through its full lifecycle, not only that it was
            // added.
            assertTrue(tab().isResumed());
            assertEquals(items[i], library().bottomNavigation.getSelectedItemId());
        }
    }

    @Test
    public void thePickedTabSurvivesRecreation() {
        library().bottomNavigation.findViewById(R.id.nav_bottom_artists).performClick();
        TestHost.idle();
        // recreate builds a new activity instance, so the field is taken again from the controller
        // before any lookup.
        controller.recreate();
        activity = controller.get();
        TestHost.idle();
        assertTrue(String.valueOf(tab()), tab() instanceof ArtistsTabFragment);
        assertEquals(R.id.nav_bottom_artists, library().bottomNavigation.getSelectedItemId());
    }

    @Test
    public void backdropItemsOpenTheirScreens() {
        int[] items = {R.id.nav_backdrop_settings, R.id.nav_backdrop_help, R.id.nav_back_drop_about};
        Class<?>[] screens = {RenameSettingsFragment.class, FaqFragment.class, AboutFragment.class};
        for (int i = 0; i < items.length; i++) {
            backdropItem(items[i]);
            assertTrue(String.valueOf(shown()), screens[i].isInstance(shown()));
            assertTrue(shown().isResumed());
            // Back pops the opened screen, so each loop round starts again from the library.
            activity.onBackPressed();
            TestHost.idle();
            assertTrue(String.valueOf(shown()), shown() instanceof MusicLibraryFragment);
        }

        // The front sheet's icon opens the backdrop; Music library closes it.
        View frontSheet = library().getView().findViewById(R.id.backdrop_front_sheet);
        ((com.cyraren.tagger.music.tag.editor.views.BackdropFrontLayerView) frontSheet).navigationIcon.performClick();
        // Advances the main looper's clock by a second so the front sheet's slide can finish
        // before its offset is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A positive offset means the sheet has slid down to reveal the backdrop menu; Music
        // library then returns it to zero.
        assertTrue(frontSheet.getTranslationY() > 0);
        backdropItem(R.id.nav_backdrop_music_library);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, frontSheet.getTranslationY(), 0f);

        backdropItem(R.id.nav_back_drop_rate_app);
        latestDialog(R.string.nav_back_drop_rate_app);
    }

    @Test
    public void upgradeShowsThePremiumDialogAndTheStoreSellsNothing() {
        backdropItem(R.id.nav_upgrade);
        upgradeIsRefused(latestDialog(R.string.premium_upgrade_title));
        // After the refused purchase the Upgrade item stays in the menu.
        assertTrue(library().upgradeItem.isVisible());
    }

    @Test
    public void searchActionOpensSearch() {
        // clickMenuItem dispatches the item to the activity's options handling, as a tap on the
        // bar would.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        TestHost.idle();
        assertTrue(String.valueOf(shown()), shown() instanceof SearchFragment);
    }

    @Test
    public void faqAnswersOpenOnTap() {
        backdropItem(R.id.nav_backdrop_help);
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertTrue(list.getChildCount() > 0);
        View answer = list.getChildAt(0).findViewById(R.id.expandable_view);
        assertEquals(View.GONE, answer.getVisibility());
        // The row is looked up again after each tap rather than reusing the first answer view,
        // since rebinding may replace the row's views.
        list.getChildAt(0).performClick();
        TestHost.idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.expandable_view).getVisibility());
        list.getChildAt(0).performClick();
        TestHost.idle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.expandable_view).getVisibility());
    }

    @Test
    public void renameFileAsksNonPremiumUsersToUpgrade() {
        // "rename_file" is the preference key as the settings screen registers it.
        SwitchPreferenceCompat renameFile = openSettings().findPreference("rename_file");
        renameFile.performClick();
        TestHost.idle();
        AlertDialog dialog = latestDialog(R.string.premium_feature_alert_title);
        // The switch stays off while the dialog asks for the upgrade, and stays off after the
        // refusal too.
        assertFalse(renameFile.isChecked());
        upgradeIsRefused(dialog);
        assertFalse(renameFile.isChecked());
    }

    @Test
    public void premiumUsersTurnRenameFileOnWithoutUpgrade() {
        // The purchase is completed before the settings screen opens, so the switch sees a premium
        // user from the start.
        activity.billingProcessor.completePurchaseForTest(MainActivity.PREMIUM_PRODUCT_ID);
        SwitchPreferenceCompat renameFile = openSettings().findPreference("rename_file");
        renameFile.performClick();
        TestHost.idle();
        assertTrue(renameFile.isChecked());
        // No dialog was shown at all in this test, so none is the latest.
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        TestHost.idle();
        // Back on the library, a premium user no longer sees the Upgrade item.
        assertFalse(library().upgradeItem.isVisible());
    }

    @Test
    public void fileNamePatternListHoldsTheDefaultPatterns() {
        ListPreference patterns = openSettings().findPreference("file_name_pattern");
        // asList compares element by element, so this checks the entries' order as well as their
        // text.
        assertEquals(Arrays.asList("%ARTIST% - %TITLE%", "%TITLE% - %ARTIST%", "%ARTIST% - %TITLE% (%ALBUM%)",
                "%TRACK%.%TITLE%", "%TRACK%.%TITLE% - %ARTIST%", "%TRACK%.%TITLE% (%ALBUM%) - %ARTIST%"),
                Arrays.asList(patterns.getEntries()));
        // The stored default is the first entry of the list.
        assertEquals("%ARTIST% - %TITLE%", patterns.getValue());
    }
}
