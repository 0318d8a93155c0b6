package com.brivitra.patientengagement.homepage.header;

import android.animation.Animator;

/**
 * Listens to the fade-in of the new person image and cleans up when it ends
 */
class PersonFadeEndListener implements Animator.AnimatorListener{
    final PersonFadeListener fadeListener;
    final CollapsiblePersonImageView view;

    PersonFadeEndListener(PersonFadeListener fadeListener, CollapsiblePersonImageView view) {
        this.fadeListener = fadeListener;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Do some cleanup -- set the HeaderView person, remove this ImageView
        fadeListener.headerView.setPerson(fadeListener.person);
        HeaderView.getContentLayout(fadeListener.headerView).removeView(view);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
