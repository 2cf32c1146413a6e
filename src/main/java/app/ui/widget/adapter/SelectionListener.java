/*
 * Callbacks a track list uses to report when selection starts, when the count changes and when it
 * clears.
 */
package app.ui.widget.adapter;

public interface SelectionListener
{
    void onSelectionStarted();

    void onSelectionChanged(int newCount);

    void onSelectionCleared();
}
