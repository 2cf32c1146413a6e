/*
 * Writes the edited fields and cover art held in an AudioTag back into the song's file on an
 * AsyncTask background thread, has the media scanner rescan the file, then reports to a Listener.
 * doInBackground first runs save() on the file in place. If that fails and the file is on an
 * external SD card, it copies the file into the cache directory, saves again and streams the copy
 * back through a content-resolver stream. The error field carries the failure reason from the
 * background thread to onPostExecute, where a null reason becomes ErrorType.UNKNOWN.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.cyraren.tagger.music.tag.editor.data.AudioTag;
import com.cyraren.tagger.music.tag.editor.data.ErrorType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.jaudiotagger.tag.vorbiscomment.util.Base64Coder;

public class MetadataWriter extends AsyncTask <Void, Void, Boolean> implements SingleMediaScanner.MediaScannerConnectionListener {
    private Context context;
    private AudioTag audioTag;
    private Listener listener;
    /**
     * Set on the background thread just before a failing return and read in onPostExecute. It
     * stays null on paths that return false without naming a cause, and those are reported as
     * UNKNOWN.
     */
    private ErrorType error;

    public interface Listener {
        void onSavingSuccess();
        void onSavingError(ErrorType errorType);
    }

    /**
     * Creating the object starts the task. The fields are assigned before execute because
     * doInBackground and onPostExecute read them. AsyncTask runs an instance only once, so each
     * save needs a new writer.
     */
    public MetadataWriter(Context context, Listener listener, AudioTag audioTag) {
        this.context = context;
        this.listener = listener;
        this.audioTag = audioTag;

        execute();
    }

    /**
     * Removes every value of the nine keys that initFields writes, plus all artwork, and leaves
     * any other fields untouched. Each key is deleted in a loop until getFields is empty, so a key
     * holding several values ends with none.
     */
    private void clearTag(Tag tag) {
        while(!tag.getFields(FieldKey.ARTIST).isEmpty()) {
            tag.deleteField(FieldKey.ARTIST);
        }
        while(!tag.getFields(FieldKey.ALBUM).isEmpty()) {
            tag.deleteField(FieldKey.ALBUM);
        }
        while(!tag.getFields(FieldKey.TITLE).isEmpty()) {
            tag.deleteField(FieldKey.TITLE);
        }
        while(!tag.getFields(FieldKey.YEAR).isEmpty()) {
            tag.deleteField(FieldKey.YEAR);
        }
        while(!tag.getFields(FieldKey.TRACK).isEmpty()) {
            tag.deleteField(FieldKey.TRACK);
        }
        while(!tag.getFields(FieldKey.DISC_NO).isEmpty()) {
            tag.deleteField(FieldKey.DISC_NO);
        }
        while(!tag.getFields(FieldKey.COMPOSER).isEmpty()) {
            tag.deleteField(FieldKey.COMPOSER);
        }
        while(!tag.getFields(FieldKey.COMMENT).isEmpty()) {
            tag.deleteField(FieldKey.COMMENT);
        }
        while(!tag.getFields(FieldKey.GENRE).isEmpty()) {
            tag.deleteField(FieldKey.GENRE);
        }
        while(!tag.getArtworkList().isEmpty()) {
            tag.deleteArtworkField();
        }
    }

    /**
     * Copies the nine text values through setField, which skips null or empty values. After
     * clearTag, or on a fresh tag, a blank value leaves that key absent: for example, an empty
     * year removes YEAR from the file.
     */
    private void initFields(Tag tag, AudioTag audioTag) {
        setField(tag, FieldKey.ARTIST, audioTag.getArtist());
        setField(tag, FieldKey.ALBUM, audioTag.getAlbum());
        setField(tag, FieldKey.TITLE, audioTag.getTitle());
        setField(tag, FieldKey.YEAR, audioTag.getYear());
        setField(tag, FieldKey.TRACK, audioTag.getTrack());
        setField(tag, FieldKey.DISC_NO, audioTag.getDiskNo());
        setField(tag, FieldKey.COMPOSER, audioTag.getComposer());
        setField(tag, FieldKey.COMMENT, audioTag.getComment());
        setField(tag, FieldKey.GENRE, audioTag.getGenre());
    }

    /**
     * Builds the new tag according to the lower-cased extension of the song path, then commits it.
     * Returns false only when there is no audio file or commit throws CannotWriteException, which
     * sends doInBackground to the SD-card route. Field and artwork errors are only logged, so a
     * commit can succeed with some values missing.
     */
    private boolean save() {
        if(audioTag.getAudioFile() == null) return false;

        switch (FileUtils.getExtension(audioTag.getSong().getData()).toLowerCase()) {
            case "mp3":

                // MP3 gets a brand-new default tag, which replaces the old one at setTag. Fields
                // outside the nine written here, and the old artwork, are dropped, unlike the
                // other formats, which clear only the written keys.
                Tag tag = audioTag.getAudioFile().createDefaultTag();
                initFields(tag, audioTag);
                if(audioTag.getAlbumArt() != null) {
                    Artwork artwork = ArtworkFactory.getNew();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Cover art is always re-encoded as PNG, and the quality argument has no
                    // effect for this lossless format.
                    audioTag.getAlbumArt().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    artwork.setBinaryData(byteArray);

                    try {
                        tag.setField(artwork);
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                    }
                }

                audioTag.getAudioFile().setTag(tag);
                break;

            case "flac":
                // FLAC keeps the tag read from the file; only the written keys and pictures are
                // cleared before refilling.
                clearTag(audioTag.getAudioFile().getTag());
                initFields(audioTag.getAudioFile().getTag(), audioTag);
                if(audioTag.getAlbumArt() != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    audioTag.getAlbumArt().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();

                    // The cast expects jaudiotagger's tag for a .flac file to be a FlacTag. The
                    // picture block records PNG as its MIME type, the artist as its description,
                    // the bitmap's pixel size, 24 as colour depth and 0 indexed colours.
                    FlacTag flacTag = (FlacTag) audioTag.getAudioFile().getTag();
                    try {
                        flacTag.setField(flacTag.createArtworkField(byteArray,
                                PictureTypes.DEFAULT_ID,
                                "image/png",
                                audioTag.getArtist(),
                                audioTag.getAlbumArt().getWidth(),
                                audioTag.getAlbumArt().getHeight(),
                                24,
                                0));
                    } catch (FieldDataInvalidException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "ogg":
                clearTag(audioTag.getAudioFile().getTag());
                initFields(audioTag.getAudioFile().getTag(), audioTag);
                if(audioTag.getAlbumArt() != null) {
                    // Vorbis comments hold the picture as a Base64 string in COVERART, with its
                    // MIME type in COVERARTMIME, rather than through an Artwork object.
                    VorbisCommentTag vorbisCommentTag = (VorbisCommentTag) audioTag.getAudioFile().getTag();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    audioTag.getAlbumArt().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] imageData = byteArrayOutputStream.toByteArray();
                    String base64image = new String(Base64Coder.encode(imageData));
                    try {
                        vorbisCommentTag.setField(vorbisCommentTag.createField(VorbisCommentFieldKey.COVERART, base64image));
                        vorbisCommentTag.setField(vorbisCommentTag.createField(VorbisCommentFieldKey.COVERARTMIME, "image/png"));
                    } catch (KeyNotFoundException | FieldDataInvalidException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                // Any other extension uses the tag read from the file and the generic Artwork
                // route. UnsupportedOperationException is caught as well, for tag types that
                // refuse artwork.
                clearTag(audioTag.getAudioFile().getTag());
                initFields(audioTag.getAudioFile().getTag(), audioTag);
                if(audioTag.getAlbumArt() != null) {
                    Artwork artwork = ArtworkFactory.getNew();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    audioTag.getAlbumArt().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    artwork.setBinaryData(byteArray);

                    try {
                        audioTag.getAudioFile().getTag().setField(artwork);
                    } catch (FieldDataInvalidException | UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // Only CannotWriteException is caught here; any other exception from commit leaves
        // doInBackground.
        try {
            audioTag.getAudioFile().commit();
        } catch (CannotWriteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Null or empty values are not written. The exceptions a rejected value can raise, such as
     * NumberFormatException, are swallowed, so one bad value skips only its own key and the rest
     * are still written.
     */
    private void setField(Tag tag, FieldKey fieldKey, String value) {
        if(value == null || value.isEmpty()) return;
        try {
            tag.setField(fieldKey, value);
        } catch (KeyNotFoundException | FieldDataInvalidException |
                NumberFormatException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean isSuccess = false;

        // A temp file left on the AudioTag from an earlier attempt is cleared before saving. If
        // that fails, the task stops with UNKNOWN.
        if(audioTag.getTempFile() != null) {
            try {
                audioTag.clearTempFile();
            } catch (TagException | ReadOnlyFileException | CannotReadException |
                    InvalidAudioFrameException | IOException | UnsupportedOperationException e) {
                e.printStackTrace();
                error = ErrorType.UNKNOWN;
                return isSuccess;
            }
        }
        isSuccess = save();
        if(isSuccess) {
            // Clears any earlier reason so that a success never carries an error.
            error = null;
            return isSuccess;
        }

        // API 19 is KitKat. Below it, a failed save ends here with error still null, which
        // onPostExecute reports as UNKNOWN.
        if(Build.VERSION.SDK_INT >= 19) {
            if(!FileUtils.isExternalSdCard(audioTag.getSong().getData())) {
                error = ErrorType.UNKNOWN;
                return isSuccess;
            }
        }
        else {
            return isSuccess;
        }

        File file = new File(audioTag.getSong().getData());
        // The copy goes in the app cache directory as tmp plus the song's extension, so every run
        // reuses one name. An old copy is deleted first, so createNewFile and the copy start from
        // scratch.
        File tmp = new File(context.getCacheDir() + File.separator + "tmp." + FileUtils.getExtension(file.getName()));
        if (tmp.exists()) {
            tmp.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            tmp.createNewFile();
            FileUtils.copy(file, tmp);
            // The copy is attached to the AudioTag before the second save(). tmp is what gets
            // streamed back afterwards, so the card is written only through the content-resolver
            // stream.
            audioTag.setTempFile(tmp);

            isSuccess = save();
            if (isSuccess) {
                Log.d("MetadataWriter", "temp file saved successfully");
                inputStream = new FileInputStream(tmp);
                // KitKat gets a content URI for the file. A missing URI or a failed open both give
                // KITKAT_ERROR.
                if (Build.VERSION.SDK_INT == 19) {
                    // We are on Android KitKat
                    Uri uri = FileUtils.getUriFromFile(file.getAbsolutePath());
                    if (uri == null) {
                        error = ErrorType.KITKAT_ERROR;
                        return false;
                    } else {
                        try {
                            outputStream = context.getContentResolver().openOutputStream(uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = ErrorType.KITKAT_ERROR;
                            return false;
                        }
                    }
                } else { // We are on Lollipop or above

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Lollipop and later need a tree URI stored under uri_extsdcard. Without one,
                    // the result is EXTERNAL_SD_CARD_ACCESS_DENIED, the one error that makes
                    // PackageMetadataGrabber halt a batch.
                    if (sharedPreferences.getString("uri_extsdcard", "").isEmpty()) {
                        Log.e("MetadataWriter", "tree uri is null");
                        error = ErrorType.EXTERNAL_SD_CARD_ACCESS_DENIED;
                        return false;
                    }

                    DocumentFile documentFile = FileUtils.getDocumentFile(file, false);
                    if (documentFile == null) {
                        Log.e("MetadataWriter", "document file is null");
                        error = ErrorType.UNKNOWN;
                        return false;
                    } else {
                        Log.d("MetadataWriter", "document file is ok");
                    }

                    // openOutputStream can return null, which the check below turns into UNKNOWN.
                    outputStream = context.getContentResolver().openOutputStream(documentFile.getUri());
                }

                if(outputStream == null) {
                    Log.d("MetadataWriter", "output stream is null");
                    error = ErrorType.UNKNOWN;
                    return false;
                }

                int read;
                // Copies in 4096-byte chunks and writes only the count read, so a 10000-byte file
                // goes out as 4096, 4096 and 1808 bytes.
                byte[] bytes = new byte[4096];
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                inputStream.close();
                outputStream.close();

                Log.d("MetadataWriter", "source file saved successfully");
            }


        } catch (IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException |
                CannotReadException e) {
            // Failures while creating, copying, re-saving or streaming return false with error
            // left null, so they surface as UNKNOWN.
            e.printStackTrace();
            return false;
        } finally {
            // Closes whatever a return or an exception above left open; a second close is a no-op.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // When the second save() fails, this returns false with no error set.
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success != null && success) {
            // On success, the song's album-art value is used twice: parsed as a URI to delete its
            // content-provider row, and as a file path to delete the file if it exists.
            Uri uri = Uri.parse(audioTag.getSong().getAlbumArt());
            context.getContentResolver().delete(uri, null, null);
            File fileArt = new File(audioTag.getSong().getAlbumArt());
            if (fileArt.exists()) {
                fileArt.delete();
            }

            // The listener hears of success only from onScanCompleted, after this scan of the song
            // file.
            new SingleMediaScanner(context, this, new File(audioTag.getSong().getData()));
            return;
        }

        if(error != null) {
            listener.onSavingError(error);
            return;
        }

        listener.onSavingError(ErrorType.UNKNOWN);
    }

    @Override
    public void onScanCompleted() {
        listener.onSavingSuccess();
    }

}
