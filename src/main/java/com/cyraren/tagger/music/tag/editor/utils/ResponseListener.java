/*
 * Callbacks that report an error or loading message, or deliver a Metadata result.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import com.cyraren.tagger.music.tag.editor.data.Metadata;

public interface ResponseListener {
    void onError(String message);

    void onLoading(String message);

    void onSuccess(Metadata metadata);
}
