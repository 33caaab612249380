/*
 * Stand-in for the AndroidViewAnimations library's YoYo (com.daimajia.androidanimations), which
 * no registry here serves: with(technique).duration(ms).playOn(view) plays the technique.
 */
package com.daimajia.androidanimations.library;

import android.animation.Animator;
import android.view.View;

public class YoYo {

    public static AnimationComposer with(Techniques technique) {
        return new AnimationComposer(technique);
    }

    public static class AnimationComposer {
        private final Techniques technique;
        private long duration = 1000;

        AnimationComposer(Techniques technique) {
            this.technique = technique;
        }

        public AnimationComposer duration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Returns the Animator in this stub, while the library's playOn returns a YoYoString
         * handle.
         */
        public Animator playOn(View target) {
            Animator animator = technique.animator(target);
            animator.setDuration(duration);
            animator.start();
            return animator;
        }
    }
}
