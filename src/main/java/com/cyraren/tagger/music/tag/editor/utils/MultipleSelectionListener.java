/*
 * Callbacks for entering and leaving song multi-selection and for receiving the selected songs.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import com.cyraren.tagger.music.tag.editor.data.Song;

import java.util.List;

public interface MultipleSelectionListener {
    void onStartMultipleSelection();
    void onStopMultipleSelection();
    void onItemSelected(List<Song> songs);
}
