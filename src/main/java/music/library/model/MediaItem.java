package music.library.model;

/**
 * Base class that defines a media item
 */
public abstract class MediaItem  {
}
