/*
 * When a view animation ends, this adds an image view of the held person to the header and fades
 * it from alpha 0 to 1 over 300 ms. It then hands itself to a PersonFadeEndListener, which
 * finishes the swap.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.ObjectAnimator;
import android.view.animation.Animation;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * When the animation ends, adds the new person's image and fades it in
 */
class PersonFadeListener implements Animation.AnimationListener {
    /**
     * Left package-visible so PersonFadeEndListener can read the person and header view once the
     * fade ends.
     */
    final IPEPerson person;
    final HeaderView headerView;

    PersonFadeListener(HeaderView headerView, IPEPerson person) {
        this.headerView = headerView;
        this.person = person;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // animate the new image being added
        CollapsiblePersonImageView view = HeaderView.addPersonImageOf(headerView, person);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(300);

        fadeIn.addListener(new PersonFadeEndListener(this, view));


        fadeIn.start();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
