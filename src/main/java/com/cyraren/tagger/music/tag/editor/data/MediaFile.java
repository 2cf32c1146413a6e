/*
 * Holds one song's audio file and tag, copies the tag fields into an editable Metadata object, and
 * runs a chain of online lookups that suggests new tags. parse fills the tag, audio file and
 * metadata that the lookup and save steps later read. autoUpdate starts with Spotify; each
 * callback stores its service's result in a field and decides which helper to start next, until
 * one final onSuccess or onError reaches the caller's listener. A cancel flag, tested before each
 * next step, stops further requests and listener calls.
 */
package com.cyraren.tagger.music.tag.editor.data;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.android.volley.RequestQueue;
import com.cyraren.tagger.music.tag.editor.R;
import com.cyraren.tagger.music.tag.editor.utils.EchoNestHelper;
import com.cyraren.tagger.music.tag.editor.utils.LastFMHelper;
import com.cyraren.tagger.music.tag.editor.utils.MetadataWriter;
import com.cyraren.tagger.music.tag.editor.utils.MetadataWriterListener;
import com.cyraren.tagger.music.tag.editor.utils.ResponceListener;
import com.cyraren.tagger.music.tag.editor.utils.SpotifyHelper;
import com.cyraren.tagger.music.tag.editor.utils.iTunesHelper;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.datatype.Artwork;

public class MediaFile {
	
	private Context context;
	private RequestQueue requestQueue;
	private ResponceListener responceListener;
	
	private Song song;
	private Tag tag;
	private AudioFile audioFile;
	private Artwork artwork;
	
	private String encodingType;
	private Metadata metadata;
	
	/**
	 * Results of each service in the current lookup; null marks a service that failed or has not
	 * answered, and the iTunes callbacks pick their fallback by testing which of these are null.
	 */
	private Metadata spotifyResponce;
	private Metadata lastFMResponce;
	private Metadata iTunesResponce;
	private Metadata echoNestResponce;
	
	private boolean isChanged = false;
	/**
	 * Set by cancelAutoUpdate and cleared by autoUpdate; every callback tests it before starting
	 * another request or calling the caller's listener.
	 */
	private boolean isAutoupdateCanceled = false;
	
	public MediaFile(Context context, RequestQueue requestQueue, Song song) {
		this.metadata = new Metadata();
		this.context = context;
		this.requestQueue = requestQueue;
		this.song = song;
	}
	
	/**
	 * Reads the file at the song's data path and copies nine tag fields and the first embedded
	 * picture into metadata. Every checked failure of the read is rethrown as CannotReadException,
	 * so callers handle a single exception type.
	 */
	public void parse() throws CannotReadException {
		try {
			audioFile = AudioFileIO.read(new File(song.getData()));
			if(audioFile != null) {
				// Creating a default tag when the file has none lets the getFirst calls below run
				// on untagged files too.
				tag = audioFile.getTagOrCreateAndSetDefault();
				encodingType = audioFile.getAudioHeader().getEncodingType().toLowerCase();
				artwork = tag.getFirstArtwork();
				if(artwork != null) {
					byte[] bitmapdata = tag.getFirstArtwork().getBinaryData();
					// Bytes that cannot be decoded set a null album art, since decodeByteArray
					// returns null for them.
					if(bitmapdata != null) metadata.setAlbumArt(BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length));
				}
				metadata.setArtist(tag.getFirst(FieldKey.ARTIST));
				metadata.setAlbum(tag.getFirst(FieldKey.ALBUM));
				metadata.setTitle(tag.getFirst(FieldKey.TITLE));
				metadata.setGenre(tag.getFirst(FieldKey.GENRE));
				metadata.setYear(tag.getFirst(FieldKey.YEAR));
				metadata.setTrack(tag.getFirst(FieldKey.TRACK));
				metadata.setDiskNo(tag.getFirst(FieldKey.DISC_NO));
				metadata.setComposer(tag.getFirst(FieldKey.COMPOSER));
				metadata.setComment(tag.getFirst(FieldKey.COMMENT));
			}
		} catch(CannotReadException e) {
			throw e;
		} catch(IOException e) {
			throw new CannotReadException(e);
		} catch(TagException e) {
			throw new CannotReadException(e);
		} catch(ReadOnlyFileException e) {
			throw new CannotReadException(e);
		} catch(InvalidAudioFrameException e) {
			throw new CannotReadException(e);
		}
	}
	
	/**
	 * Counts Echo Nest identifications in the current lookup: zero means a Last.fm failure falls
	 * back to audio analysis, and non-zero means it goes straight to iTunes with the analysed
	 * names.
	 */
	private int retryCount = 0;

	/**
	 * Starts a new lookup from the artist and title currently held in metadata. spotifyResponce is
	 * not cleared here, but both Spotify callbacks overwrite it before any later step reads it.
	 */
	public void autoUpdate(ResponceListener responceListener) {
		this.responceListener = responceListener;
		retryCount = 0;
		isAutoupdateCanceled = false;
		lastFMResponce = null;
		iTunesResponce = null;
		echoNestResponce = null;
		new SpotifyHelper(requestQueue, spotifyResponceListener, metadata.getArtist(), metadata.getTitle());
	}
	
	/**
	 * Only sets the flag, so requests already sent still finish, but their callbacks end the
	 * chain.
	 */
	public void cancelAutoUpdate() {
		isAutoupdateCanceled = true;
	}
	
	/**
	 * Copies album, artist and title back to the song before the writer is created, so the song
	 * holds the edited values when the write starts.
	 */
	public void save(Context context, MetadataWriterListener metadataWriterListener) {
		song.setAlbum(metadata.getAlbum());
		song.setArtist(metadata.getArtist());
		song.setTitle(metadata.getTitle());
		new MetadataWriter(context, metadataWriterListener, this);
	}
	
 	/**
 	 * On success, iTunes is queried with Spotify's artist, album and title to add genre and year.
 	 * On failure, Last.fm is queried with the song's own artist and title, not the edited
 	 * metadata.
 	 */
 	private ResponceListener spotifyResponceListener = new ResponceListener() {
		
		@Override
		public void onSuccess(Metadata result) {
			spotifyResponce = result;
			if(!isAutoupdateCanceled) new iTunesHelper(requestQueue, iTunesResponceListener, result.getArtist(), result.getAlbum(), result.getTitle());
		}
		
		@Override
		public void onLoading(String message) {}
		
		@Override
		public void onError(String message) {
			spotifyResponce = null;
			if(!isAutoupdateCanceled) new LastFMHelper(requestQueue, lastFMResponceListener, song.getArtist(), song.getTitle());
		}
	};
	
	/**
	 * On success, iTunes is queried next. On a first failure, Echo Nest analysis of the audio
	 * starts. Example: Spotify fails, Last.fm fails with retryCount 0, Echo Nest names the track
	 * and raises retryCount to 1, Last.fm runs again, and a second failure now takes the iTunes
	 * branch with the analysed names.
	 */
	private ResponceListener lastFMResponceListener = new ResponceListener() {
		
		@Override
		public void onSuccess(Metadata result) {
			lastFMResponce = result;
			if(!isAutoupdateCanceled) {
				responceListener.onLoading(context.getString(R.string.loading_tags));
				new iTunesHelper(requestQueue, iTunesResponceListener, result.getArtist(), result.getAlbum(), result.getTitle());
			}
		}
		
		@Override
		public void onLoading(String message) {}
		
		@Override
		public void onError(String message) {
			lastFMResponce = null;
			if(retryCount == 0) {
				if(!isAutoupdateCanceled) {
					responceListener.onLoading(context.getString(R.string.analysing_track));
					new EchoNestHelper(echoNestResponceListener, song.getData());
				}
			} else {
				if(!isAutoupdateCanceled) new iTunesHelper(requestQueue, iTunesResponceListener, echoNestResponce.getArtist(), echoNestResponce.getTitle());
			}
		}
	};
	
	/**
	 * Merges by priority: with a Spotify result, iTunes adds only genre and year. Otherwise the
	 * iTunes result is delivered, carrying Last.fm's cover art when Last.fm answered.
	 */
	private ResponceListener iTunesResponceListener = new ResponceListener() {
		
		@Override
		public void onSuccess(Metadata result) {
			if(!isAutoupdateCanceled) {
				iTunesResponce = result;
				if(spotifyResponce != null) {
					spotifyResponce.setGenre(iTunesResponce.getGenre());
					spotifyResponce.setYear(iTunesResponce.getYear());
					responceListener.onSuccess(spotifyResponce);
				} else {
					if(lastFMResponce != null) iTunesResponce.setAlbumArt(lastFMResponce.getAlbumArt());
					responceListener.onSuccess(iTunesResponce);
				}
			}
		}
		
		@Override
		public void onLoading(String message) {}
		
		// Delivers the best earlier result, Spotify first, then Last.fm, and reports an error only
		// if neither answered.
		@Override
		public void onError(String message) {
			iTunesResponce = null;
			if(spotifyResponce != null) {
				if(!isAutoupdateCanceled) responceListener.onSuccess(spotifyResponce);
			} else if(lastFMResponce != null) {
				if(!isAutoupdateCanceled) responceListener.onSuccess(lastFMResponce);
			} else {
				if(!isAutoupdateCanceled) responceListener.onError(context.getString(R.string.nothing_foung));
			}
		}
	};
	
	/**
	 * A successful analysis repeats the Last.fm query with the song's artist and title, while the
	 * analysed names wait in echoNestResponce for the iTunes branch.
	 */
	private ResponceListener echoNestResponceListener = new ResponceListener() {
		
		@Override
		public void onSuccess(Metadata result) {
			if(!isAutoupdateCanceled) {
				retryCount ++;
				echoNestResponce = result;
				new LastFMHelper(requestQueue, lastFMResponceListener, song.getArtist(), song.getTitle());
			}
		}
		
		@Override
		public void onLoading(String message) {}
		
		@Override
		public void onError(String message) {
			echoNestResponce = null;
			if(!isAutoupdateCanceled) responceListener.onError(context.getString(R.string.nothing_foung));
		}
	};

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	public AudioFile getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(AudioFile audioFile) {
		this.audioFile = audioFile;
	}

	public String getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	public Artwork getArtwork() {
		return artwork;
	}

	public void setArtwork(Artwork artwork) {
		this.artwork = artwork;
	}


	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}
}
