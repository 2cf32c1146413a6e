/*
 * Runs the album screen inside the real MainActivity under Robolectric and checks its multi-select
 * bar. Each test writes tracks to disk, registers them with the media store and documents stubs,
 * grants permissions, builds the activity and opens the first album from the Albums tab. The
 * helpers share the activity and the list of written files. `deleted()` counts how many of those
 * files are gone from disk, which lets the cancel test compare that count with the scanner's log
 * entries. The delete helper steps the main looper one task at a time so the progress sheet can be
 * caught while the batch is still running.
 */
package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import host.TestHost;

/**
 * The album screen's selection bar, reached from the Albums tab: delete, its Cancel, and the
 * editors the bar opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    /**
     * Set by openAlbum, so a test must open an album before it reads this field.
     */
    private MainActivity activity;
    /**
     * Kept in creation order, so index i holds the track titled "Song i+1" and numbered i+1.
     */
    private final List<File> files = new ArrayList<>();

    /** An album of the given number of tracks, opened from the Albums tab. */
    private AlbumFragment openAlbum(int count) throws Exception {
        File music = new File(TestHost.storageRoot(), "Music");
        // Every track gets the same artist and the album "Strings" and differs only in file name,
        // title and track number. That makes them a single album row on the Albums tab.
        for (int i = 1; i <= count; i++) {
            files.add(TestHost.track(music, "t" + i + ".mp3", "mp3", "Amy Lane", "Song " + i, "Strings", "" + i));
        }
        // The media store, documents and permission stubs are all prepared before the activity is
        // built, because setup() takes the activity through its lifecycle straight away.
        TestHost.mediaStore(music);
        TestHost.documents();
        TestHost.grantPermissions();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        activity.findViewById(R.id.nav_bottom_albums).performClick();
        TestHost.idle();
        // Row 0 is the one album that all the tracks share.
        row(activity.findViewById(R.id.recycler_view), 0).performClick();
        TestHost.idle();
        // The cast assumes that tapping the album put an AlbumFragment into the fragment
        // container.
        return (AlbumFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Measures and lays out the list at a fixed 1080x8000 px so that it binds view holders.
     * Without a layout pass, findViewHolderForAdapterPosition has nothing to return. The tall
     * height keeps every row of these small albums on screen.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(AlbumFragment album) {
        // Calling row first lays the list out, so its children are the bound rows in order. With
        // the tall layout that means all of the album's tracks.
        RecyclerView list = album.getView().findViewById(R.id.recycler_view);
        row(list, 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText()));
        }
        return titles;
    }

    private static void press(AlbumFragment album, int id) {
        album.getView().findViewById(id).performClick();
        TestHost.idle();
    }

    /** Long-presses the first row and taps the next ones up to count, then presses Delete and confirms. */
    private DialogFragment deleteFirst(AlbumFragment album, int count) {
        RecyclerView list = album.getView().findViewById(R.id.recycler_view);
        // The long press starts selection with row 0, and each later tap adds a row. For example,
        // count 2 selects "Song 1" and "Song 2".
        row(list, 0).performLongClick();
        for (int i = 1; i < count; i++) {
            row(list, i).performClick();
        }
        TestHost.idle();
        // Opens the delete confirmation, whose positive button is pressed on the next line.
        press(album, R.id.multiselect_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's tasks one by one until the progress sheet shows, so the batch is
        // caught under way (each file's rescan posts the next step).
        DialogFragment sheet = null;
        // Stops at ten tasks or as soon as the sheet fragment exists and has a dialog, whichever
        // comes first.
        for (int i = 0; i < 10 && (sheet == null || sheet.getDialog() == null); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            sheet = (DialogFragment) album.getChildFragmentManager().findFragmentByTag("DELETING_DIALOG");
        }
        assertTrue(sheet.getDialog().isShowing());
        return sheet;
    }

    /**
     * Counts the written files that no longer exist on disk.
     */
    private int deleted() {
        int deleted = 0;
        for (File file : files) {
            deleted += file.exists() ? 0 : 1;
        }
        return deleted;
    }

    @Test
    public void deletingTwoRemovesTheirFilesAndShortensTheList() throws Exception {
        // Three tracks in the album, and deleting the first two should leave only "Song 3".
        AlbumFragment album = openAlbum(3);
        assertEquals(Arrays.asList("Song 1", "Song 2", "Song 3"), titles(album));

        deleteFirst(album, 2);
        // The progress sheet is removed when the batch ends, so its absence is the signal that
        // deletion has finished.
        assertTrue(TestHost.waitFor(() -> album.getChildFragmentManager().findFragmentByTag("DELETING_DIALOG") == null));
        assertFalse(files.get(0).exists());
        assertFalse(files.get(1).exists());
        assertTrue(files.get(2).exists());
        assertEquals(Arrays.asList("Song 3"), titles(album));
        // Once the batch is over, the selection bar is hidden.
        assertEquals(View.GONE, album.getView().findViewById(R.id.multiselect_actions_container).getVisibility());
    }

    @Test
    public void cancelStopsTheDeleteBatch() throws Exception {
        // All five rows are selected, and Cancel is pressed as soon as the progress sheet shows.
        AlbumFragment album = openAlbum(5);
        deleteFirst(album, 5).getDialog().findViewById(R.id.cancel_button).performClick();
        // The rescan of the file in progress still ends; then nothing more goes.
        assertTrue(TestHost.waitFor(() -> ShadowLog.getLogsForTag("MediaScanner").size() == deleted()));
        // The fifth file is the last one in the batch, so the cancel keeps it on disk.
        assertTrue(files.get(4).exists());
        assertEquals(null, album.getChildFragmentManager().findFragmentByTag("DELETING_DIALOG"));
        // The list shows exactly the tracks that survived, for example 3 rows if 2 files were
        // deleted.
        assertEquals(5 - deleted(), titles(album).size());
    }

    @Test
    public void renameAndEditOpenTheEditorsOnTheSelectedFiles() throws Exception {
        AlbumFragment album = openAlbum(2);
        // A long press on row 1 alone selects only the second track.
        row(album.getView().findViewById(R.id.recycler_view), 1).performLongClick();
        TestHost.idle();
        press(album, R.id.multiselect_rename_button);
        Fragment rename = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The rename screen receives the selected path under "file_paths", as a one-item list.
        assertEquals(Arrays.asList(files.get(1).getPath()), rename.getArguments().getStringArrayList("file_paths"));
        assertTrue(rename instanceof RenameTracksFragment);

        // Returns to the same album screen, so the `album` reference still points at the fragment
        // now shown.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestHost.idle();
        row(album.getView().findViewById(R.id.recycler_view), 0).performLongClick();
        TestHost.idle();
        press(album, R.id.multiselect_edit_button);
        EditTrackFragment edit = (EditTrackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The edit button hands the editor the selection (here row 0's file) under the same
        // "file_paths" key.
        assertEquals(Arrays.asList(files.get(0).getPath()), edit.getArguments().getStringArrayList("file_paths"));
    }
}
