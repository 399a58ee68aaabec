/*
 * Starts view animations. Alpha fades switch visibility and clickability when they start from or
 * end at zero, and a vertical scale is anchored at the view's bottom edge. Both keep their final
 * state after finishing.
 */
package com.sylelia.feltcards.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationUtils {

    public static void animateAlpha(View view, float from, float to) {
        // Uses a default duration of 500 ms.
        animateAlpha(view, from, to, 500);
    }

    public static void animateAlpha(final View view, final float from, final float to, long duration) {

        AlphaAnimation aa = new AlphaAnimation(from, to);
        aa.setDuration(duration);
        aa.setFillAfter(true);
        aa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Only an exact 0 start shows the view and enables clicks. An exact 0 end hides it
                // as INVISIBLE, keeping its layout space, and disables clicks. Other values leave
                // both unchanged.
                if(from == 0) {
                    view.setVisibility(View.VISIBLE);
                    view.setClickable(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(to == 0) {
                    view.setVisibility(View.INVISIBLE);
                    view.setClickable(false);
                }
            }
        });
        view.startAnimation(aa);
    }

    public static void scale(View view, float fromY, float toY) {
        // The pivot is at x 0 and y 1.0 relative to the view, the bottom edge, so it grows or
        // shrinks toward the bottom. Width is fixed at scale 1.
        Animation a = new ScaleAnimation(1.0f, 1.0f, fromY, toY, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        // Fill-after holds the final scale, but as a view animation it changes only drawing, not
        // the layout bounds.
        a.setFillAfter(true);
        a.setDuration(500);
        view.startAnimation(a);
    }
}
