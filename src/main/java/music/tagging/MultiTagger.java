/*
 * Runs one of four batch jobs over a list of file paths, one file at a time: online metadata
 * lookup and save, deletion, merging user-entered tags into each file, or renaming to a pattern.
 * Each job stores its position in the shared index field, starts the work for that file, and moves
 * to index + 1 from that work's callback, or directly when the step fails synchronously. The last
 * path ends the batch with onComplete unless it was cancelled. The cancelled flag is checked
 * before each advance, and the listener is called without null checks, so it must be set before
 * any job starts.
 */
package music.tagging;

import android.util.Log;

import app.media.MediaUtils;

import music.library.MediaScanner;
import albumart.search.SearchCallback;
import albumart.search.SearchCascade;

import java.util.List;

public class MultiTagger implements SearchCallback {

    public interface MultiTaggerListener {

        public void onProgress(int position, int size);

        public void onCanceled();

        public void onComplete();
    }

    /**
     * Files to process in list order. The batch methods read paths.get(index) first, so an empty
     * list has no index 0 to start from.
     */
    public List<String> paths;
    /**
     * Values that writeMetadata lays over each file's saved tags through mergeTags; set this
     * before calling writeMetadata.
     */
    public TagData userTags;
    /**
     * Position of the file being handled. Each batch method sets it first, and the callbacks read
     * it to choose the next file or to detect the last one.
     */
    public int index;
    /**
     * Set by cancel. Batch steps check it before advancing, and onFound drops any result that
     * arrives after it is set.
     */
    public boolean cancelled = false;
    public MultiTaggerListener listener;
    /**
     * A fresh cascade is created for each file in searchMetadata.
     */
    public SearchCascade searcher;

    public MultiTagger(List<String> paths) {
        this.paths = paths;
    }

    /**
     * Handles a search result for paths[index]. The found tags are saved to that file, and after
     * either save outcome the batch starts the next search or, after the last file, reports
     * completion.
     */
    @Override
    public void onFound(TagData data) {
        if (cancelled) {
            return;
        }
        // index still refers to the searched file, because the next search only starts after this
        // result has been handled.
        String path = paths.get(index);
        Log.d("MultiTagger", "Metadata found successfully for " + path + "\n" + data.artist + " - " + data.title);
        MediaUtils.updateTags(path, data, new TagCallback() {

            @Override
            public void onSuccess() {
                Log.d("MultiTagger", "Metadata saved successfully for " + paths.get(index));
                // For a list of 3 paths, index 0 and 1 advance to the next file, while index 2 is
                // the last and ends the batch.
                if (index < paths.size() - 1) {
                    if (!cancelled) {
                        searchMetadata(index + 1);
                    }
                } else {
                    listener.onComplete();
                }
            }

            @Override
            public void onFailure() {
                Log.e("MultiTagger", "Error saving metadata for " + paths.get(index));
                if (index < paths.size() - 1) {
                    if (!cancelled) {
                        searchMetadata(index + 1);
                    }
                } else {
                    listener.onComplete();
                }
            }
        });
    }

    /**
     * A failed lookup only logs and advances, leaving that file's tags unchanged.
     */
    @Override
    public void onNotFound(String reason) {
        Log.e("MultiTagger", "Error searching metadata for " + paths.get(index));
        if (index < paths.size() - 1) {
            if (!cancelled) {
                searchMetadata(index + 1);
            }
        } else {
            listener.onComplete();
        }
    }

    /**
     * Sets the flag and notifies the listener at once. Work already in flight for the current file
     * still finishes, and the batch stops at its next check of the flag.
     */
    public void cancel() {
        cancelled = true;
        if (searcher != null) {
        }
        listener.onCanceled();
        Log.e("MultiTagger", "User canceled multitagging");
    }

    /**
     * Starts the lookup for one file. It reads the file's current artist and title, seeds a new
     * SearchCascade built with this object as its callback, and hands it to the Spotify track
     * search. The outcome comes back through onFound or onNotFound.
     */
    public final void searchMetadata(int index) {
        this.index = index;
        searcher = new SearchCascade(this);
        String path = paths.get(index);
        try {
            TagData data = MediaUtils.readTagInfo(path);
            searcher.artist = data.artist;
            searcher.title = data.title;
            searcher.stage = 1;
            MediaUtils.searchSpotifyTrack(data.artist, data.title, searcher);
            Log.d("SearchEngine", "Spotify - start search");
            Log.d("MultiTagger", "Searching metadata for " + path + "\n" + data.artist + " - " + data.title);
            // Progress uses the zero-based index, so the first of 10 files reports (0, 10).
            listener.onProgress(this.index, paths.size());
        } catch (Exception e) {
            // If the file's tags cannot be read, no search starts. Progress is still reported, and
            // the next file is started directly.
            e.printStackTrace();
            Log.e("MultiTagger", "Error getting metadata from " + path + "\nsearch can't be started!");
            listener.onProgress(this.index, paths.size());
            if (this.index < paths.size() - 1) {
                if (!cancelled) {
                    searchMetadata(this.index + 1);
                }
            } else {
                listener.onComplete();
            }
        }
    }

    /**
     * When MediaUtils.deleteFile returns true, the next deletion waits for the rescan callback on the main thread.
     * Otherwise the next file is tried at once.
     */
    public final void deleteFileAt(int index) {
        this.index = index;
        Log.e("MultiTagger", "Deleting file " + paths.get(index));
        // The next delete is chained through the scan callback only when deleteFile returns true.
        // Otherwise the branch below moves on immediately.
        if (MediaUtils.deleteFile(paths.get(index))) {
            MediaScanner scanner = new MediaScanner(
                    new MediaScanner.ScanCallback() {

                        @Override
                        public void onComplete() {
                            // Reads the shared index rather than the parameter. It still holds
                            // this file's position, because the next step only starts from this
                            // callback.
                            if (MultiTagger.this.index < paths.size() - 1) {
                                if (!cancelled) {
                                    deleteFileAt(MultiTagger.this.index + 1);
                                } else {
                                    listener.onCanceled();
                                }
                            } else {
                                listener.onComplete();
                            }
                        }
                    });
            scanner.scan(paths.get(index));
        } else {
            if (this.index < paths.size() - 1) {
                if (!cancelled) {
                    deleteFileAt(this.index + 1);
                } else {
                    listener.onCanceled();
                }
            } else {
                listener.onComplete();
            }
        }
        listener.onProgress(this.index, paths.size());
    }

    /**
     * Reads the file's current tags, overlays userTags through mergeTags, and saves the result.
     * The save callback starts the next file, or reports completion after the last one.
     */
    public final void writeMetadata(int index) {
        this.index = index;
        String path = paths.get(index);
        try {
            TagData savedData = MediaUtils.readTagInfo(path);
            MediaUtils.updateTags(path, mergeTags(savedData, userTags),
                    new TagCallback() {

                        @Override
                        public void onSuccess() {
                            Log.d("MultiTagger", "Metadata saved successfully for " + paths.get(MultiTagger.this.index));
                            if (MultiTagger.this.index < paths.size() - 1) {
                                if (!cancelled) {
                                    writeMetadata(MultiTagger.this.index + 1);
                                } else {
                                    listener.onCanceled();
                                }
                            } else {
                                listener.onComplete();
                            }
                        }

                        @Override
                        public void onFailure() {
                            Log.e("MultiTagger", "Metadata not saved for " + paths.get(MultiTagger.this.index));
                            if (MultiTagger.this.index < paths.size() - 1) {
                                if (!cancelled) {
                                    writeMetadata(MultiTagger.this.index + 1);
                                } else {
                                    listener.onCanceled();
                                }
                            } else {
                                listener.onComplete();
                            }
                        }
                    });

        } catch (Exception e) {
            // An exception while reading or merging skips this file and goes straight to the next
            // one.
            e.printStackTrace();
            if (this.index < paths.size() - 1) {
                if (!cancelled) {
                    writeMetadata(this.index + 1);
                }
            } else {
                listener.onComplete();
            }
        }
        listener.onProgress(this.index, paths.size());
    }

    /**
     * Works field by field: a null user value keeps the saved value, a non-empty one replaces it,
     * and an empty one leaves the field null in the result. For example, a null user title with a
     * saved "Intro" gives "Intro", a user title "" gives null, and a user artist "X" gives "X".
     * Artwork follows the same rule, with a zero-length array counting as empty.
     */
    public final TagData mergeTags(TagData saved, TagData user) {
        TagData newData = new TagData();
        if (user.title == null) {
            newData.title = saved.title;
        } else if (!user.title.isEmpty()) {
            newData.title = user.title;
        }
        if (user.artist == null) {
            newData.artist = saved.artist;
        } else if (!user.artist.isEmpty()) {
            newData.artist = user.artist;
        }
        if (user.album == null) {
            newData.album = saved.album;
        } else if (!user.album.isEmpty()) {
            newData.album = user.album;
        }
        if (user.genre == null) {
            newData.genre = saved.genre;
        } else if (!user.genre.isEmpty()) {
            newData.genre = user.genre;
        }
        if (user.year == null) {
            newData.year = saved.year;
        } else if (!user.year.isEmpty()) {
            newData.year = user.year;
        }
        if (user.discNumber == null) {
            newData.discNumber = saved.discNumber;
        } else if (!user.discNumber.isEmpty()) {
            newData.discNumber = user.discNumber;
        }
        if (user.track == null) {
            newData.track = saved.track;
        } else if (!user.track.isEmpty()) {
            newData.track = user.track;
        }
        if (user.composer == null) {
            newData.composer = saved.composer;
        } else if (!user.composer.isEmpty()) {
            newData.composer = user.composer;
        }
        if (user.comment == null) {
            newData.comment = saved.comment;
        } else if (!user.comment.isEmpty()) {
            newData.comment = user.comment;
        }
        if (user.artwork == null) {
            newData.artwork = saved.artwork;
        } else if (user.artwork.length != 0) {
            newData.artwork = user.artwork;
        }
        return newData;
    }

    /**
     * Renames each file using the same pattern, which is passed along through every step. The
     * rename callback advances to the next file whether or not the rename worked.
     */
    public final void renameFile(int index, final String pattern) {
        this.index = index;
        MediaUtils.renameFile(paths.get(index), pattern, new TagCallback() {

            @Override
            public void onSuccess() {
                Log.d("MultiTagger", "File renamed successfully for " + paths.get(MultiTagger.this.index));
                if (MultiTagger.this.index < paths.size() - 1) {
                    if (!cancelled) {
                        renameFile(MultiTagger.this.index + 1, pattern);
                    } else {
                        listener.onCanceled();
                    }
                } else {
                    listener.onComplete();
                }
            }

            @Override
            public void onFailure() {
                Log.d("MultiTagger", "File has not been renamed for " + paths.get(MultiTagger.this.index));
                if (MultiTagger.this.index < paths.size() - 1) {
                    if (!cancelled) {
                        renameFile(MultiTagger.this.index + 1, pattern);
                    } else {
                        listener.onCanceled();
                    }
                } else {
                    listener.onComplete();
                }
            }
        });
        listener.onProgress(this.index, paths.size());
    }
}
