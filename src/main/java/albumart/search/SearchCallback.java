/*
 * Receives the outcome of a metadata search: a TagData result, or a reason when nothing was found.
 */
package albumart.search;

import music.tagging.TagData;

public interface SearchCallback {
    void onFound(TagData tag);
    void onNotFound(String reason);
}
