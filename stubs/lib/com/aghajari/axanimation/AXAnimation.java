/*
 * Collects alpha and scale holders into sections for one view, then plays the sections one after
 * another through an AnimatorSet on start; a negative repeat count repeats forever.
 */
package com.aghajari.axanimation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AXAnimation, which is not served here: a chain of sections, each animating the
 * alpha and scale of one view with Android's animators, run one after another.
 */
public class AXAnimation {
    private final List<Section> mSections = new ArrayList<>();
    private Section mCurrent = new Section();
    private AnimatorSet mSet;
    private View mTarget;

    private static class Section {
        long duration = 300;
        int repeatCount;
        final List<PropertyValuesHolder> values = new ArrayList<>();
    }

    public static AXAnimation create() {
        return new AXAnimation();
    }

    private AXAnimation() {
        mSections.add(mCurrent);
    }

    public AXAnimation duration(long duration) {
        mCurrent.duration = duration;
        return this;
    }

    public AXAnimation repeatCount(int repeatCount) {
        mCurrent.repeatCount = repeatCount;
        return this;
    }

    public AXAnimation alpha(float... values) {
        mCurrent.values.add(PropertyValuesHolder.ofFloat(View.ALPHA, values));
        return this;
    }

    public AXAnimation scale(float... values) {
        mCurrent.values.add(PropertyValuesHolder.ofFloat(View.SCALE_X, values));
        mCurrent.values.add(PropertyValuesHolder.ofFloat(View.SCALE_Y, values));
        return this;
    }

    public AXAnimation nextSection() {
        mCurrent = new Section();
        mSections.add(mCurrent);
        return this;
    }

    public void start(View view) {
        mTarget = view;
        List<Animator> animators = new ArrayList<>();
        for (Section section : mSections) {
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    section.values.toArray(new PropertyValuesHolder[0]));
            animator.setDuration(section.duration);
            animator.setRepeatCount(section.repeatCount < 0 ? ValueAnimator.INFINITE : section.repeatCount);
            animators.add(animator);
        }
        mSet = new AnimatorSet();
        mSet.playSequentially(animators);
        mSet.start();
    }

    public void cancel() {
        if (mSet != null) {
            mSet.cancel();
        }
    }

    public static void clear(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }

    public void clearAnimatorListeners() {
        if (mSet != null) {
            mSet.removeAllListeners();
        }
    }

    public void clearTargetView() {
        mTarget = null;
    }
}
