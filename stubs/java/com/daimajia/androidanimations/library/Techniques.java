/*
 * Stand-in for the Techniques of the com.daimajia.androidanimations library, which no registry
 * serves: the four techniques the app plays, built with nineoldandroids.
 */
package com.daimajia.androidanimations.library;

import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public enum Techniques {
    /**
     * Only four constants exist in this stub, while the library's enum offers many more
     * techniques, so any other name fails to compile against it.
     */
    FadeInRight, FadeInLeft, RubberBand, BounceIn;

    AnimatorSet animatorFor(View target) {
        AnimatorSet set = new AnimatorSet();
        float shift = target.getWidth() / 4f;
        switch (this) {
            case FadeInRight:
            case FadeInLeft:
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                        ObjectAnimator.ofFloat(target, "translationX", this == FadeInRight ? shift : -shift, 0));
                break;
            case RubberBand:
                set.playTogether(ObjectAnimator.ofFloat(target, "scaleX", 1, 1.25f, 0.75f, 1.15f, 1),
                        ObjectAnimator.ofFloat(target, "scaleY", 1, 0.75f, 1.25f, 0.85f, 1));
                break;
            case BounceIn:
                set.playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1, 1, 1),
                        ObjectAnimator.ofFloat(target, "scaleX", 0.3f, 1.05f, 0.9f, 1),
                        ObjectAnimator.ofFloat(target, "scaleY", 0.3f, 1.05f, 0.9f, 1));
                break;
        }
        return set;
    }
}
