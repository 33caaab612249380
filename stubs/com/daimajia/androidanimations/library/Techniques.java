/*
 * Stand-in for the AndroidViewAnimations library (com.daimajia.androidanimations), which no
 * registry here serves: the techniques the app names, each a real view animation.
 */
package com.daimajia.androidanimations.library;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public enum Techniques {
    Bounce, FadeInLeft, FadeOutRight, SlideInUp;

    Animator animator(View view) {
        // A view not yet laid out moves by a quarter of 100 px in this stub, while the library
        // uses the view's real size even when it is 0.
        float width = view.getWidth() > 0 ? view.getWidth() : 100;
        float height = view.getHeight() > 0 ? view.getHeight() : 100;
        switch (this) {
            case Bounce:
                return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -height / 4, 0, -height / 8, 0);
            case FadeInLeft:
                view.setAlpha(0);
                return animatorSet(ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1),
                        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -width / 4, 0));
            case FadeOutRight:
                return animatorSet(ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0),
                        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, width / 4));
            default:
                return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, height, 0);
        }
    }

    private static Animator animatorSet(Animator... animators) {
        android.animation.AnimatorSet set = new android.animation.AnimatorSet();
        set.playTogether(animators);
        return set;
    }
}
