/*
 * Drives the main screen under Robolectric and checks what the Tracks, Albums and Artists tabs
 * list, where a row click leads, and what the Tracks tab's selection bar does. The tracks are real
 * tagged files in a music folder that stub media-store and documents providers serve. Each test
 * writes its tracks and sets permissions before launch, because the activity starts reading the
 * library during setup. The helpers chain: launch builds MainActivity and idles, screen finds the
 * top fragment, tab finds the fragment inside it, list lays a RecyclerView out so that every row
 * exists, and texts and row read those rows.
 */
package app.tracks.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.about.AlbumFragment;
import app.about.EditSingleTrackFragment;
import app.about.MusicLibraryFragment;
import app.media.MediaUtils;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import host.OnlineServicesStub;
import host.TestHost;
import music.tagging.TagData;

/**
 * The library tabs (tracks, albums, artists), the screens they open and the selection bar's
 * actions on the Tracks tab, from the main screen on made-up tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {

    /**
     * The folder every track is written to and that the media-store stub lists. It is rebuilt for
     * each test under the storage root.
     */
    private File music;
    /**
     * Set only by launch, so helpers that read it work only after launch has run.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Tracks go under the root that MediaUtils derives, so the paths the app computes match
        // the files written here.
        music = new File(TestHost.storageRoot(), "Music");
        // The stub is registered before any track is written, and it is what the tabs query.
        TestHost.mediaStore(music);
        TestHost.documents();
    }

    @After
    public void tearDown() {
        // Runs after every test, so a server started by TestHost.online does not outlive the test
        // that needed it.
        TestHost.stopOnline();
    }

    private File track(String name, String artist, String title, String album) throws Exception {
        // The extension after the last dot picks the sample file, so "c.flac" copies the flac
        // sample and "a.mp3" the mp3 one. Every track gets track number 1.
        return TestHost.track(music, name, name.substring(name.lastIndexOf('.') + 1), artist, title, album, "1");
    }

    private void launch() {
        // setup() runs create, start and resume, so the library load is already requested on
        // return. idle then drains the work it posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
    }

    private Fragment screen() {
        // The top-level screen, which changes with navigation: the library, an album, an artist or
        // the single-track editor.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Fragment tab() {
        // Meaningful only while screen() is the library screen, which holds the tabs in this
        // container.
        return screen().getChildFragmentManager().findFragmentById(R.id.tab_container);
    }

    private void openTab(int itemId) {
        // The caller passes a bottom-navigation item id. Idling lets the tab swap commit before
        // the caller reads tab().
        screen().getView().findViewById(itemId).performClick();
        TestHost.idle();
    }

    /** The list, laid out tall enough to hold every row. */
    private static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        // RecyclerView creates child rows only during layout. An exact 1080 by 8000 measure and
        // layout makes every row of these small lists exist for texts and row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /** Each row's text: a header's own, or that of the given view in the row. */
    private static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Walks the attached children in display order, so it sees only the rows that layout
        // created.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows are bare TextViews and are read as they are. Any other row is searched
            // for textId, and a row without that view fails the test with an exception.
            texts.add(String.valueOf(((TextView) (row instanceof TextView ? row : row.findViewById(textId))).getText()));
        }
        return texts;
    }

    private static View row(RecyclerView list, int position) {
        // Positions are adapter positions, so header rows count. After the artist sort, five rows
        // make position 4 the last track.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Fragment fragment, int id) {
        return String.valueOf(((TextView) fragment.getView().findViewById(id)).getText());
    }

    private String selected(int count) {
        // The expected counter text comes from the plural resource with the count as the argument,
        // so the test does not depend on its wording.
        return activity.getResources().getQuantityString(R.plurals.selected_tracks_count, count, count);
    }

    private static AlertDialog answer(int button) {
        // Always takes the newest dialog, so a call must directly follow the click that opened the
        // expected one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is returned after the click so callers can still read its title.
        dialog.getButton(button).performClick();
        TestHost.idle();
        return dialog;
    }

    @Test
    public void tracksTabListsTheTracksAndSortsThemByArtistDescending() throws Exception {
        // Two artists and three tracks. The default list is ordered by title, Banjo, Cello, Drum,
        // with the artists reading Z, A, A.
        track("a.mp3", "Amy Lane", "Cello", "Strings");
        track("b.mp3", "Zed Row", "Banjo", "Frets");
        track("c.flac", "Amy Lane", "Drum", "Strings");
        TestHost.grantPermissions();
        launch();
        assertEquals(Arrays.asList("Banjo", "Cello", "Drum"), texts(list(tab(), R.id.recycler_view), R.id.track_title));
        assertEquals(Arrays.asList("Zed Row", "Amy Lane", "Amy Lane"), texts(list(tab(), R.id.recycler_view), R.id.track_artist));

        // The sort options open from the toolbar menu. The sheet is a child of the tab, so it is
        // found by its tag in the tab's child manager.
        shadowOf(activity).clickMenuItem(R.id.action_sort_options);
        TestHost.idle();
        Fragment sort = tab().getChildFragmentManager().findFragmentByTag("SORT_OPTIONS");
        // Sorting by artist, descending, groups the rows under artist headers: the Z artist's
        // header, Banjo, the A artist's header, Cello, Drum. That is why names and titles mix in
        // one list.
        sort.getView().findViewById(R.id.sort_by_artist).performClick();
        sort.getView().findViewById(R.id.sort_order_descending).performClick();
        sort.getView().findViewById(R.id.apply_button).performClick();
        TestHost.idle();
        // The list is laid out again because the sort replaced the rows.
        RecyclerView rows = list(tab(), R.id.recycler_view);
        assertEquals(Arrays.asList("Zed Row", "Banjo", "Amy Lane", "Cello", "Drum"), texts(rows, R.id.track_title));

        // With two headers and three tracks, position 4 is Drum.
        row(rows, 4).performClick();
        TestHost.idle();
        // The editor replaces the library in the top container and holds the clicked track.
        assertEquals("Drum", ((EditSingleTrackFragment) screen()).track.title);
    }

    /** The system's permission dialog answers the last request for the audio permission. */
    private void answerPermission(int result) {
        // The permission request is sent as an activity-for-result intent, so it is taken from the
        // started intents, and only READ_MEDIA_AUDIO may be asked for.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(names));
        // Replies as the system does: the names and results arrays have one entry each, and
        // RESULT_OK is sent while the grant or denial sits in the results array.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Lets the registered result callback run on the main looper before the caller checks the
        // views.
        TestHost.idle();
    }

    @Test
    public void withoutThePermissionTheWarningShowsAndTheGrantAsksForIt() throws Exception {
        // No permissions are granted before launch, so the tab starts with the warning instead of
        // the list.
        track("a.mp3", "Amy Lane", "Cello", "Strings");
        launch();
        View warning = tab().getView().findViewById(R.id.storage_access_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The user refuses; the system then asks for the rationale.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_MEDIA_AUDIO, true);
        // A denied result leaves the warning shown.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, warning.getVisibility());

        // Because the rationale flag is set, the grant button first shows an explanation dialog,
        // and its positive button sends the request again.
        warning.findViewById(R.id.grant_storage_permission_button).performClick();
        TestHost.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The permission is granted in the package manager as well as in the result, so any check
        // the tab makes agrees with the answer.
        TestHost.grantPermissions();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // The grant hides the warning and loads the one track.
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals(Arrays.asList("Cello"), texts(list(tab(), R.id.recycler_view), R.id.track_title));
    }

    @Test
    public void albumsTabListsTheAlbumsAndOpensOneOnItsTracks() throws Exception {
        // Two albums: Strings with two tracks by one artist, and Frets with one track by the
        // other.
        track("a.mp3", "Amy Lane", "Cello", "Strings");
        track("b.mp3", "Zed Row", "Banjo", "Frets");
        track("c.flac", "Amy Lane", "Drum", "Strings");
        TestHost.grantPermissions();
        launch();
        openTab(R.id.nav_bottom_albums);
        RecyclerView albums = list(tab(), R.id.recycler_view);
        // The albums read Frets then Strings, each with its artist, and there are no header rows
        // here.
        assertEquals(Arrays.asList("Frets", "Strings"), texts(albums, R.id.album_name));
        assertEquals(Arrays.asList("Zed Row", "Amy Lane"), texts(albums, R.id.album_artist));

        // Position 1 is Strings, which opens in its own screen.
        row(albums, 1).performClick();
        TestHost.idle();
        assertTrue(screen() instanceof AlbumFragment);
        assertEquals("Strings", text(screen(), R.id.album_name));
        assertEquals("Amy Lane", text(screen(), R.id.artist_name));
        // The count text for the album's two tracks.
        assertEquals("2 songs", text(screen(), R.id.tracks_count));
        RecyclerView tracks = list(screen(), R.id.recycler_view);
        assertEquals(Arrays.asList("Cello", "Drum"), texts(tracks, R.id.track_title));

        // Row 1 of the album's tracks is Drum, so the editor opens on it.
        row(tracks, 1).performClick();
        TestHost.idle();
        assertEquals("Drum", ((EditSingleTrackFragment) screen()).track.title);
    }

    @Test
    public void artistsTabShowsCountsAndThumbnailAndOpensAnArtist() throws Exception {
        // One artist across two albums and three tracks, which gives the single "2 albums • 3
        // songs" line.
        track("a.mp3", "Nora Vale", "Paper Harbour", "Low Tide Lights");
        track("b.mp3", "Nora Vale", "Salt Letters", "Low Tide Lights");
        track("c.flac", "Nora Vale", "Third Song", "Other Album");
        TestHost.grantPermissions();
        // The online server starts before launch, so the thumbnail lookup the tab makes while
        // loading goes to it.
        TestHost.online();
        launch();
        openTab(R.id.nav_bottom_artists);
        ArtistsTabFragment artists = (ArtistsTabFragment) tab();
        RecyclerView grid = list(artists, R.id.recycler_view);
        assertEquals(Arrays.asList("2 albums \u2022 3 songs"), texts(grid, R.id.artist_tracks_count));
        // The thumbnail comes from background work, so the test polls with waitFor instead of
        // idling once.
        assertTrue(TestHost.waitFor(() -> artists.adapter.artists.get(0).thumbnailUrl != null));
        // The stand-in's picture, kept in the cache ("cache_artist_thumb" is on by default).
        File thumb = new File(artists.adapter.artists.get(0).thumbnailUrl);
        // The thumbnail field holds a local path, a file in the cache dir named after the artist.
        // A non-zero length shows that bytes were written.
        assertEquals(new File(activity.getCacheDir(), "Nora Vale"), thumb);
        assertTrue(thumb.length() > 0);
        // The server records each request path, and this shows that the picture was fetched
        // through the artist image path.
        assertTrue(OnlineServicesStub.requests.stream().anyMatch(r -> r.startsWith("images/artist/")));

        // Position 0 is the only artist in the grid.
        row(grid, 0).performClick();
        TestHost.idle();
        Fragment artist = screen();
        assertTrue(artist instanceof app.about.ArtistFragment);
        // The artist screen has two lists: its albums in one and its tracks in the other.
        assertEquals(Arrays.asList("Low Tide Lights", "Other Album"), texts(list(artist, R.id.albums_recycler_view), R.id.album_name));
        assertEquals(Arrays.asList("Paper Harbour", "Salt Letters", "Third Song"), texts(list(artist, R.id.recycler_view), R.id.track_title));

        // Album row 1 is the second album, and it opens in place of the artist screen.
        row(list(artist, R.id.albums_recycler_view), 1).performClick();
        TestHost.idle();
        assertEquals("Other Album", ((AlbumFragment) screen()).album.album);
    }

    @Test
    public void sixSelectedWithoutPremiumLockEveryAction() throws Exception {
        // Six tracks are enough to show the lock, while the single row selected first does not
        // show it.
        List<File> files = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            files.add(track("t" + i + ".mp3", "Amy Lane", "Song " + i, "Strings"));
        }
        // Kept to show later that no action wrote to the file.
        long modified = files.get(0).lastModified();
        TestHost.grantPermissions();
        // The tree grant is given up front, so no folder-access prompt comes before the premium
        // dialog.
        TestHost.grantTree();
        launch();
        TracksTabFragment tab = (TracksTabFragment) tab();
        // A long click starts selection mode with one row.
        row(list(tab, R.id.recycler_view), 0).performLongClick();
        TestHost.idle();
        assertEquals(selected(1), text(tab, R.id.multiselect_counter));
        View lock = tab.getView().findViewById(R.id.lock_indicator);
        assertEquals(View.GONE, lock.getVisibility());
        // Select all raises the count to six, and the lock appears.
        tab.getView().findViewById(R.id.multiselect_select_all_button).performClick();
        TestHost.idle();
        assertEquals(selected(6), text(tab, R.id.multiselect_counter));
        assertEquals(View.VISIBLE, lock.getVisibility());

        // Each locked action in turn must show the premium dialog and change nothing.
        for (int button : new int[]{R.id.multiselect_autotag_button, R.id.multiselect_edit_button,
                R.id.multiselect_rename_button, R.id.multiselect_delete_button}) {
            tab.getView().findViewById(button).performClick();
            TestHost.idle();
            // Upgrade reaches the store stand-in, which answers unpaid.
            AlertDialog dialog = answer(DialogInterface.BUTTON_POSITIVE);
            // The title check shows that the dialog is the premium alert and not, for example, a
            // delete confirmation.
            assertEquals(activity.getString(R.string.premium_feature_alert_title),
                    String.valueOf(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
            // The selection survives and the library stays on screen after each refusal.
            assertEquals(6, tab.adapter.getSelectedCount());
            assertTrue(screen() instanceof MusicLibraryFragment);
        }
        // The purchase path answered unpaid, so the last toast reports that the purchase is
        // unavailable.
        assertEquals(activity.getString(R.string.premium_purchase_unavailable), ShadowToast.getTextOfLatestToast());
        for (File file : files) {
            assertTrue(file.exists());
        }
        // All files still exist and the first one's modified time is unchanged, so no tag edit,
        // rename or delete ran.
        assertEquals(modified, files.get(0).lastModified());

        // Closing clears the selection and hides the action bar.
        tab.getView().findViewById(R.id.multiselect_close_button).performClick();
        TestHost.idle();
        assertEquals(View.GONE, tab.getView().findViewById(R.id.multiselect_actions_container).getVisibility());
        assertEquals(0, tab.adapter.getSelectedCount());
    }

    @Test
    public void cancelStopsTheDeleteBatchOnTheTracksTab() throws Exception {
        // Five tracks, all of them selected for deletion.
        List<File> files = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            files.add(track("t" + i + ".mp3", "Amy Lane", "Song " + i, "Strings"));
        }
        TestHost.grantPermissions();
        launch();
        TracksTabFragment tab = (TracksTabFragment) tab();
        // The clicks run without idling between them, and the confirmation dialog is shown by the
        // idle that follows.
        row(list(tab, R.id.recycler_view), 0).performLongClick();
        tab.getView().findViewById(R.id.multiselect_select_all_button).performClick();
        tab.getView().findViewById(R.id.multiselect_delete_button).performClick();
        TestHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper's tasks run one by one until the progress sheet shows, so the batch is
        // caught under way (each file's rescan posts the next step).
        DialogFragment sheet = null;
        // Tasks run one at a time, because a full idle would run the whole batch to its end before
        // cancel could be pressed. At most ten tasks run. The fragment and its dialog both have to
        // exist, since the dialog is created later than the fragment.
        for (int i = 0; i < 10 && (sheet == null || sheet.getDialog() == null); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            sheet = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("DELETING_DIALOG");
        }
        // Cancel is pressed while files are still left.
        sheet.getDialog().findViewById(R.id.cancel_button).performClick();
        // The rescan of the file in progress still ends; then nothing more goes.
        assertTrue(TestHost.waitFor(() -> ShadowLog.getLogsForTag("MediaScanner").size()
                == files.stream().filter(file -> !file.exists()).count()));
        // The last track still exists, so the cancel landed before the batch reached it.
        assertTrue(files.get(4).exists());
        // The list must hold exactly the files left on disk: each deleted file was removed from
        // the adapter, and no others were.
        long left = files.stream().filter(File::exists).count();
        assertEquals(left, tab.adapter.getItemCount());
        // Cancelling also removes the progress sheet.
        assertNull(tab.getChildFragmentManager().findFragmentByTag("DELETING_DIALOG"));
    }

    @Test
    public void autoTagWritesTheCataloguedTrackAndLeavesTheOther() throws Exception {
        // One track is known to the catalogue and has a wrong album, so a write is visible. The
        // other is unknown and must stay as it is.
        File found = track("a.mp3", "Nora Vale", "Paper Harbour", "Wrong Album");
        File missing = track("b.mp3", "Nobody Known", "Unlisted Song", "Own Album");
        TestHost.grantPermissions();
        TestHost.online();
        launch();
        TracksTabFragment tab = (TracksTabFragment) tab();
        RecyclerView rows = list(tab, R.id.recycler_view);
        // The long click selects row 0, and in selection mode a plain click adds row 1.
        row(rows, 0).performLongClick();
        row(rows, 1).performClick();
        TestHost.idle();
        // Without a tree grant, auto-tag first shows a prompt, and its positive button opens the
        // folder picker.
        tab.getView().findViewById(R.id.multiselect_autotag_button).performClick();
        TestHost.idle();
        // The files need a tree grant first: the user grants and picks the storage root.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker answers with the storage root tree, which lets the batch start.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, TestHost.treePick());
        TestHost.idle();
        // The search sheet is up at once. waitFor polls until it is gone, which marks the end of
        // the batch.
        assertNotNull(tab.getChildFragmentManager().findFragmentByTag("SEARCHING_TAGS_DIALOG"));
        assertTrue(TestHost.waitFor(() -> tab.getChildFragmentManager().findFragmentByTag("SEARCHING_TAGS_DIALOG") == null));

        // The album and year from the catalogue are read back from the file itself.
        TagData tagged = MediaUtils.readTagInfo(found.getPath());
        assertEquals("Low Tide Lights", tagged.album);
        assertEquals("2014", tagged.year);
        // The unknown track keeps its own album and title.
        TagData untouched = MediaUtils.readTagInfo(missing.getPath());
        assertEquals("Own Album", untouched.album);
        assertEquals("Unlisted Song", untouched.title);
    }
}
