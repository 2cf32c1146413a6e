/*
 * Holds one audio file's editable tag values as strings plus the raw artwork bytes. clone returns
 * a copy that has its own artwork array.
 */
package music.tagging;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Common container to hold the metadata tags of an audio file.
 */
public class TagData implements Cloneable, Serializable {

	public String artist;
	public String album;
	public String title;
	public String track;
	public String discNumber;
	public String genre;
	public String year;
	public byte[] artwork;
	public String comment;
	public String composer;
	
	@Override
	public TagData clone() {
		TagData data = new TagData();
		// Artwork is copied into a new array, so changing the clone's image bytes leaves this
		// object untouched. The strings are immutable and are shared. A null artwork stays null.
		if (artwork != null) {
			data.artwork = Arrays.copyOf(this.artwork, this.artwork.length);
		}
		data.artist = artist;
		data.album = album;
		data.title = title;
		data.genre = genre;
		data.year = year;
		data.track = track;
		data.discNumber = discNumber;
		data.composer = composer;
		data.comment = comment;
		return data;
	}
}
