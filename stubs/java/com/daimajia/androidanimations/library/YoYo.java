/*
 * Stand-in for YoYo of the com.daimajia.androidanimations library, which no registry serves:
 * YoYo.with(technique).duration(ms).delay(ms).withListener(listener).playOn(view), played with
 * nineoldandroids.
 */
package com.daimajia.androidanimations.library;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

public class YoYo {

    public static AnimationComposer with(Techniques technique) {
        return new AnimationComposer(technique);
    }

    /**
     * Only a duration, a delay and a listener can be set here, while the library's composer also
     * offers interpolate and repeat settings.
     */
    public static class AnimationComposer {
        private final Techniques technique;
        private long duration = 1000;
        private long delay = 0;
        private Animator.AnimatorListener listener;

        private AnimationComposer(Techniques technique) {
            this.technique = technique;
        }

        public AnimationComposer duration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationComposer delay(long delay) {
            this.delay = delay;
            return this;
        }

        public AnimationComposer withListener(Animator.AnimatorListener listener) {
            this.listener = listener;
            return this;
        }

        public void playOn(View target) {
            AnimatorSet set = technique.animatorFor(target);
            set.setDuration(duration);
            set.setStartDelay(delay);
            if (listener != null) set.addListener(listener);
            set.start();
        }
    }
}
