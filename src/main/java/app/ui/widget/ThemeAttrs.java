package app.ui.widget;

public final class ThemeAttrs {
    // Styleable attribute ids
    public static final int[] attrs = {
            16843017,
            16843264,
            2130968967,
    };
}
