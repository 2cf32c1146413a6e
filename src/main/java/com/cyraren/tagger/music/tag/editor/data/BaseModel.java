package com.cyraren.tagger.music.tag.editor.data;

/**
 * Base data model class.
 */
public class BaseModel {

}
