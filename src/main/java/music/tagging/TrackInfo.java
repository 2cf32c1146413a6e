/*
 * A plain serializable holder whose fields are set and read directly. Every field except length is
 * a String.
 */
package music.tagging;

import java.io.Serializable;

/**
 * File and audio header details of one track, as shown by the track info dialog.
 */
public class TrackInfo implements Serializable {

	public String fileName;
	public String filePath;
	public String dateLastModified;
	public String fileSize;
	public String bitRate;
	public String sampleRate;
	public String format;
	// whole seconds
	public int length;
}
