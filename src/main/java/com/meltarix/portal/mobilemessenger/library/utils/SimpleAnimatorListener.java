/*
 * Gives each of Animator.AnimatorListener's four callbacks an empty body, so a subclass or
 * anonymous class overrides only the events it reacts to, such as the end of an animation.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener doing nothing; override what is needed.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
