/*
 * Contract for checking whether a selection is active and clearing it.
 */
package app.about;

public interface SelectionController {

    boolean isSelectionActive();
    void clearSelection();
}
