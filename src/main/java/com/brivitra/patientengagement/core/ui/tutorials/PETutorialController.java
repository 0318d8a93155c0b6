package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Controls the display of PETutorial UI. Use this class to show and dismiss tutorials.
 * Also tracks the tutorial that is currently active.
 *
 */
public class PETutorialController {
    /**
     * Only this field is read by the static entry points; only init assigns it, so until the app's
     * start calls init every public call returns without effect.
     */
    private static PETutorialController instance;

    private IPETutorialHost host;
    private TutorialData currentData;
    /**
     * Set when the dialog starts and cleared when it stops, so a second request for the same id is
     * ignored while that dialog is on screen.
     */
    private String activeTutorialId; // Used to stop 2 of the same tutorial displaying at one time

    /**
     * Creates the controller with the host that shows its tutorials; the app calls this once at its start.
     * @param host The host of the tutorials
     */
    public static void init(@NonNull IPETutorialHost host) {
        instance = new PETutorialController();
        instance.host = host;
    }

    /**
     * Stores the given tutorial as the current one and displays it when possible.
     * @param tutorialModel The model for the tutorial
     * @param fragment The fragment which controls the tutorial
     */
    public static void show(@NonNull PETutorialUIModel tutorialModel, @NonNull Fragment fragment) {
        PETutorialController controller = getInstance();
        if (controller == null) {
            return;
        }

        // A replaced tutorial is reported with fullyClosed false, so the host's onTutorialClosed
        // is not called for it.
        if (controller.hasActiveTutorial()) {
            TutorialData oldData = controller.currentData;
            PETutorialUIModel model = oldData != null ? oldData.getModel() : null;
            notifyTutorialClosed(model, false);
        }

        // The new tutorial becomes current even when scheduleShow below declines to display it;
        // the host is still told a tutorial is active.
        controller.currentData = new TutorialData(tutorialModel, fragment);
        controller.scheduleShow(controller.currentData, false);
        updateHostState();
    }

    /**
     * Updates {@link IPETutorialHost} on whether we have an active tutorial or not
     */
    public static void updateHostState() {
        PETutorialController controller = getInstance();
        if (controller == null) {
            return;
        }
        // Assumes the host was set; unlike getStringReplacements, this does not check for null.
        controller.host.setHasActiveTutorial(controller.currentData != null);
    }

    /**
     * Loads the tutorial UI model in from a raw resource in a JSON format.
     * @param context The context
     * @param tutorialResId The raw resoruce id
     * @param patientContext the patient context
     * @return The PETutorialModel for the tutorial
     */
    public static PETutorialUIModel loadFromResource(@NonNull Context context, int tutorialResId, @NonNull PatientContext patientContext) {
        return loadFromResourceWithReplacements(context, tutorialResId, patientContext, null);
    }

    /**
     * Loads the tutorial UI model in from a raw resource in a JSON format and replaces certain strings with the
     * ones passed in the map
     * @param context The context
     * @param tutorialResId The raw resource id
     * @param patientContext The patient context
     * @param replacements Map of strings to search for and their replacements
     * @return The PETutorialModel for the tutorial
     */
    public static PETutorialUIModel loadFromResourceWithReplacements(@NonNull Context context, int tutorialResId,
                                                                     @NonNull PatientContext patientContext,
                                                                     @Nullable HashMap<String, CharSequence> replacements) {
        // Returns null for a null context despite the annotation, so callers of both loaders must
        // handle a null model.
        if (context == null) {
            return null;
        }

        Resources res = context.getResources();
        InputStream file = res.openRawResource(tutorialResId);
        return loadFromStream(context, file, patientContext, replacements);
    }

    private static PETutorialUIModel loadFromStream(@NonNull Context context,
                                                    @NonNull InputStream tutorialStream,
                                                    @NonNull PatientContext patientContext,
                                                    @Nullable HashMap<String, CharSequence> replacements) {
        // Raw tutorial resources are read as UTF-8 JSON; the stream is not closed here.
        Reader reader = new BufferedReader(new InputStreamReader(tutorialStream, StandardCharsets.UTF_8));
        PETutorialUIModel tutorialModel = GsonUtil.createGson().fromJson(reader, PETutorialUIModel.class);
        if (tutorialModel != null) {
            tutorialModel.setPatientContext(patientContext);
            // Every step gets the same map object, so later changes to it show up in all steps.
            if (replacements != null) {
                for (PETutorialStepUIModel step : tutorialModel.getTutorialSteps()) {
                    step.setReplacements(replacements);
                }
            }
        }
        return tutorialModel;
    }

    private void scheduleShow(final TutorialData data, final boolean forced) {
        if (data == null) {
            return;
        }
        PETutorialUIModel model = data.getModel();

        // Skips a tutorial whose id matches the one already displayed, so one tutorial never
        // stacks over itself.
        if (model == null || StringUtils.areEqual(activeTutorialId, model.getTutorialId())) {
            return;
        }

        // A forced show bypasses both the host's per-tutorial suppression and its availability
        // check.
        if (!forced && !canShow(model)) {
            return;
        }

        // The display is posted to the main looper, so the fragment transaction runs on the UI
        // thread even when show is called elsewhere, and the fragment is re-read at that later
        // time. Through the fragment's view when it has one, so that it runs after the view's first
        // layout and a step's view has its size.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                showTutorial(data, forced);
            }
        };
        View root = data.getFragment() != null ? data.getFragment().getView() : null;
        if (root != null) {
            root.post(showRunnable);
        } else {
            mainHandler.post(showRunnable);
        }
    }

    private boolean canShow(PETutorialUIModel model) {
        return !host.isTutorialSuppressed(model.getTutorialId()) && hostAllowsShow();
    }

    private boolean hostAllowsShow() {
        return host.isHostAvailable();
    }

    private void showTutorial(TutorialData data, boolean forced) {
        PETutorialUIModel model = data.getModel();
        Fragment fragment = data.getFragment();

        if (model == null || fragment == null) {
            return;
        }

        // The fragment is held weakly; if it was collected or detached before the post ran,
        // nothing is shown.
        FragmentManager manager = fragment.getFragmentManager();

        if (manager == null) {
            return;
        }

        // The dialog is created only if at least one step has a visible target view or needs no
        // view, and a non-blank description.
        if (tryShowOnView(model, fragment.getView())) {
            // Recorded before the dialog starts so a second scheduleShow for the same id, arriving
            // first, is rejected.
            activeTutorialId = model.getTutorialId();
            DialogFragment dialog = PETutorialFragment.newInstance(model, forced);
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            // Added to the back stack so the back button pops the tutorial dialog.
            fragmentTransaction.addToBackStack(null);
            dialog.show(fragmentTransaction, model.getTutorialId());
        }
    }

    /**
     * Checks whether any step of the tutorial can be shown on the given view.
     * @param model The tutorial that is to be displayed
     * @param v The view to use for positioning
     * @return <code>true</code> if a step can be shown, <code>false</code> otherwise.
     */
    private boolean tryShowOnView(@NonNull PETutorialUIModel model, @Nullable View v) {
        if (model != null) {
            List<PETutorialStepUIModel> tutorialSteps = model.getTutorialSteps();
            // Steps are looked up through the activity, so the fragment's root must be a ViewGroup
            // hosted in an AppCompatActivity.
            if (v instanceof ViewGroup && v.getContext() instanceof AppCompatActivity) {
                for (int i = 0; i < tutorialSteps.size(); i++) {
                    PETutorialStepUIModel step = tutorialSteps.get(i);
                    if (isStepVisible(step, (AppCompatActivity) v.getContext(), model.getPatientContext())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears the given tutorial if it is the current one and updates the host.
     * @param model The tutorial model to dismiss
     */
    public static void dismiss(@Nullable PETutorialUIModel model) {
        PETutorialController controller = getInstance();
        if (controller == null) {
            return;
        }

        // Only the current tutorial is cleared; dismissing a different id still refreshes the host
        // state.
        if (model != null && controller.currentData != null) {
            if (model.getTutorialId().equals(controller.currentData.getModel().getTutorialId())) {
                notifyTutorialClosed(controller.currentData.model, false);
                controller.currentData = null;
            }
            updateHostState();
        }
    }


    /**
     * Notifies the controller that a tutorial has been closed.
     * @param model The model of the tutorial being closed
     */
    static void notifyTutorialClosed(@Nullable PETutorialUIModel model, boolean fullyClosed) {
        PETutorialController controller = getInstance();
        if (controller == null) {
            return;
        }
        // The host only learns of closes that the user made (fullyClosed) while an id is still
        // active.
        if (model != null && controller.hasActiveTutorial() && fullyClosed) {
            controller.host.onTutorialClosed(model.getTutorialId());
        }
    }

    static HashMap<String, CharSequence> getStringReplacements() {
        PETutorialController controller = getInstance();
        if (controller != null && controller.host != null) {
            return controller.host.getReplacements();
        }
        return null;
    }

    private static PETutorialController getInstance() {
        return instance;
    }

    private boolean hasActiveTutorial() {
        // A blank or null id means no tutorial dialog is on screen.
        return !StringUtils.isBlank(activeTutorialId);
    }

    static void setActiveTutorialId(String tutorialId) {
        PETutorialController controller = getInstance();
        if (controller != null && tutorialId != null) {
            controller.activeTutorialId = tutorialId;
        }
    }

    static void clearActiveTutorialId(String tutorialId) {
        PETutorialController controller = getInstance();
        // Clears only when the id matches, so a stopping old dialog does not wipe the id of a
        // newer one.
        if (controller != null && tutorialId != null && controller.activeTutorialId != null && controller.activeTutorialId.equals(tutorialId)) {
            controller.activeTutorialId = null;
        }
    }

    static boolean isStepVisible(@Nullable PETutorialStepUIModel step, AppCompatActivity activity, PatientContext patientContext) {
        if (step == null) {
            return false;
        }
        // A step whose id cannot be resolved looks up id 0, which finds no view and leaves bounds
        // empty.
        View stepView = activity.findViewById(step.getViewResId(activity));
        Rect bounds = new Rect();
        if (stepView != null && stepView.getVisibility() == View.VISIBLE) {
            stepView.getDrawingRect(bounds);
        }

        boolean viewIsVisible = false;
        // A view that is laid out but zero-sized counts as not visible, like one that is gone or
        // invisible.
        if (bounds.width() > 0 && bounds.height() > 0) {
            viewIsVisible = true;
        }
        // Steps without a view id are shown over the whole screen
        if (!viewIsVisible && !step.hasView(activity)) {
            viewIsVisible = true;
        }

        CharSequence descriptionText = step.getDescription(activity, patientContext);
        boolean hasDescription = !StringUtils.isBlank(descriptionText);
        // A step with no description text is never shown, even over a visible view.
        return viewIsVisible && hasDescription;
    }

    private static class TutorialData {
        /**
         * Weak so a pending tutorial does not keep a destroyed fragment alive.
         */
        private final WeakReference<Fragment> fragmentRef;
        private final PETutorialUIModel model;

        TutorialData(PETutorialUIModel model, Fragment fragment) {
            this.model = model;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public PETutorialUIModel getModel() {
            return model;
        }

        public Fragment getFragment() {
            return fragmentRef.get();
        }
    }
}
