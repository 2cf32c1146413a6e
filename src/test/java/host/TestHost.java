/*
 * Static helpers that act for the platform and the user in the tests. They write tagged audio
 * files, register the media-store and documents providers, grant permissions and document-tree
 * access, start the online server and drive the main looper. Tests call them in a fixed order:
 * providers in setUp, tracks and grants before an activity launches, and idle or waitFor after
 * each action that posts work.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.media.MediaUtils;

/**
 * The host's and the user's part in the tests: made-up tracks under the external storage root,
 * the media-store, documents and online-services stand-ins, permissions and grants, and waiting on
 * the main looper for the app's background work.
 */
public final class TestHost {

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The external storage root that MediaUtils derives. */
    public static File storageRoot() {
        // Starts from the first external files dir and lets MediaUtils work out the root from it,
        // so tracks land where the app looks.
        File dir = app().getExternalFilesDirs("external")[0];
        return new File(MediaUtils.getExternalStorageRoot(dir));
    }

    /**
     * A copy of the test audio file of the given kind ("mp3" or "flac") at root/relPath, with the
     * given tags (null leaves a field as the source file has it).
     */
    public static File track(File root, String relPath, String kind, String artist, String title, String album,
                             String trackNo) throws Exception {
        File file = new File(root, relPath);
        file.getParentFile().mkdirs();
        // Copies the bundled sample for the kind, and REPLACE_EXISTING lets a name be written
        // again.
        try (InputStream in = TestHost.class.getResourceAsStream("/audio/tagged." + kind)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AudioFile audioFile = AudioFileIO.read(file);
        // A file without a tag gets a default one, so setField always has a target.
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        if (artist != null) tag.setField(FieldKey.ARTIST, artist);
        if (title != null) tag.setField(FieldKey.TITLE, title);
        if (album != null) tag.setField(FieldKey.ALBUM, album);
        if (trackNo != null) tag.setField(FieldKey.TRACK, trackNo);
        // commit writes the tags into the file. Until then only the in-memory tag has changed.
        audioFile.commit();
        return file;
    }

    /** The media-store stand-in over the given folder. */
    public static void mediaStore(File folder) {
        // A static field that the provider reads, set before registration so that its first query
        // sees this folder.
        MediaStoreStub.musicFolder = folder;
        // Registered under the "media" authority, which MediaStore URIs use.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    /** The documents stand-in over the external storage. */
    public static void documents() {
        Robolectric.buildContentProvider(StorageDocumentsStub.class).create(StorageDocumentsStub.providerInfo());
    }

    /** The user picks the storage root in the system's folder picker: a persisted tree grant. */
    public static void grantTree() {
        // Records a persisted read and write permission on the primary root tree, as if the user
        // had already picked it.
        app().getContentResolver().takePersistableUriPermission(
                DocumentsContract.buildTreeDocumentUri(StorageDocumentsStub.AUTHORITY, "primary:"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** The tree URI the system's folder picker answers with for the storage root. */
    public static Intent treePick() {
        // The same tree URI as grantTree, but as the picker's result intent with the persistable
        // flag, so the app takes the grant itself.
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(StorageDocumentsStub.AUTHORITY, "primary:"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** The user grants the storage and media permissions. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
    }

    /** The online-services stand-in from the catalogue, with the app's request queue pointed at it. */
    public static void online() throws Exception {
        // The cached token is cleared so that each test gets one from this server rather than one
        // held over from an earlier test.
        MediaUtils.spotifyToken = null;
        // Serves the catalogue data that the auto-tag and thumbnail tests expect.
        OnlineServicesStub.start(OnlineServicesStub.CATALOGUE);
        OnlineServicesStub.useFor(app());
    }

    public static void stopOnline() {
        OnlineServicesStub.stop();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper but does not wait for other threads, which is
        // why waitFor exists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or ten seconds pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of a 25 ms sleep make ten seconds. Sleeping lets background threads post
        // results, and the next idle delivers them.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        // A last idle lets the final check see the latest posts, and on timeout the method returns
        // false instead of throwing.
        idle();
        return condition.getAsBoolean();
    }
}
