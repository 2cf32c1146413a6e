/*
 * Writes a TagData onto an audio file in the background. It copies the file into the app cache,
 * writes the tags to that copy with jaudiotagger, then streams the copy back over the original
 * through its DocumentFile. Back on the main thread, it either renames the file according to the
 * stored preferences or rescans it, and the listener hears of success only after that rename or
 * scan finishes. A failed copy or write goes straight to onFailure. The caller passes the TagData
 * as the first element of the execute array.
 */
package music.tagging;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import androidx.preference.PreferenceManager;
import app.media.MediaUtils;

import music.library.MediaScanner;

import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.InvalidTagException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.jaudiotagger.tag.vorbiscomment.util.Base64Coder;

/**
 * Writes the tags to a copy of the file in the cache directory and copies the
 * result back over the original file.
 */
public class TagWriter extends AsyncTask implements MediaScanner.ScanCallback {

	/**
	 * File being tagged; after writing it is also the target of the rename or rescan.
	 */
	public String path;
	/**
	 * Receives the final outcome after the rename or rescan step, or a failure from the background
	 * write.
	 */
	public TagCallback listener;

	public TagWriter(String path, TagCallback listener) {
		this.path = path;
		this.listener = listener;
	}

	/**
	 * Rescan callback, which MediaScanner posts to the main thread. Only at this point is the
	 * write reported as successful.
	 */
	@Override
	public void onComplete() {
		listener.onSuccess();
	}

	/**
	 * Starts from a new default tag for the file's format rather than its existing tag, and sets
	 * only the fields that are non-null and non-empty. Tag fields not present in data are
	 * therefore absent from the committed file.
	 */
	public final void writeTags(TagData data, File file) throws IOException, CannotReadException, CannotWriteException, ReadOnlyFileException, FieldDataInvalidException, InvalidTagException, TagException, InvalidAudioFrameException {

		AudioFile audioFile = AudioFileIO.read(file);
		Tag tag = audioFile.createDefaultTag();

		if (data.artist != null && !data.artist.isEmpty()) {
			tag.setField(FieldKey.ARTIST, data.artist);
		}
		if (data.album != null && !data.album.isEmpty()) {
			tag.setField(FieldKey.ALBUM, data.album);
		}
		if (data.title != null && !data.title.isEmpty()) {
			tag.setField(FieldKey.TITLE, data.title);
		}
		if (data.year != null && !data.year.isEmpty()) {
			tag.setField(FieldKey.YEAR, data.year);
		}
		if (data.track != null && !data.track.isEmpty()) {
			tag.setField(FieldKey.TRACK, data.track);
		}
		if (data.discNumber != null && !data.discNumber.isEmpty()) {
			tag.setField(FieldKey.DISC_NO, data.discNumber);
		}
		if (data.composer != null && !data.composer.isEmpty()) {
			tag.setField(FieldKey.COMPOSER, data.composer);
		}
		if (data.comment != null && !data.comment.isEmpty()) {
			tag.setField(FieldKey.COMMENT, data.comment);
		}
		if (data.genre != null && !data.genre.isEmpty()) {
			tag.setField(FieldKey.GENRE, data.genre);
		}
		// Embeds the image in a format-specific way: as a FLAC picture block, as a base64 Vorbis
		// COVERART field with its mime field, or as a generic Artwork for other tag types.
		if (data.artwork != null && data.artwork.length > 0) {

			if (tag instanceof FlacTag) {
				FlacTag flacTag = (FlacTag) tag;
				// With inJustDecodeBounds set, the decode only reads the image width and height
				// for the picture block and builds no bitmap.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data.artwork, 0, data.artwork.length, options);
				TagField field = flacTag.createArtworkField(data.artwork, PictureTypes.DEFAULT_ID, "image/png", data.artist + " (" + data.album + ")", options.outWidth, options.outHeight, 24, 0);
				flacTag.setField(field);
			} else if (tag instanceof VorbisCommentTag) {
				VorbisCommentTag vorbisTag = (VorbisCommentTag) tag;
				char[] encArt = Base64Coder.encode(data.artwork);
				TagField artworkBinaryBase64Encoded = vorbisTag.createField(VorbisCommentFieldKey.COVERART, new String(encArt));
				vorbisTag.setField(artworkBinaryBase64Encoded);
				TagField field = vorbisTag.createField(VorbisCommentFieldKey.COVERARTMIME, "image/png");
				vorbisTag.setField(field);
			} else {
				Artwork artwork = null;
				artwork = ArtworkFactory.getNew();
				artwork.setBinaryData(data.artwork);
				tag.setField(artwork);
			}
		}

		audioFile.setTag(tag);
		audioFile.commit();
	}

	/**
	 * Writes tags to a copy in the cache directory, then streams the copy back through the
	 * DocumentFile from MediaUtils.getDocumentFile. Returns Boolean false if copying or writing fails.
	 */
	@Override
	public Object doInBackground(Object[] data) {
		// Uses only the first element, and the cast needs the execute argument to be a TagData
		// array.
		TagData tagData = ((TagData[]) data)[0];

		Log.d("TagEngine", "External storage file. Trying to write changes to temp file");
		File original = new File(path);
		File cacheDir = MusicTagEditorApplication.context.getCacheDir();
		// The copy keeps the original's file name inside the cache directory. Any leftover file
		// with that name is deleted first so that createNewFile can succeed.
		File temp = new File(cacheDir, original.getName());
		if (temp.exists()) {
			temp.delete();
		}
		try {
			if (temp.createNewFile()) {
				try (InputStream ins = new FileInputStream(original);
						OutputStream ous = new FileOutputStream(temp)) {
					byte[] buffer = new byte[4096];
					int length;
					while ((length = ins.read(buffer)) > 0) {
						ous.write(buffer, 0, length);
					}
				}
			} else {
				// A null temp marks a failed copy, and the method then returns false without
				// touching the original.
				temp = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			temp = null;
		}
		if (temp == null) {
			return false;
		} else {
			try {
				// Tags are written to the cache copy only. The original changes only when the
				// tagged copy is streamed back below.
				writeTags(tagData, temp);
				original = new File(path);
				// The write-back goes through the DocumentFile's content URI instead of a plain
				// File stream.
				DocumentFile df = MediaUtils.getDocumentFile(original);
				// "wt" truncates, so a re-tagged file shorter than the original keeps no old bytes.
				try (InputStream ins = new FileInputStream(temp);
						OutputStream ous = MusicTagEditorApplication.context.getContentResolver().openOutputStream(df.getUri(), "wt")) {
					byte[] buffer = new byte[4096];
					int length;
					while ((length = ins.read(buffer)) != -1) {
						ous.write(buffer, 0, length);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	@Override
	public void onPostExecute(Object data) {
		// Runs on the main thread with the Boolean from doInBackground. When renaming is enabled
		// and the pattern is non-empty, the file is renamed and TagEngineListener forwards that
		// result. Every other successful write is rescanned, and onComplete then reports success.
		if ((Boolean) data) {
			// successfully written the tags, let's check if a file rename
			// should occur
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicTagEditorApplication.context);
			if (prefs.getBoolean("rename_file", false)) {
				String fileNamePattern = prefs.getString("file_name_pattern", null);
				// A missing or empty pattern falls back to a rescan without renaming.
				if (fileNamePattern == null || fileNamePattern.isEmpty()) {
					MediaScanner scanner = new MediaScanner(this);
					scanner.scan(path);
				} else {
					MediaUtils.renameFile(path, fileNamePattern, new TagEngineListener(this));
				}
			} else {
				MediaScanner scanner = new MediaScanner(this);
				scanner.scan(path);
			}
		} else {
			listener.onFailure();
		}
	}
}
