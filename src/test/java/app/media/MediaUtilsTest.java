/*
 * Checks tag reads, pattern-based file names and file details from MediaUtils on real MP3 and FLAC
 * files copied out of the /audio resources into a temporary folder for each test. Each test copies
 * its own files, so nothing one test does to a file reaches another.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import music.tagging.TagData;
import music.tagging.TrackInfo;

/**
 * The core reads of MediaUtils on real audio files: tags, generated file names, file info.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Copies a test audio file out of the resources into the temporary folder. */
    private String copy(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // A missing resource gives a null stream, and Files.copy then throws, so the test fails at
        // the copy.
        try (InputStream in = getClass().getResourceAsStream("/audio/" + name)) {
            // Replacing lets one test copy the same resource more than once.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    @Test
    public void readTagInfoReadsMp3AndFlacTags() throws Exception {
        TagData mp3 = MediaUtils.readTagInfo(copy("tagged.mp3"));
        assertEquals("Test Artist", mp3.artist);
        assertEquals("First Song", mp3.title);
        assertEquals("Test Album", mp3.album);
        assertEquals("2020", mp3.year);
        assertEquals("3", mp3.track);

        TagData flac = MediaUtils.readTagInfo(copy("tagged.flac"));
        assertEquals("Flac Artist", flac.artist);
        assertEquals("Second Song", flac.title);
        assertEquals("Jazz", flac.genre);
        assertEquals("7", flac.track);
    }

    @Test
    public void readTagInfoReportsAFileThatIsNotAudio() throws Exception {
        File text = folder.newFile("notes.mp3");
        Files.write(text.toPath(), "not audio at all".getBytes());
        // Any exception counts as the expected report; reaching fail means the text was accepted
        // as audio.
        try {
            MediaUtils.readTagInfo(text.getPath());
            fail("a text file read as audio");
        } catch (Exception expected) {
            // the caller is told through the exception
        }
    }

    @Test
    public void generateFileNameFillsThePatternAndKeepsTheExtension() throws Exception {
        // The pattern's fields are filled from the tags, track 3 here, and the extension is taken
        // from the source file.
        assertEquals("Test Artist - First Song (3).mp3",
                MediaUtils.generateFileName(copy("tagged.mp3"), "%ARTIST% - %TITLE% (%TRACK%)"));
        assertEquals("7 Second Song.flac", MediaUtils.generateFileName(copy("tagged.flac"), "%TRACK% %TITLE%"));
    }

    @Test
    public void readFileInfoDescribesTheFile() throws Exception {
        String path = copy("tagged.flac");
        TrackInfo info = MediaUtils.readFileInfo(path);
        assertEquals("Flac", info.format);
        // The sample rate comes back as text with its unit, while the length is a number, 1 for
        // this file.
        assertEquals("8000 Hz", info.sampleRate);
        assertEquals(1, info.length);
        assertTrue(info.bitRate, info.bitRate.endsWith(" kbps"));
        assertEquals("tagged.flac", info.fileName);
        assertEquals(path, info.filePath);
        // The size must be exactly what formatFileSize makes of the file's byte length.
        assertEquals(MediaUtils.formatFileSize(new File(path).length()), info.fileSize);
    }
}
