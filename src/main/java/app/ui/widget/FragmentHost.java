/*
 * Lets a row adapter open a fragment, optionally adding it to the back stack.
 */
package app.ui.widget;

import androidx.fragment.app.Fragment;

public interface FragmentHost
{
    void navigateTo(Fragment fragment, boolean addToBackStack);
}
