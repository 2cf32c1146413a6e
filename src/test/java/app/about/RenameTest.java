/*
 * Tests renaming files from tags through RenameTracksFragment, checking the names on disk, the
 * preview dialog, the pattern chips and the saved pattern set. setUp writes three tagged tracks
 * into a Music folder and registers them in the media store. It also prepares documents, grants
 * permissions and a tree, and then builds MainActivity. open() navigates to the screen with chosen
 * paths; chip() finds a pattern chip by its text and names() lists the folder in sorted order.
 * Background work is awaited either by polling with TestHost.waitFor or with latches queued on
 * AsyncTask.SERIAL_EXECUTOR.
 */
package app.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;

import app.dialog.RenameDialog;
import host.TestHost;

/**
 * Renaming files by a pattern (RenameTracksFragment), opened as the Tracks tab's bar opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {

    /**
     * c is passed to the screen only in the cancel test; elsewhere its unchanged name shows that
     * only the selected files get renamed.
     */
    private File music, a, b, c;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        music = new File(TestHost.storageRoot(), "Music");
        // The arguments after the format are artist, title, album and track: the pattern "%ARTIST%
        // - %TITLE%" puts the fourth and fifth into a's new name, and "%TRACK% %ALBUM%" puts the
        // seventh and sixth.
        a = TestHost.track(music, "a.mp3", "mp3", "Nora Vale", "Paper Harbour", "Low Tide Lights", "1");
        b = TestHost.track(music, "b.flac", "flac", "Kato Reyes", "Glass Garden", "Night Botany", "7");
        c = TestHost.track(music, "c.mp3", "mp3", "Kato Reyes", "Moss", "Night Botany", "8");
        TestHost.mediaStore(music);
        TestHost.documents();
        TestHost.grantPermissions();
        TestHost.grantTree();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        // The default preferences are where the screen keeps its saved patterns under
        // "file_name_patterns".
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private RenameTracksFragment open(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getPath());
        // The same instance that is navigated to is returned, so tests can read its fields such as
        // chipGroup and saveMenuItem.
        RenameTracksFragment screen = RenameTracksFragment.newInstance(paths);
        activity.navigateTo(screen, true);
        TestHost.idle();
        return screen;
    }

    private static Chip chip(RenameTracksFragment screen, String pattern) {
        // Returns null when no chip has that text, so a caller that taps the result then fails
        // with a NullPointerException.
        for (int i = 0; i < screen.chipGroup.getChildCount(); i++) {
            Chip chip = (Chip) screen.chipGroup.getChildAt(i);
            if (chip.getText().toString().equals(pattern)) return chip;
        }
        return null;
    }

    private static String[] names(File folder) {
        String[] names = folder.list();
        // File.list gives no fixed order, so the names are sorted by String order, where capitals
        // come before lowercase: "Kato..." and "Nora..." sort ahead of "c.mp3".
        Arrays.sort(names);
        return names;
    }

    /** The preferences file as a restart of the app reads it. */
    private String prefsOnDisk() {
        // The package name plus "_preferences" is the file the default shared preferences are
        // stored in.
        File file = activity.getSharedPreferencesPath(activity.getPackageName() + "_preferences");
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file fails the test rather than returning text.
            throw new AssertionError(e);
        }
    }

    /** The premium dialog is up: Upgrade reaches the store stand-in, which answers unpaid. */
    private void upgradeFromPremiumDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The general premium message, not a title, identifies this dialog.
        assertEquals(activity.getString(R.string.premium_feature_general_alert_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(activity.getString(R.string.premium_purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.premium);
    }

    @Test
    public void previewShowsTheNewNamesAndSaveRenamesEveryFileKeepingItsExtension() throws Exception {
        RenameTracksFragment screen = open(a, b);
        // Six chips show the default patterns when no set has been saved, and Save stays hidden
        // until a pattern is picked.
        assertEquals(6, screen.chipGroup.getChildCount());
        assertFalse(screen.saveMenuItem.isVisible());
        chip(screen, "%ARTIST% - %TITLE%").performClick();
        TestHost.idle();
        assertTrue(screen.saveMenuItem.isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_preview);
        TestHost.idle();
        RenameDialog preview = (RenameDialog) screen.getChildFragmentManager().findFragmentByTag("PREVIEW_DIALOG");
        // The preview is built off the UI thread, so this polls until the progress bar is gone and
        // both selected files have rows.
        assertTrue(TestHost.waitFor(() -> preview.progressBar.getVisibility() != android.view.View.VISIBLE
                && preview.recyclerView.getAdapter().getItemCount() == 2));
        RecyclerView rows = preview.recyclerView;
        // Measuring with zero specs and laying out at 1000 by 1000 makes the list create child
        // views that getChildAt can return.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("a.mp3", ((TextView) rows.getChildAt(0).findViewById(R.id.old_name)).getText().toString());
        assertEquals("Nora Vale - Paper Harbour.mp3", ((TextView) rows.getChildAt(0).findViewById(R.id.new_name)).getText().toString());
        assertEquals("b.flac", ((TextView) rows.getChildAt(1).findViewById(R.id.old_name)).getText().toString());
        assertEquals("Kato Reyes - Glass Garden.flac", ((TextView) rows.getChildAt(1).findViewById(R.id.new_name)).getText().toString());
        // The preview alone renames nothing.
        assertArrayEquals(new String[]{"a.mp3", "b.flac", "c.mp3"}, names(music));
        preview.dismiss();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Save hides once the renames have finished, so its hiding marks when the folder can be
        // checked.
        assertTrue(TestHost.waitFor(() -> !screen.saveMenuItem.isVisible()));
        // Both selected files have new names and keep their extensions, while the unselected c.mp3
        // is unchanged.
        assertArrayEquals(new String[]{"Kato Reyes - Glass Garden.flac", "Nora Vale - Paper Harbour.mp3", "c.mp3"},
                names(music));
    }

    @Test
    public void thePatternEditorNeedsAPlaceholderDropsForbiddenCharactersAndAddingOrRemovingIsPremium() {
        RenameTracksFragment screen = open(a, b);
        // "song" has no placeholder, so Apply stays off.
        screen.patternEditText.setText("song");
        assertFalse(screen.applyButton.isEnabled());
        screen.getView().findViewById(R.id.track_constant_button).performClick();
        screen.patternEditText.append("?");
        screen.patternEditText.append("_");
        screen.patternEditText.append(":");
        screen.getView().findViewById(R.id.title_constant_button).performClick();
        // Of the typed characters "?" and ":" were dropped and "_" was kept, giving "song" +
        // "%TRACK%" + "_" + "%TITLE%".
        assertEquals("song%TRACK%_%TITLE%", screen.patternEditText.getText().toString());
        assertTrue(screen.applyButton.isEnabled());

        screen.applyButton.performClick();
        TestHost.idle();
        upgradeFromPremiumDialog();
        // The refusal leaves the six chips unchanged; adding a pattern needs premium.
        assertEquals(6, screen.chipGroup.getChildCount());

        chip(screen, "%TRACK%.%TITLE%").performCloseIconClick();
        TestHost.idle();
        upgradeFromPremiumDialog();
        assertEquals(6, screen.chipGroup.getChildCount());
        // Null means neither the add nor the remove ever wrote the set.
        assertNull(prefs.getStringSet("file_name_patterns", null));
    }

    @Test
    public void aPremiumUserAddsAndRemovesTheSavedPatterns() throws Exception {
        // commit writes at once, so the screen opened below reads the single saved pattern, and
        // the six defaults no longer appear.
        prefs.edit().putStringSet("file_name_patterns", new HashSet<>(Collections.singleton("%TITLE%"))).commit();
        activity.billingProcessor.completePurchaseForTest(MainActivity.PREMIUM_PRODUCT_ID);
        RenameTracksFragment screen = open(a, b);
        assertEquals(1, screen.chipGroup.getChildCount());

        screen.getView().findViewById(R.id.track_constant_button).performClick();
        screen.patternEditText.append(" ");
        screen.getView().findViewById(R.id.album_constant_button).performClick();
        screen.applyButton.performClick();
        TestHost.idle();
        assertTrue(chip(screen, "%TRACK% %ALBUM%").isChecked());
        // The new pattern is both checked and becomes the pattern Save will use.
        assertEquals("%TRACK% %ALBUM%", screen.selectedPattern);
        assertEquals(new HashSet<>(Arrays.asList("%TITLE%", "%TRACK% %ALBUM%")), prefs.getStringSet("file_name_patterns", null));
        // The file on disk may be written later than the in-memory set, so this polls the file.
        assertTrue(TestHost.waitFor(() -> prefsOnDisk().contains("<string>%TRACK% %ALBUM%</string>")));

        chip(screen, "%TITLE%").performCloseIconClick();
        TestHost.idle();
        assertEquals(1, screen.chipGroup.getChildCount());
        assertEquals(Collections.singleton("%TRACK% %ALBUM%"), prefs.getStringSet("file_name_patterns", null));
        assertTrue(TestHost.waitFor(() -> !prefsOnDisk().contains("<string>%TITLE%</string>")));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(TestHost.waitFor(() -> !screen.saveMenuItem.isVisible()));
        // With "%TRACK% %ALBUM%", a becomes "1 Low Tide Lights.mp3" and b "7 Night Botany.flac";
        // they sort as '1' < '7' < 'c'.
        assertArrayEquals(new String[]{"1 Low Tide Lights.mp3", "7 Night Botany.flac", "c.mp3"}, names(music));
    }

    @Test
    public void thePreviewTakesItsRowsOnTheUiThreadOnceAllAreBuilt() throws Exception {
        RenameTracksFragment screen = open(a, b);
        chip(screen, "%ARTIST% - %TITLE%").performClick();
        TestHost.idle();
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the serial executor, so the preview's background work queues behind this task
        // until hold is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        shadowOf(activity).clickMenuItem(R.id.action_preview);
        TestHost.idle();
        RenameDialog preview = (RenameDialog) screen.getChildFragmentManager().findFragmentByTag("PREVIEW_DIALOG");
        CountDownLatch built = new CountDownLatch(1);
        // Queued after the preview's work on the same serial executor, this runs only once that
        // work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(built::countDown);
        hold.countDown();
        assertTrue(built.await(10, TimeUnit.SECONDS));
        // The background work is done, but the UI thread has not run since: the list the adapter
        // reads is still as the last layout saw it.
        assertEquals(0, preview.adapter.getItemCount());
        TestHost.idle();
        // Idling runs the posted hand-over, and both rows reach the adapter together.
        assertEquals(2, preview.adapter.getItemCount());
    }

    @Test
    public void cancelWhileSavingOnLeaveStopsAfterTheFileInProgressAndClosesOnce() throws Exception {
        RenameTracksFragment screen = open(a, b, c);
        chip(screen, "%ARTIST% - %TITLE%").performClick();
        TestHost.idle();
        // Leaving with a pattern picked brings up a dialog; its positive button saves before
        // leaving.
        activity.onBackPressed();
        TestHost.idle();
        // Holds the media scans that follow each rename until the returned latch is counted down,
        // so the batch pauses after the first file.
        CountDownLatch scanner = EditTogetherTest.holdScans();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        ((DialogFragment) screen.getChildFragmentManager().findFragmentByTag("SAVING_TAGS_DIALOG")).getDialog()
                .findViewById(R.id.cancel_button).performClick();
        // Cancel closes the rename screen at once, while the held scan is still waiting.
        TestHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MusicLibraryFragment);
        // Releasing the scan lets the file in progress finish; finishScans then waits for the
        // remaining scan work.
        scanner.countDown();
        EditTogetherTest.finishScans();
        // Only a was renamed; the cancel kept b and c from being touched.
        assertArrayEquals(new String[]{"Nora Vale - Paper Harbour.mp3", "b.flac", "c.mp3"}, names(music));
    }
}
