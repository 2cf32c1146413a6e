/*
 * Callback for a back-press event passed to a listening component.
 */
package com.cyraren.tagger.music.tag.editor.utils;

public interface BackPressedListener {
	void onBackPressed();
}
