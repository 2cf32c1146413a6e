/*
 * Click listener that flips a toggled flag on every click, swaps the clicked ImageView's icon when
 * both icons are set, and animates a second view. When toggled on, the animated view slides down
 * by the measured height of a third view and then dims. When toggled off, it slides back and
 * returns to full opacity. Each click throws away the previous AnimatorSet, so rapid clicks
 * restart from a settled state. triggerClick() replays a click on the last clicked view and does
 * nothing before the first click.
 */
package app.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class ToggleIconListener implements View.OnClickListener
{
    public View measureView;
    public View animatedView;
    public AnimatorSet animatorSet = new AnimatorSet();
    public Interpolator interpolator;
    public Drawable normalIcon;
    public Drawable toggledIcon;
    public View clickedView;

    /**
     * Flipped before any other step in onClick(), so the icon choice and both animation targets
     * read the new state.
     */
    public volatile boolean toggled = false;

    public ToggleIconListener(Context context, View measureView, View animatedView, Interpolator interpolator, Drawable normalIcon, Drawable toggledIcon)
    {
        this.measureView = measureView;
        this.animatedView = animatedView;
        this.interpolator = interpolator;
        this.normalIcon = normalIcon;
        this.toggledIcon = toggledIcon;
    }

    public void triggerClick()
    {
        if (clickedView != null) clickedView.performClick();
    }

    @Override
    public void onClick(View v)
    {
        clickedView = v;
        final int toggleHeight;
        toggled = !toggled;

        // Listeners are removed first so that end() fires no old callbacks. end() then jumps the
        // running animation to its final values, so the new animators start from where the old
        // ones would have finished.
        animatorSet.removeAllListeners();
        animatorSet.end();
        animatorSet.cancel();
        animatorSet = new AnimatorSet();

        // The icon swap happens only when both drawables are set, and then the clicked view must
        // be an ImageView.
        if (normalIcon != null && toggledIcon != null) {
            if (!(v instanceof ImageView)) {
                throw new IllegalArgumentException("updateIcon() must be called on an ImageView");
            }

            if (toggled) {
                ((ImageView) v).setImageDrawable(toggledIcon);
            } else {
                ((ImageView) v).setImageDrawable(normalIcon);
            }
        }

        // Example: measured height 200 px and top padding 24 px slide the view to 176 px. Before
        // the measure view's first layout its measured height is 0.
        toggleHeight = measureView.getMeasuredHeight() - measureView.getPaddingTop();

        ObjectAnimator transAnim = ObjectAnimator.ofFloat(animatedView, "translationY", toggled ? toggleHeight : 0);
        transAnim.setDuration(300);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(animatedView, "alpha", toggled ? 0.5f : 1f);
        // When toggling on, before() runs the 300 ms slide and then the 100 ms fade, 400 ms in
        // all. When toggling off, both start together and the 200 ms delay makes the fade end at
        // 300 ms, with the slide.
        alphaAnim.setDuration(toggled ? 100 : 100);
        if (!toggled) alphaAnim.setStartDelay(200);

        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
            transAnim.setInterpolator(interpolator);
            alphaAnim.setInterpolator(interpolator);
        }

        if (toggled) {
            animatorSet.play(transAnim).before(alphaAnim);
        } else {
            animatorSet.play(transAnim).with(alphaAnim);
        }

        animatorSet.start();
    }
}
