/*
 * Shows one tutorial as a full-screen, see-through dialog that walks the user through the steps
 * whose target views are visible, greying everything except the current step's target. The
 * controller creates it through newInstance with a model and a forced flag, and onCreate reads
 * them back. onViewCreated wires the buttons and the swipe detector. Each onStart records the
 * active tutorial id with the controller, filters the steps and restarts at the first one. Every
 * step change goes through stepIndex and refreshUi, and onStop clears the active id again.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is for loading a tutorial into current view. This should only be displayed actively at one time
 *
 */
public class PETutorialFragment extends DialogFragment {
    /**
     * Bundle keys for the arguments written by newInstance and read back in onCreate.
     */
    private static final String _tutorialModelKey = /*$NON-NLS-1$*/".ui.tutorials.PETutorialFragment._tutorialModel"; // NON-NLS
    private static final String _isForcedKey = /*$NON-NLS-1$*/".ui.tutorials.PETutorialFragment._isForced"; // NON-NLS

    /**
     * When false, the first step shows finish and the more-help link instead of next, so the user
     * can leave at once or choose to see the rest; the controller's show path always passes false.
     */
    private boolean forced;
    private TextView bodyText;
    private ImageView iconView;

    private ImageView backButton;
    private ImageView nextButton;

    private Button finishButton;
    private TextView moreHelpView;

    /**
     * Only the steps that passed PETutorialController.isStepVisible at the last onStart; stepIndex
     * indexes this list, not the full tutorialModel list.
     */
    private PETutorialUIModel visibleTutorial;
    private PETutorialUIModel tutorialModel;

    private PETutorialStepUIModel currentStep;

    private PETutorialProgressBar progressBar;

    private View fullscreenOverlay;
    /**
     * Edges of the rectangle left uncovered around the highlighted view; updateGuidelines sets
     * each one as a pixel offset from the start of the layout.
     */
    private Guideline leftGuideline;
    private Guideline rightGuideline;
    private Guideline topGuideline;
    private Guideline bottomGuideline;
    /**
     * The view found for the current step's view id, or null, in which case the whole screen is
     * greyed; clearHighlight resets it on every refresh.
     */
    private View highlightTarget;
    /**
     * Edges of highlightTarget in pixels, from the left of the screen and from the top of the
     * visible display frame; written by updateHighlightBounds and read by updateGuidelines.
     */
    private int highlightLeft;
    private int highlightRight;
    private int highlightTop;
    private int highlightBottom;

    private int stepIndex; //current step we are on
    /**
     * Runs on each onStart, so a step whose view is hidden, has zero size or has no description at
     * that moment is left out for this whole showing. A step that throws
     * Resources.NotFoundException while being checked is logged and dropped, and the loop goes on.
     */
    private void generateVisibleSteps() {
        List<PETutorialStepUIModel> visibleSteps = new ArrayList<>();
        for (int i = 0; i < tutorialModel.getTutorialSteps().size(); i++) {
            try {
                PETutorialStepUIModel step = tutorialModel.getTutorialSteps().get(i);
                if (PETutorialController.isStepVisible(step, (AppCompatActivity) getActivity(), tutorialModel.getPatientContext())) {
                    visibleSteps.add(step);
                }
            } catch (Resources.NotFoundException e) {
                Log.e("generateTutorialUISteps", "Invalid id provided");
            }
        }
        this.visibleTutorial = new PETutorialUIModel(visibleSteps);
    }

    /**
     * The model and flag go into the arguments so the framework can recreate the fragment with the
     * same values.
     */
    public static PETutorialFragment newInstance(PETutorialUIModel tutorialModel, boolean forced) {
        PETutorialFragment f = new PETutorialFragment();
        Bundle args = new Bundle();
        args.putParcelable(_tutorialModelKey, tutorialModel);
        args.putBoolean(_isForcedKey, forced);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.tutorialModel = getArguments().getParcelable(_tutorialModelKey);
            // Without the key, forced falls back to false.
            this.forced = getArguments().getBoolean(_isForcedKey, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content view is set, which
        // happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.wp_tutorial_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fully transparent: the dialog window is see-through and the fragment's own overlay does
        // the greying.
        final int transparent = /*$NON-NLS-1$*/Color.TRANSPARENT; // turns out this drawable is to make the parent
        // (the dialog
        // fragment) transparent.

        if (getView() != null) {
            getView().setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear));
        }
        // change the dialog showing this fragment
        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            // Before Lollipop only the size below is applied, so the window keeps its default
            // gravity, background and dimming.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(transparent));            // make
                // the
                // parent
                // see-through
                dialog.getWindow().getAttributes().dimAmount = /*$NON-NLS-1$*/0f; // no dimming behind
                // the dialog our fragment is in.
            }
            // Matching the parent makes the overlay and its guidelines span the whole window.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        }

        // Back press cancels the dialog; this does not go through dismissTutorial.
        setCancelable(true); // allow the user to hit the back button to make the dialog go away.

        // While this id is recorded, the controller's scheduleShow ignores another request for the
        // same tutorial; onStop clears it.
        PETutorialController.setActiveTutorialId(tutorialModel.getTutorialId());

        // Because filtering is redone here and showFirstStep resets stepIndex, a tutorial that is
        // stopped and started again begins at its first visible step.
        generateVisibleSteps();
        if (visibleTutorial.getTutorialSteps().size() < 1) {
            // With no visible step the dialog closes before any step UI is set up.
            dialog.dismiss();
            return;
        }

        showFirstStep();
    }

    @Override
    public void onStop() {
        // The controller clears the id only if it still matches this tutorial, so a later
        // tutorial's id is kept.
        PETutorialController.clearActiveTutorialId(tutorialModel.getTutorialId());
        super.onStop();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState){
        this.progressBar = rootView.findViewById(R.id.tutorial_progress);
        this.nextButton = rootView.findViewById(R.id.tutorialNextButton);
        this.backButton = rootView.findViewById(R.id.tutorialBackButton);
        this.finishButton = rootView.findViewById(R.id.tutorialFinishButton);
        this.iconView = rootView.findViewById(R.id.tutorialDisplayIcon);
        this.bodyText = rootView.findViewById(R.id.tutorialText);
        this.leftGuideline = rootView.findViewById(R.id.tutorial_grayout_rectangle_left_guideline);
        this.topGuideline = rootView.findViewById(R.id.tutorial_grayout_rectangle_top_guideline);
        this.rightGuideline = rootView.findViewById(R.id.tutorial_grayout_rectangle_right_guideline);
        this.bottomGuideline = rootView.findViewById(R.id.tutorial_grayout_rectangle_bottom_guideline);
        this.fullscreenOverlay = rootView.findViewById(R.id.tutorial_grayout_fullscreen);
        this.moreHelpView = rootView.findViewById(R.id.tutorialMoreHelpButton);
        ImageView closeButton = rootView.findViewById(R.id.tutorialCloseButton);

        // The more-help link shares this listener, so choosing it moves from the first step to the
        // second exactly like next.
        final View.OnClickListener nextstepListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        };
        nextButton.setOnClickListener(nextstepListener);
        moreHelpView.setOnClickListener(nextstepListener);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        // Close and finish both end in dismissTutorial, which also reports a full close to the
        // controller.
        closeButton.setOnClickListener(finishListener);

        finishButton.setOnClickListener(finishListener);

        // Colours are applied once here; without a current theme the layout's own colours stay.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            bodyText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            backButton.setColorFilter(tintColor);
            nextButton.setColorFilter(tintColor);
            finishButton.setBackgroundColor(tintColor);
        }

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new TutorialFragmentGestureListener());
        // Touches on the root go only to the gesture detector, which turns horizontal flings into
        // step changes.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    private class TutorialFragmentGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here is what lets GestureDetector report a fling for the gesture that
            // follows.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) < Math.abs(velocityY)) {
                //Only horizontal gestures
                return false;
            }

            // The 750 threshold is in dp per second and is converted to pixels, so the speed
            // needed scales with screen density.
            if (Math.abs(velocityX) < UiUtil.dipToPixels(getContext(), 750)) {
                //Only fling if above threshold velocity
                return false;
            }

            // A negative x velocity is a swipe to the left, which advances. On the last step the
            // fling returns false; while next is hidden, as on a non-forced first step, it is
            // consumed but changes nothing. A swipe right on the first step also changes nothing,
            // as goBack ignores it.
            if (velocityX < 0) {
                //Swipe Left
                if (stepIndex < visibleTutorial.getTutorialSteps().size() - 1) {
                    if (nextButton.getVisibility() == View.VISIBLE) {
                        goNext();
                    }
                    return true;
                }
            } else if (velocityX > 0) {
                //Swipe right
                goBack();
                return true;
            }

            return false;
        }
    }

    //region Click Logic
    private void goBack() {
        if (stepIndex == 0) {
            return;
        }
        // Only leaving the last step changes the buttons, swapping finish back for next.
        if (stepIndex == visibleTutorial.getTutorialSteps().size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }
        stepIndex--;
        refreshUi();
    }

    private void finish() {
        dismissTutorial();
    }

    /**
     * Has no upper bound of its own: the fling listener checks the index, next is hidden on the
     * last step, and more help is hidden after its first use.
     */
    private void goNext() {
        stepIndex++;
        // Once the user moves on, more help is gone for this showing and the progress dots appear
        // if there is more than one step.
        moreHelpView.setVisibility(View.GONE);
        if (visibleTutorial.getTutorialSteps().size() > 1) progressBar.setVisibility(View.VISIBLE);

        // Example with three steps: moving to index 1 shows next and hides finish; moving to index
        // 2, the last, swaps them back.
        if (stepIndex == visibleTutorial.getTutorialSteps().size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
        }
        refreshUi();
    }
    //endregion

    //region UI Refresh Logic
    private void showFirstStep() {
        stepIndex = 0;
        progressBar.setSize(visibleTutorial.getTutorialSteps().size());
        updateText();

        // Finish replaces next when the first step is also the last, or when the tutorial is not
        // forced. An unforced three-step tutorial thus opens with finish and more help and no
        // dots; more help then leads to step two with dots and next.
        if (stepIndex == visibleTutorial.getTutorialSteps().size() - 1 || !forced) {
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        }

        if (visibleTutorial.getTutorialSteps().size() > 1 && !forced) {
            moreHelpView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        // A single step needs no progress dots in either mode.
        if (visibleTutorial.getTutorialSteps().size() == 1) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        refreshUi();
    }

    /**
     * Finds the highlight target view by looking it up using the view id
     * If view id is null, highlight whole view
     */
    private void updateHighlightTarget() {
        int resId = currentStep.getViewResId(getContext());
        // Without an attached activity no view can be found, so the step falls back to the
        // full-screen overlay.
        if (getActivity() != null) {
            highlightTarget = getActivity().findViewById(resId);
        } else {
            highlightTarget = null;
        }

        updateHighlightBounds();
    }

    private int getIconResId() {
        if (currentStep != null) {
            return currentStep.getIconResId(getContext());
        }
        return 0;
    }

    private CharSequence getStepText() {
        if (currentStep != null) {
            // Uses the tutorial's patient context, so the proxy wording and the patient's nickname
            // apply, followed by this step's and the host's replacements.
            return currentStep.getDescription(getContext(), tutorialModel.getPatientContext());
        }
        return null;
    }

    private void updateText() {
        this.bodyText.setText(getStepText());

        if (hasIcon()) {
            this.iconView.setVisibility(View.VISIBLE);
            this.iconView.setImageResource(getIconResId());

        } else {
            // GONE rather than INVISIBLE, so a step without an icon leaves no empty space for one.
            this.iconView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a view's screen bounds
     *
     * @param view The view to get screen position
     */
    private static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // Example: a view whose top is 300 px down the screen, under a visible frame starting at
        // 63 px, gets top 237.
        location[1] -= frame.top; // make the top relative to the visible display frame

        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private void updateHighlightBounds() {
        // With no target the previous edge values stay, but updateGuidelines then shows the full
        // overlay and ignores them.
        if (highlightTarget != null) {
            Rect targetScreenRect = getScreenRect(highlightTarget);
            highlightLeft = targetScreenRect.left;
            highlightRight = targetScreenRect.right;
            highlightTop = targetScreenRect.top;
            highlightBottom = targetScreenRect.bottom;
        }

    }

    private void clearHighlight() {
        this.highlightTarget = null;
        // refreshUi calls this first, so the previous step's target is dropped before
        // loadCurrentStep looks up the new one.
        this.fullscreenOverlay.setVisibility(View.GONE);
    }

    /**
     * The order matters: the highlight is cleared, the step is loaded and its target measured, and
     * only then are the guidelines moved, since updateGuidelines reads what loadCurrentStep sets.
     * The focus event makes accessibility services read the new step text.
     */
    private void refreshUi() {
        clearHighlight();
        progressBar.setSelection(stepIndex);

        if (stepIndex == 0) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        loadCurrentStep();

        updateGuidelines();
        bodyText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

    }

    private void dismissTutorial() {
        dismiss();
        // The controller reports to its host only while it still records an active tutorial id;
        // this fragment clears that id in onStop.
        PETutorialController.notifyTutorialClosed(tutorialModel, true);
    }

    private boolean hasIcon() {
        // getIconResId gives 0 when the step has no icon name or no drawable has that name.
        return currentStep != null && getIconResId() != 0;
    }

    private void updateGuidelines() {
        // With no target the whole overlay is shown and the guidelines are moved to its edges.
        if (highlightTarget == null) {
            fullscreenOverlay.setVisibility(View.VISIBLE);
            leftGuideline.setGuidelineBegin(0);
            rightGuideline.setGuidelineBegin(fullscreenOverlay.getWidth());
            topGuideline.setGuidelineBegin(0);
            bottomGuideline.setGuidelineBegin(fullscreenOverlay.getHeight());
        } else {
            fullscreenOverlay.setVisibility(View.GONE);

            // A negative edge, from a view that reaches above or left of the frame, leaves that
            // guideline where the last step put it.
            if (highlightLeft >= 0) {
                leftGuideline.setGuidelineBegin(highlightLeft);
            }
            if (highlightRight >= 0) {
                rightGuideline.setGuidelineBegin(highlightRight);
            }
            if (highlightTop >= 0) {
                topGuideline.setGuidelineBegin(highlightTop);
            }
            if (highlightBottom >= 0) {
                bottomGuideline.setGuidelineBegin(highlightBottom);
            }
        }
    }

    /**
     * Displays the current tutorial item
     */
    private void loadCurrentStep() {
        List<PETutorialStepUIModel> tutorialSteps = visibleTutorial.getTutorialSteps();

        // Guards the get below; onStart already closes the dialog when the list is empty.
        if (tutorialSteps.size() < 1) {
            return;
        }

        // stepIndex is kept within range by its callers, as noted on goNext.
        currentStep = tutorialSteps.get(stepIndex);
        updateText();

        if (hasIcon()) {
            iconView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear));
        }


        updateHighlightTarget();
    }
    //endregion
}
