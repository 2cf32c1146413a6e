package com.cyraren.tagger.music.tag.editor.data;

/**
 * Kinds of storage access failure. UNKNOWN covers any other case.
 */
public enum  ErrorType {
    UNKNOWN,
    KITKAT_ERROR,        // When cannot access on KitKat
    EXTERNAL_SD_CARD_ACCESS_DENIED, // access to the external SD card denied
}
