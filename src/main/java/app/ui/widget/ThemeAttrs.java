/*
 * Groups three attribute ids into one array: the framework foreground and foreground gravity
 * attributes, then one numeric id.
 */
package app.ui.widget;

public final class ThemeAttrs {
    // Styleable attribute ids
    public static final int[] attrs = {
            android.R.attr.foreground,
            android.R.attr.foregroundGravity,
            2130968967,
    };
}
