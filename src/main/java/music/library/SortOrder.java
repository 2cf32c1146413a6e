/*
 * Names the two directions, ascending or descending, for ordering library listings.
 */
package music.library;

public enum SortOrder {
  ASCENDING,
  DESCENDING
}
