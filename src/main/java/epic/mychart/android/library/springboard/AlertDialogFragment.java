/*
 * Shows the home alerts as a dialog pinned below the action bar. When its view is created it adds
 * a loading view while loads are pending, then either one row per alert or an empty view; the
 * alert list first gets a summary alert and loses alerts with blank text. onResume measures the
 * content against the screen size and positions the window. Row taps come back to onClick, which
 * opens a web session or switches patient through the host and starts the alert's intent. A web
 * session suspended here is resumed in onDetach.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertHelper;
import epic.mychart.android.library.alerts.AlertLoader;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Layout inside the inflated fragment view that receives the loading, empty and alert row
     * views; set in onCreateView before addAlerts runs.
     */
    ViewGroup container;
    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick calls it to switch patients.
     */
    private AlertDialogListener listener;
    /**
     * Set when a push-registration alert row is added; onDismiss then removes alerts of that type
     * from the manager.
     */
    boolean hasPushRegistration;
    /**
     * True from launchWebSession suspending the web session until onDetach resumes it.
     */
    boolean webSessionStarted = false;

    public interface AlertDialogListener {
        void switchToPatient(int patientIndex);
    }

    public AlertDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Adds one summary alert labelled with each listed patient, or nothing when the set is empty
     * or the alerts feature is unavailable.
     */
    private static void addSummaryAlertForIds(Context context, List<BaseAlert> alerts, Set<Integer> patientIds) {
        if (patientIds.isEmpty() || !AlertLoader.isAlertsFeatureAvailable()) {
            return;
        }

        List<String> labels = new ArrayList<>();
        for (Integer patientIndex : patientIds) {
            PatientAccess proxyPatient = SessionStore.getPatientAccess(patientIndex);
            String patientNickname;
            // Patients with allowed service areas are labelled with the formatter's refusal
            // message instead of their nickname.
            if (proxyPatient.hasAllowedServiceAreas()) {
                patientNickname = PatientNameFormatter.getRefusalMessage(context, proxyPatient, true);
            } else {
                patientNickname = proxyPatient.getNickname();
            }
            labels.add(patientNickname);
        }

        BaseAlert summaryAlert = AlertHelper.createSummaryAlert(context, labels, -1);
        alerts.add(summaryAlert);
    }

    public static void addSummaryAlerts(Context context, List<BaseAlert> alerts) {
        // The helper returns the patient indices to summarize, and the summary alert is built from
        // that set.
        Set<Integer> completedIds = AlertHelper.extractAndRemoveCompletedIds(alerts);
        // Add a summary alert for those patients
        addSummaryAlertForIds(context, alerts, completedIds);
    }

    private void addAlertViews(LayoutInflater inflater, ViewGroup container, List<BaseAlert> alerts) {
        // Runs before the blank-text filter below, so a summary alert with blank text is dropped
        // like any other.
        addSummaryAlerts(getContext(), alerts);

        // Remove any alert that returns an empty display string
        for (int i = alerts.size() - 1; i >= 0; i--) {
            // Walks backward so removing index i does not shift the entries still to be checked.
            if (StringUtils.isBlank(alerts.get(i).getDisplayString(getContext()))) {
                alerts.remove(i);
            }
        }

        // If the list is empty, return early
        if (alerts.isEmpty()) {
            return;
        }

        for (BaseAlert alert : alerts) {
            // Each row gets this fragment as its click listener; AlertItemView only attaches it to
            // clickable alerts.
            AlertItemView alertView = new AlertItemView(getContext(), inflater, container, alert, this);
            container.addView(alertView.getView());

            if (alert.getAlertType() == AlertType.PUSH_NOTIFICATION_REGISTRATION) {
                hasPushRegistration = true;
            }
        }
    }

    private List<BaseAlert> getAlerts() {
        return AlertManager.getInstance().getAllAlerts();
    }

    private void addAlerts() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // While alerts are still loading, show a loading view
        if (AlertManager.getInstance().hasPendingLoads()) {
            // The loading view is added in addition to the rows or empty view below, not instead
            // of them.
            inflater.inflate(R.layout.wp_loading_dialog, container);
        }

        // Show the alerts, or the empty view if there are none.
        if (!getAlerts().isEmpty()) {
            // If every alert has blank display text, addAlertViews returns without adding rows and
            // the empty view is not inflated.
            addAlertViews(inflater, container, getAlerts());
        } else {
            inflater.inflate(R.layout.wp_spr_main_alert_empty_fragment, container);
        }
    }

    // Measures the dialog's content within the given maximum size
    private Point measureDialog(int width, int height) {
        // Starts as the given maximum so the caller still gets a size if measuring throws.
        Point p = new Point();
        p.y = height;
        p.x = width;

        try {
            View v = this.getDialog().getWindow().getDecorView();
            // AT_MOST lets the decor view wrap its content up to these limits.
            width = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            height = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
            // Flushes pending child fragment transactions so their views are included in the
            // measurement.
            getChildFragmentManager().executePendingTransactions();
            v.measure(width, height);
            p.y = v.getMeasuredHeight();
            p.x = v.getMeasuredWidth();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Example: a screen height of 1920 with a 168 px action bar, 144 px touch size and 72 px
     * status bar gives 1920 - 168 - 144 - 72 = 1536.
     */
    private int calculateHeight(Point p, float actionBarHeight, float buttonSize) {
        // Get the status bar height
        int statusBarHeight = getStatusBarHeight();

        float height = p.y;
        height -= actionBarHeight;
        height -= buttonSize;
        height -= statusBarHeight;
        return Math.round(height);
    }

    /**
     * Example: a screen width of 1080 minus a 144 px touch size gives 936.
     */
    private int calculateWidth(Point p, float buttonSize) {
        float width = p.x;
        width -= buttonSize;
        return Math.round(width);
    }

    private Point getScreenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform status bar dimension; the height stays 0 when that resource is not
        // found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private void updateWindowLayout() {
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();

        // Get this layout's real size on screen (with size set to wrap_content)
        Point p = getScreenSize();
        float actionBarHeight = DensityUtil.getThemeAttributeDimension(getContext(), android.R.attr.actionBarSize);
        float buttonSize = getResources().getDimension(R.dimen.wp_general_mintouchable);
        // The reduced screen size is only an upper bound; the window takes the measured content
        // size.
        p = measureDialog(calculateWidth(p, buttonSize), calculateHeight(p, actionBarHeight, buttonSize));

        // Set the width, height, and gravity accordingly
        lp.width = p.x;
        lp.height = p.y;
        // The dialog is anchored to the top corner on the reading side: left normally, right for
        // right-to-left layouts.
        if (!getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            lp.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        // Disable dimming behind the dialog and place it below the action bar
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Offsetting y by the action bar height places the top of the window just below it.
        lp.y = Math.round(actionBarHeight);
        getDialog().getWindow().setAttributes(lp);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement AlertDialogListener or attaching fails with ClassCastException,
        // so listener is set while attached.
        if (context instanceof AlertDialogListener) {
            listener = (AlertDialogListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + AlertDialogListener.class.getName());
        }
    }

    public static AlertDialogFragment newInstance() {
        AlertDialogFragment fragment = new AlertDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.WP_Compat_Dialog_Light_Notification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.wp_spr_main_alert_fragment, container, false);
        // Alerts are added at view creation, so the window measured later in onResume already
        // holds its rows.
        this.container = (LinearLayout)v.findViewById(R.id.wp_fragment_main_alert_root);
        addAlerts();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drop the reference to the listener
        listener = null;

        // If we've launched a web session, restore the session now
        if (webSessionStarted) {
            // Resumes the session suspended by launchWebSession and clears the flag so it is
            // resumed only once.
            WebSessionManager.resumeSession();
            webSessionStarted = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, after the view exists, so the window is sized to the current
        // content and screen.
        updateWindowLayout();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only alerts of that type for the current patient are removed.
        if (hasPushRegistration) {
            AlertManager.getInstance().removeAlertsOfType(getActivity(), SessionStore.getCurrentPatientAccess(), AlertType.PUSH_NOTIFICATION_REGISTRATION);
        }
    }

    @Override
    public void onClick(final View view) {
        // AlertItemView stores each row's alert under TAG_KEY.
        BaseAlert alert = (BaseAlert)view.getTag(AlertItemView.TAG_KEY);

        if (alert.getAlertType() == AlertType.WEB_ONLY) {
            // Start the web session
            launchWebSession();
        } else {
            // Launch intent
            int patientId = alert.getPatientIndex();
            Intent launchIntent = alert.getLaunchIntent(getContext());
            // With no intent nothing happens and the dialog stays open.
            if (launchIntent != null) {
                // Switch patients if necessary
                if (patientId < 0) {
                    // A negative patient index switches to patient 0; otherwise a switch happens
                    // only when the alert's patient differs from the local user index, e.g. index
                    // 2 while the local index is 0 switches to 2.
                    listener.switchToPatient(0);
                } else if (SessionStore.getLocalUserIndex() != patientId) {
                    listener.switchToPatient(alert.getPatientIndex());
                }

                startActivity(launchIntent);
                // Dismissing after the launch triggers onDismiss and its push-registration
                // cleanup.
                dismiss();
            }
        }
    }

    private void launchWebSession() {
        // The session is suspended and the flag set before the request, so onDetach resumes it
        // whether the request succeeds or fails.
        WebSessionManager.suspendSession();
        webSessionStarted = true;
        LoginTokenManager.requestLoginToken(getContext(), "localeawaremainpage", "", Collections.emptyMap(), 0, new LoginTokenManager.LoginTokenCallback() {
            @Override
            public void onUrlCreated(LoginTokenManager.LoginTokenResult result) {
                WebUtil.openInBrowser(getActivity(), result.getMyChartUrl());
                // Marks all home alerts for refresh once the browser is opened, then closes the
                // dialog.
                SessionStore.setRefreshAllHomeAlerts(true);
                dismiss();
            }

            @Override
            public void onUrlCreationFailed(ServiceError error) {
                // On failure only a toast is shown and the dialog stays open.
                Toast.makeText(getContext(), R.string.wp_error_cannot_launch_web, Toast.LENGTH_LONG).show();
            }
        });

    }
}
