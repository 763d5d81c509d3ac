/*
 * Builds an animator that fades a view by writing each interpolated float into its alpha. It is
 * returned unstarted, so the caller sets the duration and starts it, as the splash screen does.
 */
package tw.com.wellaria.lt10;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public class AnimatorUtils {
    public static Animator alpha(View view, final float from, final float to) {
        ValueAnimator fadeAnim = ValueAnimator.ofFloat(from, to);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float)animation.getAnimatedValue();
                view.setAlpha(progress);
            }
        });
        return fadeAnim;
    }
}
