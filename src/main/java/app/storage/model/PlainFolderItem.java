/*
 * A FolderItem with no added members, which FolderItem.equals matches only by identity.
 */
package app.storage.model;

public class PlainFolderItem extends FolderItem {
}
