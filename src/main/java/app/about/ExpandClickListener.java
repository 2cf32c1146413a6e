/*
 * Click handler for one FAQ row that picks which row the adapter shows open, then has the affected
 * rows rebound.
 */
package app.about;

import android.view.View;

public class ExpandClickListener implements View.OnClickListener {

    public final boolean expanded;
    public final int position;
    public final FaqFragment.FaqAdapter adapter;

    public ExpandClickListener(FaqFragment.FaqAdapter adapter, boolean expanded, int position) {
        this.adapter = adapter;
        this.expanded = expanded;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Example: a click on open row 3 stores -1, which closes all rows; a click on closed row 5
        // stores 5.
        adapter.selectedPosition = expanded ? -1 : position;
        // Both the previously open row and the clicked row are passed to notifyItemChanged.
        adapter.notifyItemChanged(adapter.expandedPosition);
        adapter.notifyItemChanged(position);
    }
}
