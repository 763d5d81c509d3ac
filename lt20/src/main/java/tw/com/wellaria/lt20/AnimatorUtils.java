/*
 * Builds a ValueAnimator that moves a float from start to end and writes each frame's value to the
 * view's alpha; it is returned unstarted with default duration and interpolator, so the caller
 * must start it.
 */
package tw.com.wellaria.lt20;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * 可设置 View alpha 值的 Animator
 */
public class AnimatorUtils {

    public static Animator alpha(final View view, float start, float end) {
        ValueAnimator va = ValueAnimator.ofFloat(start, end);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setAlpha(value);
            }
        });
        return va;
    }
}
