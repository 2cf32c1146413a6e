/*
 * Drives MainActivity under Robolectric through the Folders tab, over a Music folder holding three
 * tracks, a text file and an empty subfolder, with the media store, documents provider and
 * permissions set up before each test. openMusicFolder walks from the tab into the volume and then
 * into Music, and the helpers reach the nested fragments and read list rows and breadcrumbs by
 * their view ids. Tests select files by long-press and taps, press the selection bar's buttons and
 * answer dialogs, then check the files on disk, the list, the screen shown and the action mode.
 * Asynchronous work is awaited through TestHost.idle and TestHost.waitFor.
 */
package app.tracks.tab;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.about.EditTrackFragment;
import app.about.EditSingleTrackFragment;
import app.about.MusicLibraryFragment;
import app.about.RenameTracksFragment;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import host.MediaStoreStub;
import host.TestHost;

/**
 * The Folders tab from the main screen: browsing a volume and its folders, opening a file in the
 * editor, and the selection bar's actions in the folder browser.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowseTest {

    private File music;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        File root = TestHost.storageRoot();
        music = new File(root, "Music");
        TestHost.track(root, "Music/a.mp3", "mp3", "Nora Vale", "Paper Harbour", "Demo Tape", "1");
        TestHost.track(root, "Music/b.flac", "flac", "Ann Other", "Not Catalogued", "Nowhere", "2");
        TestHost.track(root, "Music/c.mp3", "mp3", "Kato Reyes", "Glass Garden", "Night Botany", "7");
        // notes.txt is not audio and must never be listed; Live is an empty folder that still
        // lists, ahead of the files.
        new File(music, "notes.txt").createNewFile();
        new File(music, "Live").mkdirs();
        // The media store is set up after the tracks exist, over the same Music folder.
        TestHost.mediaStore(music);
        TestHost.documents();
        TestHost.grantPermissions();
    }

    @After
    public void tearDown() {
        // Releases 100 permits, so any scan still blocked in SlowScanStore can finish once the
        // test is over.
        SlowScanStore.scans.release(100);
        TestHost.stopOnline();
    }

    /** The system's media store whose scanner finishes a scan only when the test lets it. */
    public static class SlowScanStore extends MediaStoreStub {
        /**
         * Starts with no permits: each scan_file call blocks until the test releases one.
         */
        static final Semaphore scans = new Semaphore(0);

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // acquireUninterruptibly blocks the calling thread; every other method passes straight
            // through to the normal store.
            if ("scan_file".equals(method)) scans.acquireUninterruptibly();
            return super.call(method, arg, extras);
        }
    }

    /** Starts the app, opens the Folders tab and enters the volume and its Music folder. */
    private void openMusicFolder() throws Exception {
        // setup takes the activity through its start lifecycle, and idle lets posted work run
        // before the tab is clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        activity.findViewById(R.id.nav_bottom_folders).performClick();
        TestHost.idle();
        // Each wait is for the row the next step clicks, since the listing loads asynchronously.
        assertTrue(TestHost.waitFor(() -> row("Internal SD card") != null));
        row("Internal SD card").performClick();
        assertTrue(TestHost.waitFor(() -> row("Music") != null));
        row("Music").performClick();
        assertTrue(TestHost.waitFor(() -> row("a.mp3") != null));
    }

    private FoldersTabFragment tab() {
        // The fragments are nested: the activity's container holds the library, the library's
        // child manager holds the tab, and the tab's child manager holds the folder browser.
        Fragment library = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (FoldersTabFragment) library.getChildFragmentManager().findFragmentById(R.id.tab_container);
    }

    private FolderFragment browser() {
        return (FolderFragment) tab().getChildFragmentManager().findFragmentById(R.id.folder_fragment_container);
    }

    /** The names the shown folder lists, folders and files, in order. */
    private List<String> names() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.track_file_name);
            // Folder rows have no track_file_name view, so their folder name view is read instead.
            if (name == null) name = list.getChildAt(i).findViewById(R.id.folder_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** The shown folder's row with that name, or null. */
    private View row(String name) {
        // Null until the whole chain of fragments and the browser's view exists, so waitFor can
        // call this before the screen is built.
        if (tab() == null || browser() == null || browser().getView() == null) return null;
        int index = names().indexOf(name);
        // Only rows currently bound as children of the RecyclerView can be found.
        return index < 0 ? null : list().getChildAt(index);
    }

    private RecyclerView list() {
        return browser().getView().findViewById(R.id.recycler_view);
    }

    /** The breadcrumb bar's entries: "home" for the root's icon, then the folder names. */
    private List<String> crumbs() {
        RecyclerView bar = tab().getView().findViewById(R.id.subheader_recycler_view);
        List<String> crumbs = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView name = bar.getChildAt(i).findViewById(R.id.folder_name);
            // The root crumb shows an icon and hides its name view, so a hidden name reads as
            // "home".
            crumbs.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "home");
        }
        return crumbs;
    }

    private AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an AlertDialog that is still showing, so a dismissed
        // dialog is never read.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int buttonId) {
        // Buttons are looked up in the browser's view, where the selection bar's buttons are
        // found.
        browser().getView().findViewById(buttonId).performClick();
        TestHost.idle();
    }

    /** Long-presses the first file, taps the others: the user selects these files. */
    private void select(String... files) {
        // The long press starts selection, so the taps that follow add files instead of opening
        // them.
        row(files[0]).performLongClick();
        TestHost.idle();
        for (int i = 1; i < files.length; i++) {
            row(files[i]).performClick();
            TestHost.idle();
        }
    }

    private Fragment shownScreen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void enteringTheVolumeAndAFolderListsItsAudioFilesAndATapOpensTheEditor() throws Exception {
        openMusicFolder();
        // The folder comes first, then the audio files by name, and notes.txt is left out.
        assertEquals(Arrays.asList("Live", "a.mp3", "b.flac", "c.mp3"), names());
        assertEquals(Arrays.asList("home", "Internal SD card", "Music"), crumbs());

        // The volume's breadcrumb leads back up to it.
        ((RecyclerView) tab().getView().findViewById(R.id.subheader_recycler_view)).getChildAt(1).performClick();
        assertTrue(TestHost.waitFor(() -> row("Music") != null));
        assertEquals(Arrays.asList("home", "Internal SD card"), crumbs());
        row("Music").performClick();
        assertTrue(TestHost.waitFor(() -> row("b.flac") != null));

        row("b.flac").performClick();
        TestHost.idle();
        assertTrue(shownScreen() instanceof EditSingleTrackFragment);
        // The editor gets the tapped file's path in its "file_path" argument and fills the title
        // field from that file's tags once they load.
        assertEquals(new File(music, "b.flac").getPath(), shownScreen().getArguments().getString("file_path"));
        TextView title = activity.findViewById(R.id.title_edit_text);
        assertTrue(TestHost.waitFor(() -> "Not Catalogued".equals(title.getText().toString())));
    }

    @Test
    public void withoutThePermissionTheWarningsGrantAsksAgainAndAGrantShowsTheVolume() throws Exception {
        String permission = Manifest.permission.READ_MEDIA_AUDIO;
        // Denies the audio read permission, so the tab shows its storage warning.
        shadowOf(TestHost.app()).denyPermissions(permission);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        activity.findViewById(R.id.nav_bottom_folders).performClick();
        TestHost.idle();
        View warning = tab().getView().findViewById(R.id.storage_access_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The request made at startup, kept so it can be told apart from the one the grant button
        // makes.
        Object first = shadowOf(activity).getLastRequestedPermission();

        // The user refused once: the grant button explains before it asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        warning.findViewById(R.id.grant_storage_permission_button).performClick();
        TestHost.idle();
        // With the rationale flag set, the button first shows the explanation; its positive button
        // then makes a new request for the same permission.
        assertEquals(activity.getString(R.string.permission_request_audio), dialogMessage());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        TestHost.idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(permission, again.requestedPermissions[0]);

        TestHost.grantPermissions();
        // The result is delivered by hand with the request's own code after the grant, so the
        // warning hides and the volume row appears.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.idle();
        assertEquals(View.GONE, warning.getVisibility());
        assertTrue(TestHost.waitFor(() -> row("Internal SD card") != null));
    }

    @Test
    public void deletingTwoSelectedFilesRemovesThemAndReloadsTheList() throws Exception {
        openMusicFolder();
        select("a.mp3", "c.mp3");
        press(R.id.multiselect_delete_button);
        assertEquals(activity.getString(R.string.delete_files_alert_message), dialogMessage());
        // Confirming deletes both files; the list reloads without them and the action mode ends.
        latestDialog().getButton(BUTTON_POSITIVE).performClick();

        assertTrue(TestHost.waitFor(() -> names().equals(Arrays.asList("Live", "b.flac"))));
        assertFalse(new File(music, "a.mp3").exists());
        assertFalse(new File(music, "c.mp3").exists());
        assertTrue(new File(music, "b.flac").exists());
        assertEquals(null, browser().actionMode);
    }

    @Test
    public void cancelStopsTheDeletingBatch() throws Exception {
        // Drains any permits left over, so the first scan blocks.
        SlowScanStore.scans.drainPermits();
        // Registers SlowScanStore as the provider for the "media" authority before the activity
        // starts.
        Robolectric.setupContentProvider(SlowScanStore.class, "media");
        openMusicFolder();
        select("a.mp3", "b.flac", "c.mp3");
        press(R.id.multiselect_delete_button);
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        // The first file is deleted and its scan is now blocked in SlowScanStore.
        TestHost.idle();
        // The first file is gone and its scan still runs when the user cancels.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        TestHost.idle();
        // The adapter's item list is kept by reference, so a reload shows up as a different
        // object.
        Object shownList = browser().adapter.items;
        // Releasing permits lets the blocked scan return.
        SlowScanStore.scans.release(100);
        // The scan's late callback reaches the screen once more and reloads the list again.
        assertTrue(TestHost.waitFor(() -> browser().adapter.items != shownList));

        // Only the first file was deleted; the cancel kept the other two.
        assertFalse(new File(music, "a.mp3").exists());
        assertTrue(new File(music, "b.flac").exists());
        assertTrue(new File(music, "c.mp3").exists());
        assertEquals(Arrays.asList("Live", "b.flac", "c.mp3"), names());
        assertEquals(null, browser().actionMode);
    }

    @Test
    public void sixSelectedWithoutPremiumStopEachActionWithThePremiumDialog() throws Exception {
        // Three more tracks make six audio files; with the text file and Live, Music holds eight
        // entries.
        for (String name : new String[]{"d", "e", "f"}) {
            TestHost.track(music.getParentFile(), "Music/" + name + ".mp3", "mp3", "Nora Vale", "Salt Letters", "Demo Tape", "2");
        }
        openMusicFolder();
        select("a.mp3");
        // Select all takes all six tracks, and the lock indicator shows.
        press(R.id.multiselect_select_all_button);
        assertEquals("6 tracks selected",
                ((TextView) browser().getView().findViewById(R.id.multiselect_counter)).getText().toString());
        assertEquals(View.VISIBLE, browser().getView().findViewById(R.id.lock_indicator).getVisibility());

        for (int action : new int[]{R.id.multiselect_autotag_button, R.id.multiselect_delete_button,
                R.id.multiselect_edit_button, R.id.multiselect_rename_button}) {
            press(action);
            // Each action shows the premium dialog instead of running.
            assertEquals(activity.getString(R.string.premium_feature_alert_message), dialogMessage());
            // Cancel, and Upgrade on the last one.
            latestDialog().getButton(action == R.id.multiselect_rename_button ? BUTTON_POSITIVE : BUTTON_NEGATIVE)
                    .performClick();
            TestHost.idle();
        }
        // Upgrade, pressed on the rename dialog, ends in the purchase-unavailable toast.
        assertEquals(activity.getString(R.string.premium_purchase_unavailable), ShadowToast.getTextOfLatestToast());

        // Nothing ran: the selection stays, every file is there, no other screen opened.
        assertNotNull(browser().actionMode);
        assertEquals(6, browser().adapter.getSelectedCount());
        // Still eight entries: six tracks, notes.txt and Live.
        assertEquals(8, music.list().length);
        assertTrue(shownScreen() instanceof MusicLibraryFragment);

        press(R.id.multiselect_close_button);
        assertEquals(null, browser().actionMode);
    }

    @Test
    public void autoTagAsksForTheStorageGrantThenTagsTheFilesItFinds() throws Exception {
        TestHost.online();
        openMusicFolder();
        select("a.mp3", "b.flac");
        press(R.id.multiselect_autotag_button);
        // The storage access explanation comes first; its positive button starts the document tree
        // picker.
        assertEquals(activity.getString(R.string.saf_permission_message_v2), dialogMessage());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        TestHost.idle();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Answers the picker with TestHost's tree pick, which the activity keeps as exactly one
        // persisted URI permission.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, TestHost.treePick());

        // The catalogued track gets album and genre from the online services, while the
        // uncatalogued one keeps its own album.
        assertTrue(TestHost.waitFor(() -> "Low Tide Lights".equals(tag("a.mp3", FieldKey.ALBUM))));
        assertEquals("Indie Pop", tag("a.mp3", FieldKey.GENRE));
        assertEquals("Nowhere", tag("b.flac", FieldKey.ALBUM));
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    public void editAndRenameOpenTheirScreensWithTheSelectedFiles() throws Exception {
        // The paths in selection order, as the edit and rename screens must receive them.
        ArrayList<String> selected = new ArrayList<>(Arrays.asList(
                new File(music, "a.mp3").getPath(), new File(music, "c.mp3").getPath()));
        openMusicFolder();
        select("a.mp3", "c.mp3");
        press(R.id.multiselect_edit_button);
        assertTrue(shownScreen() instanceof EditTrackFragment);
        assertEquals(selected, shownScreen().getArguments().getStringArrayList("file_paths"));

        // The app is started again for the rename check, as the edit step left the editor on
        // screen.
        openMusicFolder();
        select("a.mp3", "c.mp3");
        press(R.id.multiselect_rename_button);
        assertTrue(shownScreen() instanceof RenameTracksFragment);
        assertEquals(selected, shownScreen().getArguments().getStringArrayList("file_paths"));
    }

    /** The file's tag field as on disk; null while the file can't be read. */
    private String tag(String file, FieldKey key) {
        try {
            // Any read failure gives null, which the waits above treat as not yet written.
            return AudioFileIO.read(new File(music, file)).getTag().getFirst(key);
        } catch (Exception e) {
            return null;
        }
    }
}
