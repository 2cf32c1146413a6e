/*
 * Checks the single-track editor as the user reaches it, either from a Tracks tab row or from a
 * file path alone. setUp writes one MP3 with full tags and a cover, registers it, grants
 * permissions and builds MainActivity. Each test then opens the editor with open() or
 * openByPath(). Helpers save through the activity's menu, drive the cover and track-options sheets
 * by their fragment tags, and poll the file's tags with MediaUtils.readTagInfo until a condition
 * holds. Covers are compared by their bytes against two distinct arrays, so a test can tell which
 * image a file holds.
 */
package app.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.dialog.PlayerDialog;
import app.media.MediaUtils;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import host.StorageDocumentsStub;
import host.TestHost;
import music.library.model.Album;
import music.library.model.Artist;
import music.tagging.TagData;

/**
 * The single-track editor as the user reaches it: a row of the Tracks tab (or a file path, as the
 * Folders tab opens it), its fields, save, online search, cover sheet, track options and back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTrackTest {

    /** The file's own cover and a picture in the gallery: 1x1 PNGs of two colours. */
    private static final byte[] COVER = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQazsIAAJbAXY0C69mAAAAAElFTkSuQmCC", 0);
    /**
     * Differs from COVER, so a byte comparison tells the gallery picture apart from the file's own
     * cover.
     */
    private static final byte[] PICTURE = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4YKkNAALhASX6vh3tAAAAAElFTkSuQmCC", 0);

    private File song;
    private MainActivity activity;
    /**
     * Set by open() or openByPath(). Some tests reassign it after navigating back.
     */
    private EditSingleTrackFragment editor;

    @Before
    public void setUp() throws Exception {
        File root = TestHost.storageRoot();
        // Extra fields and the cover are written with jaudiotagger and committed before the media
        // store is built, so the editor opens with them in place.
        song = TestHost.track(root, "Music/song.mp3", "mp3", "Nora Vale", "Paper Harbour", "Low Tide Lights", "1");
        AudioFile audio = AudioFileIO.read(song);
        Tag tag = audio.getTag();
        tag.setField(FieldKey.GENRE, "Indie Pop");
        tag.setField(FieldKey.DISC_NO, "2");
        tag.setField(FieldKey.COMPOSER, "Ida Vale");
        tag.setField(FieldKey.COMMENT, "demo take");
        Artwork cover = ArtworkFactory.getNew();
        cover.setBinaryData(COVER);
        cover.setMimeType("image/png");
        tag.setField(cover);
        audio.commit();
        TestHost.mediaStore(new File(root, "Music"));
        TestHost.documents();
        TestHost.grantPermissions();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
    }

    @After
    public void tearDown() {
        TestHost.stopOnline();
    }

    /** Taps the first row of the Tracks tab and returns the editor it opens. */
    private EditSingleTrackFragment open() {
        MusicLibraryFragment library = (MusicLibraryFragment) shown();
        RecyclerView list = library.activeTab.getView().findViewById(R.id.recycler_view);
        // Laying out at 1080x1920 px binds the view holders, so row 0 has a view to click.
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestHost.idle();
        editor = (EditSingleTrackFragment) shown();
        return editor;
    }

    /** Opens the editor with the file's path alone, as a row of the Folders tab does. */
    private void openByPath(File file) {
        // A single path under "file_path" is the only argument, unlike the multi-file editor's
        // "file_paths" list.
        Fragment byPath = new EditSingleTrackFragment();
        Bundle args = new Bundle();
        args.putString("file_path", file.getPath());
        byPath.setArguments(args);
        activity.navigateTo(byPath, true);
        TestHost.idle();
        // The fragment that was created is the one shown, so it becomes the editor directly.
        editor = (EditSingleTrackFragment) byPath;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private EditText field(int id) {
        // Looks the view up in the current editor's layout, so it follows reassignments of
        // `editor`.
        return editor.getView().findViewById(id);
    }

    private TagData tags() throws Exception {
        // Reads the original path. Tests that rename the file check the new name instead.
        return MediaUtils.readTagInfo(song.getPath());
    }

    /** Waits until the editor reports the save done and the file's tags pass the test. */
    private boolean saved(Predicate<TagData> test) throws InterruptedException {
        // An exception, such as reading a file mid-write, counts as not yet saved, so polling
        // continues until waitFor gives up.
        return TestHost.waitFor(() -> {
            try {
                return !editor.saveMenuItem.isVisible() && test.test(tags());
            } catch (Exception e) {
                return false;
            }
        });
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestHost.idle();
    }

    /** Opens a sheet of the editor (album art or track options) and presses one of its buttons. */
    private void sheet(View opener, String tag, int button) {
        // Idles after opening and after pressing, so the sheet exists before lookup and its action
        // has run before the caller continues.
        opener.performClick();
        TestHost.idle();
        DialogFragment sheet = (DialogFragment) editor.getChildFragmentManager().findFragmentByTag(tag);
        sheet.getDialog().findViewById(button).performClick();
        TestHost.idle();
    }

    private void trackOption(int button) {
        ArrayList<View> found = new ArrayList<>();
        // Track options is found by content description in the bottom bar.
        editor.getView().findViewById(R.id.bar).findViewsWithText(found,
                activity.getString(R.string.track_options), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        sheet(found.get(0), "TRACK_OPTIONS", button);
    }

    private void coverOption(int button) {
        sheet(editor.albumArtView, "ALBUM_ART_OPTIONS", button);
    }

    private void save() {
        // clickMenuItem returns whether the item was handled, so a missing save item fails here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
    }

    @Test
    public void openShowsTheTagsAndSaveWritesTheEdits() throws Exception {
        open();
        // Expected texts and field ids are parallel arrays: shown[i] belongs in fields[i]. The
        // year is not set in setUp, so it comes from the file as TestHost.track wrote it.
        String[] shown = {"Paper Harbour", "Nora Vale", "Low Tide Lights", "Indie Pop", "2020", "2", "1", "Ida Vale", "demo take"};
        int[] fields = {R.id.title_edit_text, R.id.artist_edit_text, R.id.album_edit_text, R.id.genre_edit_text,
                R.id.year_edit_text, R.id.disk_no_edit_text, R.id.track_edit_text, R.id.composer_edit_text, R.id.comment_edit_text};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], field(fields[i]).getText().toString());
        }
        // The save action stays hidden until a field changes.
        assertFalse(editor.saveMenuItem.isVisible());
        field(R.id.title_edit_text).setText("Harbour Lights");
        field(R.id.year_edit_text).setText("1999");
        assertTrue(editor.saveMenuItem.isVisible());
        // Granting after open but before save means saving needs no folder prompt.
        TestHost.grantTree();
        save();
        assertTrue(saved(t -> "Harbour Lights".equals(t.title) && "1999".equals(t.year)));
        // Untouched fields keep their file values.
        assertEquals("Nora Vale", tags().artist);
        assertTrue(TestHost.waitFor(() -> "Tags successfully saved to music file".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(editor.saveMenuItem.isVisible());
    }

    @Test
    public void aFailedSaveIsReportedAndKeepsTheEdits() throws Exception {
        TestHost.grantTree();
        open();
        field(R.id.title_edit_text).setText("Harbour Lights");
        // Overwrites the file with non-audio bytes after the editor has loaded it, so the write
        // fails.
        Files.write(song.toPath(), "not audio any more".getBytes());
        save();
        assertTrue(TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error occurred while saving tags!"));
        // After the failure the save action stays visible, and the edits remain unsaved.
        assertTrue(editor.saveMenuItem.isVisible());
    }

    @Test
    public void saveWithoutAGrantAsksForTheFolderThenSaves() throws Exception {
        open();
        field(R.id.title_edit_text).setText("Harbour Lights");
        save();
        TestHost.idle();
        // Without a grant, save shows the folder-permission message first.
        assertEquals(activity.getString(R.string.saf_permission_message_v2), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, TestHost.treePick());
        assertTrue(saved(t -> "Harbour Lights".equals(t.title)));
    }

    @Test
    public void saveWithRenameOnRenamesTheFileByThePattern() throws Exception {
        // commit writes the preferences synchronously, before open. With the pattern, the new name
        // becomes the artist, a dash and the edited title, keeping the .mp3 extension.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("rename_file", true)
                .putString("file_name_pattern", "%ARTIST% - %TITLE%").commit();
        TestHost.grantTree();
        open();
        field(R.id.title_edit_text).setText("Harbour Lights");
        save();
        File renamed = new File(song.getParentFile(), "Nora Vale - Harbour Lights.mp3");
        assertTrue(TestHost.waitFor(() -> renamed.exists() && !editor.saveMenuItem.isVisible()));
        // The rename leaves no file at the old name.
        assertFalse(song.exists());
    }

    @Test
    public void anUnreadableFileShowsAnErrorWhoseCloseLeavesTheEditor() throws Exception {
        File broken = new File(TestHost.storageRoot(), "Download/broken.mp3");
        broken.getParentFile().mkdirs();
        // A file that isn't audio, opened by path as the Folders tab does.
        Files.write(broken.toPath(), "not audio at all".getBytes());
        openByPath(broken);
        assertTrue(message(dialog()).startsWith("Error reading tags from file!"));
        // Closing the error dialog leaves the editor and returns to the library.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof MusicLibraryFragment);
    }

    @Test
    public void onlineSearchFillsTheFieldsOrSaysNothingWasFound() throws Exception {
        TestHost.online();
        open();
        // The album is cleared first, to show that the cover search below does not fill fields.
        field(R.id.album_edit_text).setText("");
        coverOption(R.id.button_search);
        // The cover search replaces the file's own cover with a found one.
        assertTrue(TestHost.waitFor(() -> !Arrays.equals(COVER, editor.editedMetadata.artwork)));
        assertEquals("", field(R.id.album_edit_text).getText().toString());
        // The fab runs the tag search, which fills album and year and then removes its searching
        // sheet.
        editor.getView().findViewById(R.id.fab).performClick();
        assertTrue(TestHost.waitFor(() -> "Low Tide Lights".equals(field(R.id.album_edit_text).getText().toString())));
        assertEquals("2014", field(R.id.year_edit_text).getText().toString());
        assertNull(editor.getChildFragmentManager().findFragmentByTag("SEARCHING_TAGS_DIALOG"));

        field(R.id.title_edit_text).setText("No Such Song");
        // The toast is reset so that the wait below sees only a toast raised by this search.
        ShadowToast.reset();
        editor.getView().findViewById(R.id.fab).performClick();
        assertTrue(TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
        assertNull(editor.getChildFragmentManager().findFragmentByTag("SEARCHING_TAGS_DIALOG"));
    }

    @Test
    public void theCoverSheetPicksSavesToTheGalleryRestoresAndDeletes() throws Exception {
        File image = new File(TestHost.storageRoot(), "Pictures/picture.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), PICTURE);
        TestHost.grantTree();
        open();
        // Answers the gallery picker with a documents URI for the picture written above.
        coverOption(R.id.button_choose_from_gallery);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = DocumentsContract.buildDocumentUri(StorageDocumentsStub.AUTHORITY, "primary:Pictures/picture.png");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        TestHost.idle();
        // Saving to the gallery writes the chosen cover into a file under Pictures named from the
        // artist and album.
        coverOption(R.id.button_save_to_gallery);
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Music Tag Editor/Nora Vale (Low Tide Lights).jpeg");
        assertArrayEquals(PICTURE, Files.readAllBytes(gallery.toPath()));
        // Saving again finds the file already there, and the negative button dismisses that
        // prompt.
        coverOption(R.id.button_save_to_gallery);
        assertTrue(message(dialog()).contains("already exists"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        save();
        assertTrue(saved(t -> Arrays.equals(PICTURE, t.artwork)));

        // Restore returns to the cover read when the editor opened (COVER), even though the file
        // now holds PICTURE.
        coverOption(R.id.button_restore_default);
        save();
        assertTrue(saved(t -> Arrays.equals(COVER, t.artwork)));
        coverOption(R.id.button_delete);
        save();
        assertTrue(saved(t -> t.artwork == null));
    }

    @Test
    public void infoShowsTheFormatAndLength() throws Exception {
        open();
        trackOption(R.id.button_info);
        DialogFragment info = (DialogFragment) editor.getChildFragmentManager().findFragmentByTag("TRACK_INFO_DIALOG");
        // The format label and the length of the test track, as shown by the info sheet.
        assertEquals("Mp3", ((TextView) info.getDialog().findViewById(R.id.format)).getText().toString());
        assertEquals("00:01", ((TextView) info.getDialog().findViewById(R.id.length)).getText().toString());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheEditor() throws Exception {
        TestHost.grantTree();
        open();
        trackOption(R.id.button_delete);
        // Confirms the deletion, after which the editor closes once the file is gone.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.waitFor(() -> shown() instanceof MusicLibraryFragment));
        assertFalse(song.exists());
    }

    @Test
    public void playStartsThePlayerAndAFocusLossShowsItPaused() throws Exception {
        // Gives the shadow player a 60000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        open();
        trackOption(R.id.button_play);
        PlayerDialog player = (PlayerDialog) editor.getChildFragmentManager().findFragmentByTag("PLAYER_DIALOG");
        assertTrue(TestHost.waitFor(() -> player.mediaPlayer.isPlaying()));
        // Moving the bar to 50 seeks to at least 30000 ms, half of the 60000 ms track.
        player.onProgressChanged(player.seekBar, 50, true);
        assertTrue(TestHost.waitFor(() -> player.mediaPlayer.getCurrentPosition() >= 30000));
        player.playPauseButton.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        player.playPauseButton.performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Losing focus pauses playback, and the button's selected state shows paused.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.playPauseButton.isSelected());
        player.playPauseButton.performClick();
        assertTrue(TestHost.waitFor(() -> player.mediaPlayer != null && player.mediaPlayer.isPlaying()));

        // The track plays to its end; focus given back after a short loss leaves it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(player.playPauseButton.isSelected());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Focus coming back does not restart a track that has already finished.
        assertFalse(player.mediaPlayer.isPlaying());
        player.dismiss();
        TestHost.idle();
    }

    @Test
    public void copyPutsTheFileNameOnTheClipboardAndCloseLeaves() throws Exception {
        open();
        // Only the file name goes on the clipboard, without its folder.
        trackOption(R.id.button_copy_filename);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("song.mp3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        field(R.id.title_edit_text).setText("Harbour Lights");
        // Close leaves even with an unsaved edit, and the file keeps its old title.
        trackOption(R.id.button_close);
        assertTrue(shown() instanceof MusicLibraryFragment);
        assertEquals("Paper Harbour", tags().title);
    }

    @Test
    public void openedByPathTheTrackGoesToItsAlbumAndArtist() throws Exception {
        openByPath(song);
        assertEquals("Paper Harbour", field(R.id.title_edit_text).getText().toString());
        // Go to album opens AlbumFragment, whose "album" argument carries the track's album.
        trackOption(R.id.button_go_to_album);
        assertTrue(shown() instanceof AlbumFragment);
        assertEquals("Low Tide Lights", ((Album) shown().getArguments().getSerializable("album")).album);
        activity.onBackPressed();
        TestHost.idle();
        // Back returns to the editor, which is taken again from what is shown.
        editor = (EditSingleTrackFragment) shown();
        trackOption(R.id.button_go_to_artist);
        assertTrue(shown() instanceof ArtistFragment);
        // Go to artist passes the track's artist under "artist".
        assertEquals("Nora Vale", ((Artist) shown().getArguments().getSerializable("artist")).name);
    }

    @Test
    public void backWithAnUnsavedEditAsksAndDiscardKeepsTheFile() throws Exception {
        open();
        field(R.id.title_edit_text).setText("Harbour Lights");
        activity.onBackPressed();
        TestHost.idle();
        // An unsaved edit stops back and shows a prompt, and the negative button discards the edit
        // and leaves.
        assertTrue(shown() instanceof EditSingleTrackFragment);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof MusicLibraryFragment);
        assertEquals("Paper Harbour", tags().title);
    }

    @Test
    public void backWithAnUnsavedEditThenSaveWritesAndLeaves() throws Exception {
        TestHost.grantTree();
        open();
        field(R.id.title_edit_text).setText("Harbour Lights");
        activity.onBackPressed();
        TestHost.idle();
        // The positive button saves the edit and then leaves for the library.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(saved(t -> "Harbour Lights".equals(t.title)));
        assertTrue(TestHost.waitFor(() -> shown() instanceof MusicLibraryFragment));
    }
}
