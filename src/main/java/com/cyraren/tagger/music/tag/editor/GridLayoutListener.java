/*
 * On every global layout pass, resizes each child of a GridLayout to an equal share of the grid's
 * width less its margins, and makes it square when fixHeight is set.
 */
package com.cyraren.tagger.music.tag.editor;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;

public class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private GridLayout layout;
    final int MARGIN;
    final boolean fixHeight;

    GridLayoutListener(GridLayout layout, int margin, boolean fixHeight)  {
        this.layout = layout;
        this.MARGIN = margin;
        this.fixHeight = fixHeight;
    }

    @Override
    public void onGlobalLayout() {
        int pWidth = layout.getWidth();
        int numOfCol = layout.getColumnCount();
        // For example, width 600, three columns and margin 10 give w = 200, so each child is 180
        // wide with 10 on each side.
        int w = pWidth / numOfCol;
        int h = w;

        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
            params.width = w - 2 * MARGIN;
            if (fixHeight)
                params.height = h - 2 * MARGIN;
            params.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
            view.setLayoutParams(params);
        }
    }
}
