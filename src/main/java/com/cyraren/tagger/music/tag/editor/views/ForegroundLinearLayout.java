/*
 * Reads a foreground drawable and its gravity from the layout attributes at construction and hands
 * both to the platform's foreground support. The platform then draws the drawable over the
 * children.
 */
package com.cyraren.tagger.music.tag.editor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.ui.widget.ThemeAttrs;

/**
 * LinearLayout that draws a foreground drawable over its children (the track row's touch
 * feedback). Reads the ThemeAttrs styleable: android:foreground, android:foregroundGravity and
 * foregroundInsidePadding.
 */
public class ForegroundLinearLayout extends LinearLayout {
    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        // With defStyleAttr 0, no default style is looked up in the theme.
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Indices follow the order of ThemeAttrs.attrs. The platform View draws the foreground;
        // foregroundInsidePadding (index 2) keeps the platform default, inside the padding.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.attrs, defStyleAttr, 0);
        Drawable foreground = a.getDrawable(0);
        // When no drawable is given, setForeground is not called and the view keeps its existing
        // foreground state.
        if (foreground != null) {
            setForeground(foreground);
        }
        // hasValue keeps the current gravity when the attribute is absent. The current gravity
        // also serves as getInt's fallback.
        if (a.hasValue(1)) {
            setForegroundGravity(a.getInt(1, getForegroundGravity()));
        }
        // recycle hands the TypedArray back for reuse, so it must not be read after this line.
        a.recycle();
    }
}
