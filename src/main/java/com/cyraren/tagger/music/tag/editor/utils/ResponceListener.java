/*
 * Callbacks for one lookup: a result, a progress message, or a failure message.
 */
package com.cyraren.tagger.music.tag.editor.utils;

import com.cyraren.tagger.music.tag.editor.data.Metadata;

public interface ResponceListener {
	void onSuccess(Metadata result);
	void onLoading(String message);
	void onError(String message);
}
