/*
 * Receives the new and previous scroll offsets of an ObservableScrollView.
 */
package com.cyraren.tagger.music.tag.editor.utils;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
