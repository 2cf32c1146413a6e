/*
 * Checks the multi-file editor by opening EditTrackFragment on three files (two MP3 and one FLAC)
 * through navigateTo. The tests cover shared values in the fields, merging only the edited fields
 * into every file on save, edits surviving activity recreation, an online cover search and cover
 * deletion, the back prompt, the options sheet, and cancelling a save partway through. Setup waits
 * for the editor's scroll view to become visible before any test touches its fields. Tags are
 * always read back from disk with jaudiotagger. holdScans and finishScans control
 * BackgroundThread's executor, so a test can decide when queued scans run and then drain them.
 */
package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.internal.os.BackgroundThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;

import app.dialog.SearchAlbumArtDialog;
import host.TestHost;

/**
 * Editing several tracks together (EditTrackFragment), opened as the Tracks tab's bar opens it:
 * through the FragmentHost with the selected paths.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTogetherTest {

    /** A cover the files already hold: a 1x1 PNG. */
    private static final byte[] COVER = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQazsIAAJbAXY0C69mAAAAAElFTkSuQmCC", 0);

    /**
     * The three files share an artist but differ in title, album and track number. c is FLAC, so
     * saving has to cover two tag formats.
     */
    private File a, b, c;
    /**
     * Kept so that a test can recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Reassigned after recreation, because the rebuilt activity holds a new fragment instance.
     */
    private EditTrackFragment editor;

    @Before
    public void setUp() throws Exception {
        File music = new File(TestHost.storageRoot(), "Music");
        a = TestHost.track(music, "a.mp3", "mp3", "Nora Vale", "One", "Album A", "1");
        b = TestHost.track(music, "b.mp3", "mp3", "Nora Vale", "Two", "Album B", "2");
        c = TestHost.track(music, "c.flac", "flac", "Nora Vale", "Three", "Album C", "3");
        TestHost.mediaStore(music);
        TestHost.documents();
        TestHost.grantPermissions();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestHost.idle();
        editor = EditTrackFragment.newInstance(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath(), c.getPath())));
        activity.navigateTo(editor, true);
        // The scroll view becoming visible is taken as the sign that the editor has finished
        // loading the three files.
        assertTrue(TestHost.waitFor(() -> editor.getView() != null
                && editor.getView().findViewById(R.id.nested_scroll_view).getVisibility() == View.VISIBLE));
    }

    @After
    public void tearDown() {
        // Ends the online stub that some tests start with TestHost.online().
        TestHost.stopOnline();
    }

    private static Tag tag(File file) throws Exception {
        // Reads the file again on every call, so assertions see what is on disk rather than what
        // the editor holds.
        return AudioFileIO.read(file).getTag();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Dialog sheet(String tag) {
        // Idles first so that a sheet that was just requested is committed before it is looked up
        // by tag.
        TestHost.idle();
        return ((DialogFragment) editor.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The bottom bar's navigation icon opens the options sheet. */
    private Dialog optionsSheet() {
        ArrayList<View> found = new ArrayList<>();
        // The navigation icon is found by its content description, and the first match is the one
        // clicked.
        editor.getView().findViewById(R.id.bar).findViewsWithText(found,
                activity.getString(R.string.edit_tracks_options), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        return sheet("TRACK_OPTIONS");
    }

    /** The system's scanner thread is busy until the returned latch is counted down. */
    static CountDownLatch holdScans() {
        CountDownLatch hold = new CountDownLatch(1);
        // The queued task blocks the executor until the latch is counted down or ten seconds pass.
        // Any scan queued after it waits until then.
        BackgroundThread.getExecutor().execute(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    /**
     * The system's scanner thread finishes the scans asked, and those their results lead to (a
     * rename scans twice per file); the results reach the app.
     */
    static void finishScans() throws InterruptedException {
        // Each round queues a countdown behind whatever is already on the executor and waits for
        // it, which proves the earlier tasks have run. It then idles the main looper so results
        // get delivered and any follow-up scans get queued for the next round. Eight rounds bound
        // the chain, and a stuck executor fails the assertion after ten seconds.
        for (int round = 0; round < 8; round++) {
            CountDownLatch done = new CountDownLatch(1);
            BackgroundThread.getExecutor().execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            TestHost.idle();
        }
    }

    private void save() {
        // Saves through the activity's menu, just as a tap on the save action would.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        TestHost.idle();
    }

    @Test
    public void sharedValuesFillFieldsAndSavingMergesTheEditsIntoEveryFile() throws Exception {
        // All three files have the same artist, so the field shows that shared value.
        assertEquals("Nora Vale", editor.artistLayout.getEditText().getText().toString());
        // The filled box leaves room above the value for the field's label.
        assertTrue(editor.artistLayout.getEditText().getPaddingTop() > 0);
        AutoCompleteTextView album = (AutoCompleteTextView) editor.albumLayout.getEditText();
        // The albums differ, so the field starts empty and its dropdown offers the three values in
        // file order, with "Album B" at index 1.
        assertEquals("", album.getText().toString());
        assertEquals(3, album.getAdapter().getCount());
        assertEquals("Album B", album.getAdapter().getItem(1));

        editor.genreLayout.getEditText().setText("Blues");
        // Clearing a field marks it for deletion in every file, and the layout shows that warning
        // as its error.
        editor.artistLayout.getEditText().setText("");
        assertEquals(activity.getString(R.string.field_will_be_deleted), editor.artistLayout.getError());
        // The files have no tree grant yet: saving asks for one (request code 42) and goes on.
        save();
        // Accepts the prompt that leads to the folder picker.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, TestHost.treePick());

        // The save action hides once the save has finished.
        assertTrue(TestHost.waitFor(() -> !editor.saveItem.isVisible()));
        for (File file : new File[]{a, b, c}) {
            assertEquals("Blues", tag(file).getFirst(FieldKey.GENRE));
            assertEquals("", tag(file).getFirst(FieldKey.ARTIST));
        }
        // Fields that were not edited keep each file's own value.
        assertEquals("Album A", tag(a).getFirst(FieldKey.ALBUM));
        assertEquals("Album B", tag(b).getFirst(FieldKey.ALBUM));
        assertEquals("Album C", tag(c).getFirst(FieldKey.ALBUM));
        assertEquals("Three", tag(c).getFirst(FieldKey.TITLE));
    }

    @Test
    public void aTextEditKeptOverRotationIsSavedAndTheFilesKeepTheirCovers() throws Exception {
        // Granting the tree up front lets save write directly, without the folder prompt.
        TestHost.grantTree();
        // The covers are added after the editor has already read the files, so saving must leave
        // artwork it never loaded untouched.
        for (File file : new File[]{a, b, c}) {
            AudioFile audio = AudioFileIO.read(file);
            Artwork cover = ArtworkFactory.getNew();
            cover.setBinaryData(COVER);
            cover.setMimeType("image/png");
            audio.getTag().setField(cover);
            audio.commit();
        }
        editor.genreLayout.getEditText().setText("Blues");
        // Destroys and rebuilds the activity. The fragment manager restores the editor, so it is
        // fetched again below.
        controller.recreate();
        activity = controller.get();
        editor = (EditTrackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(TestHost.waitFor(() -> editor.getView() != null
                && editor.getView().findViewById(R.id.nested_scroll_view).getVisibility() == View.VISIBLE));
        // The typed genre survives recreation.
        assertEquals("Blues", editor.genreLayout.getEditText().getText().toString());

        save();
        assertTrue(TestHost.waitFor(() -> !editor.saveItem.isVisible()));
        for (File file : new File[]{a, b, c}) {
            assertEquals("Blues", tag(file).getFirst(FieldKey.GENRE));
            assertNotNull(tag(file).getFirstArtwork());
        }
    }

    @Test
    public void aCoverFoundOnlineIsWrittenToEveryFileAndDeletingItClearsThem() throws Exception {
        TestHost.online();
        TestHost.grantTree();
        // Cover sheet, then search, then a title entered in the search dialog, then the search
        // confirmed.
        editor.albumArtView.performClick();
        sheet("ALBUM_ART_OPTIONS").findViewById(R.id.button_search).performClick();
        Dialog search = sheet("ALBUM_ART_SEARCH_OPTIONS");
        ((SearchAlbumArtDialog) editor.getChildFragmentManager().findFragmentByTag("ALBUM_ART_SEARCH_OPTIONS"))
                .titleLayout.getEditText().setText("Paper Harbour");
        ((AlertDialog) search).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save action appears once the found cover has been applied.
        assertTrue(TestHost.waitFor(() -> editor.saveItem.isVisible()));
        assertEquals(activity.getString(R.string.album_art_will_be_changed), editor.albumArtWarning.getText().toString());
        // Captures the found cover so the bytes written to each file can be compared with it.
        byte[] cover = editor.metadata.artwork;

        save();
        assertTrue(TestHost.waitFor(() -> !editor.saveItem.isVisible()));
        for (File file : new File[]{a, b, c}) {
            assertNotNull(tag(file).getFirstArtwork());
            assertTrue(Arrays.equals(cover, tag(file).getFirstArtwork().getBinaryData()));
        }
        // Changing the cover alone leaves the other fields as they were.
        assertEquals("Album C", tag(c).getFirst(FieldKey.ALBUM));

        editor.albumArtView.performClick();
        // The delete button of the cover sheet marks the cover for removal in every file.
        sheet("ALBUM_ART_OPTIONS").findViewById(R.id.button_delete).performClick();
        assertEquals(activity.getString(R.string.album_art_will_be_deleted), editor.albumArtWarning.getText().toString());
        save();
        assertTrue(TestHost.waitFor(() -> !editor.saveItem.isVisible()));
        for (File file : new File[]{a, b, c}) {
            assertNull(tag(file).getFirstArtwork());
        }
    }

    @Test
    public void backPromptsForUnsavedEditsAndTheOptionsSheetShowsFilesAndCloses() throws Exception {
        // An unsaved edit makes back show a prompt.
        editor.genreLayout.getEditText().setText("Blues");
        activity.onBackPressed();
        TestHost.idle();
        // The neutral button keeps the editor open without saving or discarding.
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.idle();
        assertTrue(editor.isResumed());

        // Show files lists the paths in the order they were given, separated by blank lines.
        optionsSheet().findViewById(R.id.button_show_files).performClick();
        TestHost.idle();
        assertEquals(a.getPath() + "\n\n" + b.getPath() + "\n\n" + c.getPath(),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        latestAlert().dismiss();

        // Close leaves for the library without saving, so a's genre stays unchanged.
        optionsSheet().findViewById(R.id.button_close).performClick();
        TestHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MusicLibraryFragment);
        assertNotEquals("Blues", tag(a).getFirst(FieldKey.GENRE));
    }

    @Test
    public void cancelWhileSavingOnLeaveStopsAfterTheFileInProgressAndClosesOnce() throws Exception {
        TestHost.grantTree();
        // The genres of b and c are recorded before the edit so they can be checked for being
        // unchanged afterwards.
        String genreB = tag(b).getFirst(FieldKey.GENRE), genreC = tag(c).getFirst(FieldKey.GENRE);
        // Writes wait here until the test lets the one in progress finish.
        List<Runnable> writes = new ArrayList<>();
        // AsyncTask work is collected in `writes` instead of running, so the test controls when
        // each file's write happens.
        ShadowPausedAsyncTask.overrideExecutor(writes::add);
        editor.genreLayout.getEditText().setText("Blues");
        activity.onBackPressed();
        TestHost.idle();
        // The positive button of the back prompt saves and then leaves.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancel is pressed while the saving sheet is up and no write has run yet.
        sheet("SAVING_TAGS_DIALOG").findViewById(R.id.cancel_button).performClick();
        TestHost.idle();
        // The screen closes as soon as cancel is pressed, before the pending write finishes.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MusicLibraryFragment);

        // The first file's write ends after the screen has closed.
        writes.remove(0).run();
        // Only the first queued write is run, then its results and scans are drained.
        TestHost.idle();
        finishScans();
        // No further writes were queued, so the cancel stopped the batch after the file in
        // progress.
        assertTrue(writes.isEmpty());
        assertEquals("Blues", tag(a).getFirst(FieldKey.GENRE));
        assertEquals(genreB, tag(b).getFirst(FieldKey.GENRE));
        assertEquals(genreC, tag(c).getFirst(FieldKey.GENRE));
        // The activity is not finishing, which shows the late end of the write did not close
        // anything else.
        assertFalse(activity.isFinishing());
    }
}
