/*
 * Runs one Robolectric pass. It checks the music.dir property, makes sure the audio sits under the
 * host's storage root, prepares the host and the online-services catalogue stub, and then drives
 * SplashActivity into MainActivity. It waits until the first RecyclerView under the tab container
 * has items and lets the main looper run one more second. It then draws the decor view into a
 * bitmap and saves it as PNG. stop shuts down the online stub after the run, whether or not the
 * run failed.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.activities.MainActivity;
import com.cyraren.tagger.music.tag.editor.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.OnlineServicesStub;
import host.TestHost;

/**
 * The README's start command, not a test (its name does not end in Test, so `mvn test` leaves it out):
 *
 *   mvn -B test -Dtest=StartApp -Dmusic.dir=/path/to/folder -Dsurefire.failIfNoSpecifiedTests=false
 *
 * starts the app in its host (Robolectric) from SplashActivity as a person would: the storage
 * permission granted, the media-store stand-in over the given folder of audio files, the documents
 * and the online-services stand-ins set up. It follows the started activity to MainActivity and
 * writes the screen shown to target/screen.png. The app writes only under the external storage
 * root, so a folder elsewhere has its audio files copied to Music/ under that root first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp-xhdpi")
public class StartApp {

    /**
     * Extensions are compared exactly, so a name ending in MP3 matches only because the extension
     * is lower-cased before the lookup.
     */
    private static final List<String> AUDIO = Arrays.asList("mp3", "flac", "ogg", "oga", "opus", "m4a",
            "m4b", "wav", "wma", "aif", "aiff", "aifc", "dsf");

    @After
    public void stop() {
        // JUnit runs this after each test even when the test throws, so the online services
        // started in start do not outlive the run.
        TestHost.stopOnline();
    }

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("music.dir");
        // Fails at once when the property is missing or the path is not a directory, and the
        // message shows the value received.
        if (dir == null || !new File(dir).isDirectory()) {
            throw new IllegalArgumentException("give a folder of audio files: -Dmusic.dir=/path/to/folder (got " + dir + ")");
        }
        // The canonical form resolves symbolic links and '..', so the startsWith check compares
        // real paths.
        File music = musicUnderStorageRoot(new File(dir).getCanonicalFile());

        // The host is set up before any activity is built, so the activity sees it from its first
        // lifecycle call.
        TestHost.grantPermissions();
        TestHost.mediaStore(music);
        TestHost.documents();
        OnlineServicesStub.start(OnlineServicesStub.CATALOGUE);
        OnlineServicesStub.useFor(TestHost.app());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The assertion fails the run unless the activity Splash started is MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from Splash's intent, so any extras it carried reach MainActivity. visible()
        // attaches the window, which gives the views sizes to draw.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // The tracks tab lists the folder's tracks once its background load is back.
        TestHost.waitFor(() -> {
            // The list is searched again from tab_container on each poll, because it may be added
            // after the first check.
            RecyclerView list = findList(main.findViewById(R.id.tab_container));
            // Each condition guards the next one. No list, no adapter, or zero items all mean keep
            // waiting.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        // Moves the main looper's clock forward one second and runs the tasks posted within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = main.getWindow().getDecorView();
        // Sized to the laid-out decor view. At w411dp-h840dp-xhdpi, which is density 2, that comes
        // to about 822 by 1680 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        // Creates target/ when needed. The result is ignored, so a folder that cannot be created
        // shows up as the stream failing to open.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: music folder " + music + "; screen written to " + png);
    }

    /** The first RecyclerView under view, or null. */
    private static RecyclerView findList(View view) {
        // The search is depth-first in child order. The first match found is returned, even when a
        // later sibling holds another list.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The folder itself when it lies under the storage root; otherwise a copy of its audio files there. */
    private static File musicUnderStorageRoot(File folder) throws IOException {
        File root = TestHost.storageRoot().getCanonicalFile();
        // Path.startsWith compares whole name elements, so /storage/root2 is not taken as lying
        // under /storage/root.
        if (folder.toPath().startsWith(root.toPath())) {
            return folder;
        }
        File music = new File(root, "Music");
        // try-with-resources closes the directory handles that the walk holds open.
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // Files.walk also yields the folder itself and its subfolders. isRegularFile rejects
            // those, even when a folder's name ends in an audio extension.
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                // For a name with no dot, lastIndexOf returns -1, so the whole name is taken as
                // the extension. README becomes readme, which is not in AUDIO.
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                if (Files.isRegularFile(file) && AUDIO.contains(ext)) {
                    // Keeps the subfolder layout: folder/a/b.mp3 becomes Music/a/b.mp3.
                    Path target = music.toPath().resolve(folder.toPath().relativize(file));
                    Files.createDirectories(target.getParent());
                    // Existing copies are replaced, so a second run refreshes them. Files from
                    // different folders that share a relative path overwrite each other.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Returned whether or not anything was copied. When no audio file matched, the folder may
        // not exist.
        return music;
    }
}
