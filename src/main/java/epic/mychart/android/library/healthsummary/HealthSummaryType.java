/*
 * Lists the health summary pages in left-to-right tab order: Allergies, Immunizations,
 * HealthIssues. Each constant supplies its page fragment, a session-access-key check that decides
 * whether its tab is shown, a title, an icon and the value used for the "tab" query parameter.
 * getOrderedValues gives the order that HealthSummaryActivity uses when building tabs, and
 * getFromQueryParameter maps an incoming "tab" value back to a constant.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Contains all of the "pages" in a user's health summary.
 */
public enum HealthSummaryType {
    Allergies {
        @Override
        HealthSummaryFragment makeFragment() {
            return new AllergyFragment();
        }

        @Override
        boolean isEnabled() {
            return SessionStore.hasAccessKey("ALLERGIES");
        }

        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_allergiestitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_allergies_icon;
        }

        @Override
        public String getURLQueryParameter() {
            return "allergies";
        }
    },
    Immunizations {
        @Override
        Fragment makeFragment() {
            // Uses the web immunizations page only when the server supports MO_IMMUNIZATIONS and
            // both contexts can be built. Otherwise it falls back to the native list fragment.
            if (SessionStore.getServer().isFeatureAvailable(SupportedFeature.MO_IMMUNIZATIONS)) {
                UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getPatientAccess(SessionStore.getLocalUserIndex()));
                // Both contexts are required for MyChartWebArgs; if either is missing, the native
                // list is shown instead of a web page that lacks a session.
                if (patientContext == null || userContext == null) {
                    return new HealthSummaryListFragment();
                }

                String mode = IMMUNIZATIONS_MO_MODE;
                MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, mode, null);
                return MyChartWebViewFragment.newWebInstance(args, null, null, MyChartWebViewFragment.ButtonStyle.NONE);
            }

            return new HealthSummaryListFragment();
        }

        @Override
        boolean isEnabled() {
            return SessionStore.hasAccessKey("IMMUNIZATIONS");
        }

        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_immunizationstitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_immunizations_icon;
        }

        // Passed as the mode in MyChartWebArgs to choose the web page that the fragment loads.
        private static final String IMMUNIZATIONS_MO_MODE = "immunizations";

        @Override
        public String getURLQueryParameter() {
            return "immunizations";
        }

    },
    HealthIssues {
        @Override
        HealthSummaryFragment makeFragment() {
            return new HealthIssueFragment();
        }

        @Override
        boolean isEnabled() {
            return SessionStore.hasAccessKey("HEALTHISSUES");
        }

        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_healthissuestitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_health_issues_icon;
        }

        @Override
        public String getURLQueryParameter() {
            return "healthissues";
        }
    };

    /**
     * Non-public abstracts, so only code in this package can create pages or query whether they
     * are enabled, their titles and their icons.
     */
    abstract Fragment makeFragment();
    abstract int getIcon();
    abstract String getText(Context context);
    abstract boolean isEnabled();

    public abstract String getURLQueryParameter();
    /**
     * Matching is exact and case-sensitive. A null or unknown param returns null, because
     * equals(null) is false.
     */
    public static HealthSummaryType getFromQueryParameter(String param) {
        if (Allergies.getURLQueryParameter().equals(param)) {
            return HealthSummaryType.Allergies;
        } else if (Immunizations.getURLQueryParameter().equals(param)) {
            return HealthSummaryType.Immunizations;
        } else if (HealthIssues.getURLQueryParameter().equals(param)) {
            return HealthSummaryType.HealthIssues;
        } else {
            return null;
        }
    }

    /**
     * values() returns a new array on every call, so reversing it in place does not affect other
     * callers.
     */
    public static HealthSummaryType[] getOrderedValues(boolean isRightToLeft) {
        //Get all the types in declaration order: Allergies, then Immunizations, then HealthIssues.
        //If we're right-to-left, we want HealthIssues, then Immunizations, then Allergies.
        HealthSummaryType[] types = HealthSummaryType.values();

        if (isRightToLeft) {
            // Swaps only the outer pairs. With three entries, length / 2 is 1, so entries 0 and 2
            // swap and Immunizations stays in the middle.
            for (int i = 0; i < types.length / 2; i++) {
                HealthSummaryType temp = types[i];
                types[i] = types[types.length - i - 1];
                types[types.length - i - 1] = temp;
            }
        }

        return types;
    }
}
