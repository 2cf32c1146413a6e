package app.ui.widget;

import com.cyraren.tagger.music.tag.editor.R;

public final class ThemeAttrs {
    // Styleable attribute ids
    public static final int[] attrs = {
            16843017,
            16843264,
            R.attr.foregroundInsidePadding,
    };
}
