package com.brivitra.patientengagement.core.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;

/**
 * Utility class to help with animations
 */
public final class AnimationUtil {

    private AnimationUtil(){}


    /**
     * will create an animation object on the color of the passed drawable
     *
     * @param specifiedDrawable The drawable to animate on
     * @param existingAnimation The Animator object, if it is already animating it will stop it
     * @param toColor The color to go to (ends on this color)
     * @param duration The amount of time to animate for
     * @return The animation object for the coloring
     */
    public static ObjectAnimator animateColor(ColorDrawable specifiedDrawable, ObjectAnimator existingAnimation, int toColor, long duration){
        // Cancels a running animation first so two animators don't fight over the same drawable.
        if (existingAnimation != null && existingAnimation.isRunning()) {
            existingAnimation.cancel();
        }
        // Animates the drawable's "Color" property with int values; the ArgbEvaluator blends each
        // channel, where a plain int evaluator would sweep through unrelated colours.
        ObjectAnimator anim = ObjectAnimator.ofInt(specifiedDrawable, "Color", toColor);
        anim.setDuration(duration);
        anim.setEvaluator(new ArgbEvaluator());
        // Returned unstarted; the caller must call start().
        return anim;
    }

    private static void startAnimation(@NonNull Context ctx, @NonNull final View v, long animationStart, @Nullable Animation.AnimationListener listener, @AnimRes int animResId, int expectedVisibility) {
        Animation animationCurrentlyRunning = v.getAnimation();
        // The tag records which animation was last set on the view, so a switch between fade in
        // and fade out can be detected.
        Integer storedAnimationRes = (Integer) v.getTag(R.id.wp_ViewTagAnimationRes);

        // set up a new animation if no animation is running (or the current one is done)
        // and the visibility is not what we want, or if a different animation
        // was already set up for this view.
        if(((animationCurrentlyRunning == null || animationCurrentlyRunning.hasEnded()) && (v.getVisibility() != expectedVisibility)) || (storedAnimationRes != null && !storedAnimationRes.equals(animResId))){
            Animation animation = AnimationUtils.loadAnimation(ctx, animResId);

            if(listener != null) {
                animation.setAnimationListener(listener);
            }
            v.clearAnimation();
            v.setTag(R.id.wp_ViewTagAnimationRes, animResId);
            // The start time allows a delayed or synchronised start; the view runs it at its next
            // draw.
            animation.setStartTime(animationStart);
            v.setAnimation(animation);
        }
    }

    /**
     * Will attempt to fade a view into visibility
     * @param view The view to fade in
     */
    public static void fadeIn (@NonNull Context ctx, @NonNull final View view, final long animationStart){
        // Clickable is changed at once, before the animation, so a fading-out view stops taking
        // taps right away.
        view.setClickable(true);
        AnimationUtil.startAnimation(ctx, view, animationStart, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tag is cleared only when the fade ends, so a fade out asked for during a fade
                // in still counts as a different animation and replaces it.
                view.setTag(R.id.wp_ViewTagAnimationRes, null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, R.anim.wp_appear, View.VISIBLE);
    }

    /**
     * Will attempt to fade a view out of visibility
     * @param view The view to fade
     */
    public static void fadeOut(@NonNull Context ctx, @NonNull final View view, final long animationStart) {
        view.setClickable(false);
        AnimationUtil.startAnimation(ctx, view, animationStart, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view stays laid out while hidden, since INVISIBLE is used and not GONE.
                view.setVisibility(View.INVISIBLE);
                // The tag is cleared only when the fade ends, so a fade in asked for during a fade
                // out still counts as a different animation and replaces it.
                view.setTag(R.id.wp_ViewTagAnimationRes, null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, R.anim.wp_disappear, View.INVISIBLE);
    }
}
