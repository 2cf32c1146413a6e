/*
 * Image view whose height follows the screen orientation: square in portrait, a fixed dimension in
 * landscape.
 */
package com.cyraren.tagger.music.tag.editor.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyraren.tagger.music.tag.editor.R;

public class HeaderImageView extends AppCompatImageView {
    public HeaderImageView(Context context) {
        super(context);
    }

    public HeaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredWidth = getMeasuredWidth();

        int measuredHeight;

        // The width comes from the normal measure pass, and only the height is replaced. In
        // portrait, a view 1080 px wide becomes 1080 × 1080; in landscape, the height is
        // header_height_landscape whatever the width.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            measuredHeight = getResources().getDimensionPixelSize(R.dimen.header_height_landscape);
        } else {
            measuredHeight = measuredWidth;
        }

        // Required to finish onMeasure; the height chosen by super.onMeasure is discarded.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
