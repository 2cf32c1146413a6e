/*
 * Exercises MediaUtils, MediaScanner, MultiTagger and the album-art and token classes against the
 * host's media store over a Music folder under the storage root, its documents provider and its
 * online services. setUp sets up the media store and documents before any test writes tracks, and
 * tearDown stops the online services that some tests turn on with TestHost.online. Asynchronous
 * operations report through callbacks, which Answer and AtomicReferences capture while
 * TestHost.waitFor waits for them. Network traffic is checked afterwards through the request log
 * in OnlineServicesStub, where each entry begins with a host name and a slash.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import albumart.search.AlbumArtCallback;
import albumart.search.AlbumArtSearch;
import albumart.search.ArtistThumbLoader;
import albumart.search.SpotifyToken;
import albumart.search.SpotifyTokenListener;
import albumart.search.SpotifyTokenResponseListener;
import host.OnlineServicesStub;
import host.TestHost;
import music.library.MediaScanner;
import music.library.SortField;
import music.library.SortOrder;
import music.library.model.Album;
import music.library.model.Artist;
import music.library.model.Song;
import music.tagging.MultiTagger;
import music.tagging.TagCallback;
import music.tagging.TagData;

/**
 * MediaUtils and the online searches against the host's stand-ins: the media store over a music
 * folder, the documents provider over the external storage root, and the online services.
 */
@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {

    /**
     * Music folder under TestHost's storage root; setUp builds the File, and TestHost.track writes
     * the tests' tracks under it.
     */
    private File music;

    @Before
    public void setUp() {
        music = new File(TestHost.storageRoot(), "Music");
        // The media store is pointed at this folder, so the library queries list what the tests
        // write beneath it.
        TestHost.mediaStore(music);
        TestHost.documents();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started the online services.
        TestHost.stopOnline();
    }

    /** Records the first answer of a TagCallback or an AlbumArtCallback. */
    private static class Answer implements TagCallback, AlbumArtCallback {
        /**
         * Holds the first answer only: compareAndSet from null keeps later calls from overwriting
         * it, so a callback fired twice still reads as its first outcome. Tag results become
         * "success" or "failure", a found cover becomes its byte array, and a failed search
         * becomes "failed".
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        public void onSuccess() { value.compareAndSet(null, "success"); }
        public void onFailure() { value.compareAndSet(null, "failure"); }
        public void onSearchSucceeded(byte[] artwork) { value.compareAndSet(null, artwork); }
        public void onSearchFailed() { value.compareAndSet(null, "failed"); }

        Object await() throws InterruptedException {
            // If waitFor gives false, the test fails with "no answer" instead of going on with a
            // null value.
            assertTrue("no answer", TestHost.waitFor(() -> value.get() != null));
            return value.get();
        }
    }

    private static List<String> titles(List<Song> songs) {
        // Keeps the songs' order, so comparing the list checks the sort as well as the contents.
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.title);
        return titles;
    }

    /** The hosts asked for something about the given name, in the form each service's query holds it. */
    private static TreeSet<String> hostsAsked(String name) {
        // A sorted set makes the comparison ignore request order and repeats; the host is the text
        // before the first slash of each logged request.
        TreeSet<String> hosts = new TreeSet<>();
        // Iterated under the list's own lock, so appends made under that lock can't interleave
        // with the loop.
        synchronized (OnlineServicesStub.requests) {
            for (String request : OnlineServicesStub.requests) {
                if (request.contains(name)) hosts.add(request.substring(0, request.indexOf('/')));
            }
        }
        return hosts;
    }

    private static int requestsTo(String host) {
        int count = 0;
        synchronized (OnlineServicesStub.requests) {
            for (String request : OnlineServicesStub.requests) {
                // Matching the host plus a slash keeps a host whose name is a prefix of another
                // from being counted.
                if (request.startsWith(host + "/")) count++;
            }
        }
        return count;
    }

    /** The image is the stand-in's cover of the given colour (0xRRGGBB; Glide re-encodes it as JPEG). */
    private static void assertCover(int rgb, byte[] image) {
        assertNotNull("no cover", image);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertNotNull("not an image", bitmap);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Checks blue at shift 0, green at 8 and red at 16 of the centre pixel, each within 3 of
        // the expected channel, since JPEG re-encoding shifts colours slightly; the pixel's hex
        // goes into the failure message.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(pixel), (rgb >> shift) & 0xff, (pixel >> shift) & 0xff, 3);
        }
    }

    @Test
    public void libraryQueriesListTheMusicRowsSortedWithCounts() throws Exception {
        // Three Nora Vale songs over two albums and one Kato Reyes song; the ringtone is written
        // too, but must be left out of every result.
        TestHost.track(music, "Nora/a.mp3", "mp3", "Nora Vale", "Paper Harbour", "Low Tide Lights", "1");
        TestHost.track(music, "Nora/b.flac", "flac", "Nora Vale", "Salt Letters", "Low Tide Lights", "2");
        TestHost.track(music, "Nora/c.mp3", "mp3", "Nora Vale", "Anchor", "Quay", "1");
        TestHost.track(music, "Kato/d.flac", "flac", "Kato Reyes", "Glass Garden", "Night Botany", "7");
        // Audio in a ringtones folder is no music, so no listing shows it.
        TestHost.track(music, "Ringtones/r.mp3", "mp3", "Bell Maker", "Ring", "Tones", "1");

        // Descending by title gives S, P, G, A; if the ringtone's "Ring" were listed, it would
        // fall between Salt Letters and Paper Harbour.
        assertEquals(Arrays.asList("Salt Letters", "Paper Harbour", "Glass Garden", "Anchor"),
                titles(MediaUtils.querySongs(SortField.TITLE, SortOrder.DESCENDING)));
        // Ascending by album puts the two Low Tide Lights songs first, then Night Botany, then
        // Quay, so Glass Garden sits at index 2.
        List<Song> byAlbum = MediaUtils.querySongs(SortField.ALBUM, SortOrder.ASCENDING);
        assertEquals(Arrays.asList("Low Tide Lights", "Low Tide Lights", "Night Botany", "Quay"),
                Arrays.asList(byAlbum.get(0).album, byAlbum.get(1).album, byAlbum.get(2).album, byAlbum.get(3).album));
        Song glass = byAlbum.get(2);
        assertEquals(new File(music, "Kato/d.flac").getAbsolutePath(), glass.path);
        assertEquals("Kato Reyes", glass.artist);
        // The track tag "7" comes back as an int.
        assertEquals(7, glass.trackNumber);

        // Nora Vale has 3 songs over 2 albums and leads by song count; sorted by name ascending,
        // Kato Reyes comes first instead.
        List<Artist> artists = MediaUtils.queryArtists(SortField.NUMBER_OF_SONGS, SortOrder.DESCENDING);
        assertEquals(2, artists.size());
        assertEquals("Nora Vale", artists.get(0).name);
        assertEquals(2, artists.get(0).albumCount);
        assertEquals(3, artists.get(0).songCount);
        assertEquals("Kato Reyes", artists.get(1).name);
        assertEquals(1, artists.get(1).songCount);
        assertEquals("Kato Reyes", MediaUtils.queryArtists(SortField.ARTIST, SortOrder.ASCENDING).get(0).name);

        List<Album> albums = MediaUtils.queryAlbums(SortField.NUMBER_OF_SONGS, SortOrder.DESCENDING);
        assertEquals("Low Tide Lights", albums.get(0).album);
        assertEquals(2, albums.get(0).songsCount);
        // The two one-song albums must follow in name order, and the ringtone's album "Tones" must
        // not appear, leaving three albums.
        assertEquals(Arrays.asList("Night Botany", "Quay"),
                Arrays.asList(albums.get(1).album, albums.get(2).album));
        // The song's albumId must be the id of its album row.
        assertEquals(glass.albumId, albums.get(1).id);
        assertEquals(3, albums.size());
    }

    @Test
    public void updateTagsWritesMp3AndFlacOnlyThroughAGrantedTree() throws Exception {
        // Both files start with old tags; the TagData sets only title, artist and year, so the
        // other fields are expected to stay as they are.
        File mp3 = TestHost.track(music, "a.mp3", "mp3", "Old Artist", "Old Title", "Old Album", "1");
        File flac = TestHost.track(music, "Sub/b.flac", "flac", "Old Artist", "Old Flac", "Old Album", "2");
        TagData data = new TagData();
        data.title = "New Title";
        data.artist = "New Artist";
        data.year = "1999";

        Answer refused = new Answer();
        // Before any document tree is granted, the write reports failure and the file keeps its
        // old title.
        MediaUtils.updateTags(mp3.getPath(), data, refused);
        assertEquals("failure", refused.await());
        assertEquals("Old Title", MediaUtils.readTagInfo(mp3.getPath()).title);

        // After the grant, both the mp3 at the top and the flac in a subfolder take the new tags.
        TestHost.grantTree();
        for (File file : new File[]{mp3, flac}) {
            Answer written = new Answer();
            MediaUtils.updateTags(file.getPath(), data, written);
            assertEquals(file.getName(), "success", written.await());
            TagData back = MediaUtils.readTagInfo(file.getPath());
            assertEquals("New Title", back.title);
            assertEquals("New Artist", back.artist);
            assertEquals("1999", back.year);
        }
        // The media store sees the rewrite as well: both songs now list as New Title.
        assertEquals(Arrays.asList("New Title", "New Title"),
                titles(MediaUtils.querySongs(SortField.TITLE, SortOrder.ASCENDING)));
    }

    @Test
    public void updateTagsLeavesNoOldBytesAfterAShorterRewrite() throws Exception {
        // A DSD stream file whose tag at the end is rewritten shorter: the header's total size
        // must still be the file's length.
        File dsf = new File(music, "long.dsf");
        dsf.getParentFile().mkdirs();
        int samples = 4096;
        // A minimal DSF file built by hand, little-endian: a 28-byte DSD chunk whose long at
        // offset 12 is the total size, 28 + 52 + 12 + 4096 = 4188; a 52-byte fmt chunk; then a
        // 12-byte data chunk header followed by 4096 sample bytes.
        ByteBuffer bytes = ByteBuffer.allocate(28 + 52 + 12 + samples).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("DSD ".getBytes()).putLong(28).putLong(28 + 52 + 12 + samples).putLong(0)
                .put("fmt ".getBytes()).putLong(52).putInt(1).putInt(0).putInt(1).putInt(1).putInt(2822400).putInt(1)
                .putLong(samples * 8).putInt(4096).putInt(0)
                .put("data".getBytes()).putLong(12 + samples);
        Files.write(dsf.toPath(), bytes.array());
        AudioFile audioFile = AudioFileIO.read(dsf);
        // A comment of 3000 copies of "liner notes", about 36000 characters, makes the tag large
        // before the rewrite.
        audioFile.getTagOrCreateAndSetDefault().setField(FieldKey.COMMENT, String.join(" ", Collections.nCopies(3000, "liner notes")));
        audioFile.commit();
        TestHost.grantTree();
        TagData data = new TagData();
        data.title = "Short";

        Answer written = new Answer();
        // Writing only a title makes the new tag far shorter than the one it replaces.
        MediaUtils.updateTags(dsf.getPath(), data, written);
        assertEquals("success", written.await());
        byte[] file = Files.readAllBytes(dsf.toPath());
        // Reads the total-size long at offset 12 of the rewritten file; it must equal the file's
        // length, so the shorter tag leaves no old bytes counted or kept.
        assertEquals(file.length, ByteBuffer.wrap(file, 12, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
        assertEquals("Short", MediaUtils.readTagInfo(dsf.getPath()).title);
    }

    @Test
    public void aScannerAskedTwiceScansBothFilesAndDisconnectsEachConnection() throws Exception {
        File a = TestHost.track(music, "a.mp3", "mp3", "Nora Vale", "Paper Harbour", "Low Tide Lights", "1");
        File b = TestHost.track(music, "b.flac", "flac", "Nora Vale", "Salt Letters", "Low Tide Lights", "2");
        List<String> completed = Collections.synchronizedList(new ArrayList<>());
        // Each completed scan adds one entry, so a size of two means both files were scanned.
        MediaScanner scanner = new MediaScanner(() -> completed.add("done"));

        scanner.scan(a.getPath());
        // The first scan's connection is read from the scanner's field before the second scan
        // call.
        MediaScannerConnection first = scanner.connection;
        scanner.scan(b.getPath());
        assertTrue(TestHost.waitFor(() -> completed.size() == 2));
        // Both callbacks arriving and the first connection being disconnected show that the second
        // call let the first scan finish and then close.
        assertFalse(first.isConnected());
    }

    @Test
    public void renameByPatternAndDeleteShowInTheMediaStore() throws Exception {
        File mp3 = TestHost.track(music, "Sub/track01.mp3", "mp3", "Nora Vale", "Salt Letters", "Low Tide Lights", "2");
        TestHost.grantTree();

        Answer renamed = new Answer();
        // The pattern's fields are filled from the tags (track "2", artist, title) and the
        // extension is kept, giving "2 Nora Vale - Salt Letters.mp3" in the same folder.
        MediaUtils.renameFile(mp3.getPath(), "%TRACK% %ARTIST% - %TITLE%", renamed);
        assertEquals("success", renamed.await());
        File named = new File(mp3.getParentFile(), "2 Nora Vale - Salt Letters.mp3");
        assertFalse(mp3.exists());
        assertTrue(named.exists());
        List<Song> songs = MediaUtils.querySongs(SortField.TITLE, SortOrder.ASCENDING);
        assertEquals(1, songs.size());
        // The media store row follows the rename to the new path, still as a single song.
        assertEquals(named.getAbsolutePath(), songs.get(0).path);

        // deleteFile returns true, the file goes, and the store drops its row, leaving no songs.
        assertTrue(MediaUtils.deleteFile(named.getPath()));
        assertFalse(named.exists());
        assertTrue(MediaUtils.querySongs(SortField.TITLE, SortOrder.ASCENDING).isEmpty());
    }

    @Test
    public void multiTaggerTagsACataloguedTrackAndSkipsAnUnknownOneAfterEverySource() throws Exception {
        TestHost.online();
        // The known track has no album or track tags; the unknown one has an album that must
        // survive a search that finds nothing.
        File known = TestHost.track(music, "known.mp3", "mp3", "Nora Vale", "Paper Harbour", null, null);
        File unknown = TestHost.track(music, "unknown.flac", "flac", "Nobody", "Nothing", "Kept Album", null);
        TestHost.grantTree();
        // The token the app holds has run out: the first search gets a new one, the second reuses it.
        MediaUtils.spotifyToken = new SpotifyToken();
        MediaUtils.spotifyToken.accessToken = "stale";
        MediaUtils.spotifyToken.expiresAt = System.currentTimeMillis() - 1000;

        MultiTagger tagger = new MultiTagger(Arrays.asList(known.getPath(), unknown.getPath()));
        // position records the last progress index, and end records which of the two end callbacks
        // came.
        AtomicReference<Integer> position = new AtomicReference<>();
        AtomicReference<String> end = new AtomicReference<>();
        tagger.listener = new MultiTagger.MultiTaggerListener() {
            public void onProgress(int at, int size) { position.set(at); }
            public void onCanceled() { end.set("canceled"); }
            public void onComplete() { end.set("complete"); }
        };
        // Starts searching from the first file, index 0; progress reaching 1 shows the tagger
        // moved on to the second file.
        tagger.searchMetadata(0);
        assertTrue(TestHost.waitFor(() -> Integer.valueOf(1).equals(position.get())));
        assertTrue(TestHost.waitFor(() -> end.get() != null));
        assertEquals("complete", end.get());

        // The known track's missing fields are filled from the catalogue, and its artwork must
        // decode to a cover whose centre pixel matches the given colour.
        TagData found = MediaUtils.readTagInfo(known.getPath());
        assertEquals("Nora Vale", found.artist);
        assertEquals("Low Tide Lights", found.album);
        assertEquals("2014", found.year);
        assertEquals("Indie Pop", found.genre);
        assertEquals("1", found.track);
        assertCover(0x2E86C1, found.artwork);

        // The unknown track keeps its album, and every source was asked about "Nobody" before the
        // track was skipped.
        assertEquals("Kept Album", MediaUtils.readTagInfo(unknown.getPath()).album);
        assertEquals(new TreeSet<>(Arrays.asList("api.deezer.com", "api.spotify.com", "itunes.apple.com",
                "ws.audioscrobbler.com")), hostsAsked("Nobody"));
        // The exact counts per host fix how often each source is asked across both tracks.
        assertEquals(1, requestsTo("music-tag-editor.appspot.com"));
        assertEquals(2, requestsTo("api.spotify.com"));
    }

    @Test
    public void multiTaggerWritesPastAnUnreadableFileAndCompletes() throws Exception {
        File broken = new File(music, "broken.mp3");
        broken.getParentFile().mkdirs();
        // Text bytes under an .mp3 name, so reading this file as audio fails.
        Files.write(broken.toPath(), "not audio at all".getBytes());
        File good = TestHost.track(music, "good.mp3", "mp3", "Nora Vale", "Paper Harbour", "Low Tide Lights", "1");
        TestHost.grantTree();

        MultiTagger tagger = new MultiTagger(Arrays.asList(broken.getPath(), good.getPath()));
        // userTags holds the fields to write; only genre is set.
        tagger.userTags = new TagData();
        tagger.userTags.genre = "Blues";
        AtomicReference<String> end = new AtomicReference<>();
        tagger.listener = new MultiTagger.MultiTaggerListener() {
            public void onProgress(int at, int size) { }
            public void onCanceled() { end.set("canceled"); }
            public void onComplete() { end.set("complete"); }
        };
        // Writes from index 0: the unreadable first file must not stop the run, which still
        // completes and gives the second file its genre.
        tagger.writeMetadata(0);
        assertTrue(TestHost.waitFor(() -> end.get() != null));
        assertEquals("complete", end.get());
        assertEquals("Blues", MediaUtils.readTagInfo(good.getPath()).genre);
    }

    @Test
    public void aTokenReplyWithoutItsExpiryIsAnErrorNotAToken() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        new SpotifyTokenResponseListener(new SpotifyTokenListener() {
            public void onTokenReceived(SpotifyToken token) { answer.set(token); }
            public void onTokenError() { answer.set("error"); }
        }).onResponse(new JSONObject().put("access_token", "abc").put("token_type", "Bearer"));
        assertEquals("error", answer.get());
    }

    @Test
    public void albumArtSearchFindsACataloguedCoverAndFailsForAnUnknownAlbum() throws Exception {
        TestHost.online();
        // A catalogued artist and album, then one that no source knows.
        String[][] queries = {{"The Brass Orchard", "Field Recordings"}, {"Nobody", "Nowhere"}};
        List<Object> answers = new ArrayList<>();
        for (String[] query : queries) {
            Answer answer = new Answer();
            // As the search dialog starts it when only artist and album are filled in.
            AlbumArtSearch search = new AlbumArtSearch(answer);
            search.title = "";
            search.artist = query[0];
            search.album = query[1];
            // The search starts at step 1 with an empty title; searchSpotifyAlbum is then called
            // directly with the same artist and album.
            search.searchStep = 1;
            MediaUtils.searchSpotifyAlbum(query[0], query[1], search);
            // Each search is awaited before the next one starts, so the log's requests for
            // "Nobody" come only from the second search.
            answers.add(answer.await());
        }
        assertCover(0xC0392B, (byte[]) answers.get(0));
        assertEquals("failed", answers.get(1));
        // The unknown album was tried on three hosts; itunes.apple.com is not among them in this
        // search.
        assertEquals(new TreeSet<>(Arrays.asList("api.deezer.com", "api.spotify.com", "ws.audioscrobbler.com")),
                hostsAsked("Nobody"));
    }

    @Test
    public void artistThumbLoaderGivesTheDeezerPictureOrNotSupported() throws Exception {
        TestHost.online();
        AtomicReference<String> thumb = new AtomicReference<>();
        // The callback gets the artist's id and a URL string; only the URL is kept.
        ArtistThumbLoader loader = new ArtistThumbLoader((id, url) -> thumb.set(url));
        loader.loadThumb(new Artist(1, "Kato Reyes", 1, 1));
        assertTrue(TestHost.waitFor(() -> thumb.get() != null));
        // A known artist yields a picture URL under the online services' artist image path.
        assertTrue(thumb.get(), thumb.get().startsWith(OnlineServicesStub.baseUrl() + "/images/artist/"));

        // Cleared so the wait below can only end on the second artist's answer.
        thumb.set(null);
        loader.loadThumb(new Artist(2, "Nobody Known", 1, 1));
        assertTrue(TestHost.waitFor(() -> thumb.get() != null));
        // An unknown artist gives the literal "not_supported" in place of a URL.
        assertEquals("not_supported", thumb.get());
    }
}
