/*
 * Builds the icon row in code rather than from layout attributes. The row is full width and has a
 * fixed header height, and the image sits centred on the dark primary colour. Callers attach the
 * icon's click action through setNavigationIconClickListener.
 */
package com.cyraren.tagger.music.tag.editor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyraren.tagger.music.tag.editor.R;

/**
 * Front layer of the backdrop: a vertical layout whose first row is a navigation icon, followed by
 * the children given in the layout. ToggleIconListener swaps the icon's image, so it is an
 * ImageView.
 */
public class BackdropFrontLayerView extends LinearLayout {

    public ImageView navigationIcon;

    public BackdropFrontLayerView(Context context) {
        // Passes no attributes, so an instance created in code gets the same icon row.
        this(context, null);
    }

    public BackdropFrontLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        navigationIcon = new ImageView(context);
        navigationIcon.setImageResource(R.drawable.ic_menu_white_24dp);
        // The image is centred rather than scaled, so it keeps its own size inside the taller row.
        navigationIcon.setScaleType(ImageView.ScaleType.CENTER);
        navigationIcon.setBackgroundResource(R.color.colorPrimaryDark);
        navigationIcon.setContentDescription(context.getString(R.string.backdrop_navigation_icon));
        // Added before the inflater adds the layout's children, so the icon row comes first.
        addView(navigationIcon, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.backdrop_header_height)));
    }

    public void setNavigationIconClickListener(View.OnClickListener listener) {
        // Replaces any earlier listener on the icon. Passing null removes it.
        navigationIcon.setOnClickListener(listener);
    }
}
