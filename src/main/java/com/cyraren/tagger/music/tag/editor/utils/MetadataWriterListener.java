/*
 * Reports only whether writing a file's metadata succeeded or failed.
 */
package com.cyraren.tagger.music.tag.editor.utils;

public interface MetadataWriterListener {
	void onSuccess();
	void onError();
}
