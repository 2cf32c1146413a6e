/*
 * Tests SearchFragment, opened from the main screen's toolbar action, against three tagged tracks
 * in two folders, two of them by the same artist. The activity is set up but not made visible, so
 * list() measures and lays out each result list by hand before its rows are read. search() types a
 * query and fires the keyboard's search action; the tests then read the artists, albums and tracks
 * lists. Further tests cover re-creation, opening a found track, the back arrow and cancelling a
 * batch delete.
 */
package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;

import host.TestHost;
import music.library.model.Song;

/**
 * The search screen, opened from the main screen's search action: finding artists, albums and
 * tracks, keeping the query over a re-creation, opening a found track, deleting selected tracks,
 * and leaving by the search box's back arrow.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Kept so tests can compare the editor's path and check which files still exist after a
     * delete.
     */
    private File morning;
    private File evening;

    @Before
    public void setUp() throws Exception {
        File music = new File(TestHost.storageRoot(), "Music");
        morning = TestHost.track(music, "alpha/morning.mp3", "mp3", "Alpha Band", "Morning", "First Light", "1");
        evening = TestHost.track(music, "alpha/evening.flac", "flac", "Alpha Band", "Evening", "Last Light", "2");
        // This track's artist and album share nothing with "alpha", so that query leaves it out.
        TestHost.track(music, "zed/song.mp3", "mp3", "Zed", "Something Else", "Zed Album", "1");
        TestHost.mediaStore(music);
        TestHost.grantPermissions();
        // Not made visible, unlike the main screen tests, so lists have no children until list()
        // lays them out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestHost.idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The user presses the search action in the main screen's bar. */
    private SearchFragment openSearch() {
        Toolbar bar = shown().getView().findViewById(R.id.app_bar);
        // performIdentifierAction returns true only if an item with that id was found and run, so
        // a missing search action fails here.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_search, 0));
        TestHost.idle();
        return (SearchFragment) shown();
    }

    /** The user types the query in the search box and presses the keyboard's search key. */
    private void search(SearchFragment search, String query) {
        EditText box = search.getView().findViewById(R.id.search_query);
        box.setText(query);
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key after the text
        // is set.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.idle();
    }

    /** The rows a result list shows, laid out as on screen. */
    private RecyclerView list(SearchFragment search, int id) {
        RecyclerView list = search.getView().findViewById(id);
        // The width is exactly 1080 and the height at most 1920, so the list measures to its
        // content up to a screen's height, and layout then uses that measured height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** The first track row of the results. */
    private View firstTrackRow(SearchFragment search) {
        RecyclerView tracks = list(search, R.id.tracks_recycler_view);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Rows without a track title are skipped, so the first row that has one is returned,
            // or null when none does.
            if (tracks.getChildAt(i).findViewById(R.id.track_title) != null) {
                return tracks.getChildAt(i);
            }
        }
        return null;
    }

    private String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void anArtistQueryShowsTheArtistItsAlbumsAndItsTracks() {
        SearchFragment search = openSearch();
        View box = search.getView().findViewById(R.id.search_query);
        assertTrue("the search box opens at the first start", box.hasFocus());

        search(search, "alpha");

        RecyclerView artists = list(search, R.id.artists_recycler_view);
        // Artists are counted by laid-out children, but albums by the adapter's count, which does
        // not depend on layout.
        assertEquals(1, artists.getChildCount());
        assertEquals("Alpha Band", text(artists, 0, R.id.artist_name));
        RecyclerView albums = list(search, R.id.albums_recycler_view);
        assertEquals(2, albums.getAdapter().getItemCount());
        RecyclerView tracks = list(search, R.id.tracks_recycler_view);
        String shown = "";
        for (int i = 0; i < tracks.getChildCount(); i++) {
            TextView title = tracks.getChildAt(i).findViewById(R.id.track_title);
            // Rows without a title add nothing, so only titled rows appear, each followed by ";".
            shown += title == null ? "" : title.getText() + ";";
        }
        // Evening is listed before Morning among the two matching tracks.
        assertEquals("Evening;Morning;", shown);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.tracks_container).getVisibility());
        assertEquals(View.GONE, search.getView().findViewById(R.id.nothing_found_warning).getVisibility());
    }

    @Test
    public void aQueryMatchingNothingShowsTheWarning() {
        SearchFragment search = openSearch();
        search(search, "no such thing");

        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.nothing_found_warning).getVisibility());
        assertEquals(View.GONE, search.getView().findViewById(R.id.artists_container).getVisibility());
        assertEquals(View.GONE, search.getView().findViewById(R.id.albums_container).getVisibility());
        assertEquals(View.GONE, search.getView().findViewById(R.id.tracks_container).getVisibility());
    }

    @Test
    public void theLastQueryRunsAgainAfterReCreation() {
        search(openSearch(), "zed");

        // After recreate the restored SearchFragment runs the kept query again, so "zed" results
        // show without typing.
        controller.recreate();
        activity = controller.get();
        TestHost.idle();

        SearchFragment search = (SearchFragment) shown();
        assertNotNull(firstTrackRow(search));
        assertEquals("Something Else",
                ((TextView) firstTrackRow(search).findViewById(R.id.track_title)).getText().toString());
        assertEquals("Zed", text(list(search, R.id.artists_recycler_view), 0, R.id.artist_name));
    }

    @Test
    public void tappingAFoundTrackOpensTheEditorOnThatFile() {
        SearchFragment search = openSearch();
        search(search, "morning");

        View row = firstTrackRow(search);
        assertNotNull(row);
        row.performClick();
        TestHost.idle();

        EditSingleTrackFragment editor = (EditSingleTrackFragment) shown();
        // The editor opens on the file of the tapped row, matched by its path.
        assertEquals(morning.getPath(), editor.filePath);
    }

    @Test
    public void theBackArrowLeavesTheSearch() {
        // Captured before searching, so assertSame proves the back arrow returns to this very
        // instance, not a new one.
        Fragment library = shown();
        SearchFragment search = openSearch();
        search(search, "alpha");

        search.getView().findViewById(R.id.search_back_button).performClick();
        TestHost.idle();

        assertSame(library, shown());
    }

    @Test
    public void cancellingADeleteFromTheSelectionStopsTheBatch() throws Exception {
        SearchFragment search = openSearch();
        search(search, "alpha");

        // A long press starts selection mode, which hides the search box.
        firstTrackRow(search).performLongClick();
        TestHost.idle();
        assertEquals("the search box hides while selecting", View.GONE, search.searchView.getVisibility());
        search.getView().findViewById(R.id.multiselect_select_all_button).performClick();
        // Delete on all selected tracks asks for confirmation first.
        search.getView().findViewById(R.id.multiselect_delete_button).performClick();
        TestHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first file goes at once; Cancel is pressed as soon as the progress sheet shows,
        // before the rescan of that file lets the batch move on.
        Fragment sheet = null;
        // Tasks run one at a time so the loop stops as soon as the sheet has a view, before any
        // later task moves the batch on; the bound of 100 ends the loop if the sheet never
        // appears.
        for (int i = 0; i < 100 && (sheet == null || sheet.getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            sheet = search.getChildFragmentManager().findFragmentByTag("DELETING_DIALOG");
        }
        assertNotNull(sheet.getView());
        sheet.getView().findViewById(R.id.cancel_button).performClick();
        // The rescan under way still ends the cancelled batch, which lists the results afresh.
        List<Song> listedOnCancel = search.tracks;
        TestHost.waitFor(() -> search.tracks != listedOnCancel);

        // Evening is the first selected track and is deleted, while Morning, next in line, still
        // exists.
        assertFalse("the first selected file is deleted", evening.exists());
        assertTrue("the batch stopped before the second file", morning.exists());
        // Once the batch ends, selection mode is over and the search box shows again.
        assertEquals(View.VISIBLE, search.searchView.getVisibility());
    }
}
