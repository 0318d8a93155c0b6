/*
 * Static helpers shared by the infection-control screens. Permission checks decide which health
 * cards, lab details and PDF downloads a patient may see; other helpers look up the organization
 * for the test and vaccine cards, set up a warning banner and show a popup naming a data source
 * organization. The prelogin status logic ties two calls to one key from buildOnboardingKey:
 * markPreloginOnboardingActed records under it, and shouldShowPreloginCovidStatus returns false
 * once the lookup for that key is non-blank. canViewAnyHealthCard and getVisibleHealthCardTypes
 * both build on canViewVaccines and canViewTestResults, so a rule changed there changes every
 * caller.
 */
package com.brivitra.patientengagement.infectioncontrol.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InfectionControlUtilities {
    /**
     * Both colors are parsed once, when the class loads, and shared as packed ARGB ints.
     */
    public static final int WARNING_COLOR = Color.parseColor("#D80000");
    public static final int SUCCESS_COLOR = Color.parseColor("#0F784A");

    /**
     * Kinds of health card; getVisibleHealthCardTypes reports which ones apply.
     */
    public enum HealthCardType {
        VACCINE,
        TEST_RESULT
    }

    /**
     * Fills the banner with the warning icon and its accessibility label, then makes it visible.
     * With a null theme the banner keeps its layout colors. With a theme, the background takes the
     * theme's warning color and the title takes the wp_Black color resource.
     */
    public static void showWarningBanner(Context context, BannerCardView view, String title, String subtext, IPETheme theme) {
        Drawable icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.warning_banner_icon, null);
        view.setContent(title, subtext, icon);
        view.setupIconAx(context.getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
        if (theme != null) {
            view.setColors(theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR), context.getResources().getColor(R.color.wp_Black));
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * A null context or patient gives false. The LABDETAILS point is always required, and
     * COVIDTESTRESULTS is also required only when the organization has the COVID_TEST_RESULTS
     * feature. With the feature on and only LABDETAILS the result is false; with the feature off
     * and only LABDETAILS it is true.
     */
    public static boolean canViewLabDetails(PatientContext patientContext) {
        boolean shouldShowLabs = false;
        if (patientContext != null && patientContext.getPatient() != null) {

            boolean shouldAdditionallyHideCovidTests = patientContext.getOrganization() != null
                    && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_TEST_RESULTS);   // Only hide if this feature is setup to hide on these particular orgs

            shouldShowLabs = patientContext.getPatient().hasSecurityPoint("LABDETAILS")
                    && (!shouldAdditionallyHideCovidTests || patientContext.getPatient().hasSecurityPoint("COVIDTESTRESULTS"));
        }
        return shouldShowLabs;
    }


    /**
     * The download flag is checked first, so ctx is dereferenced only when that flag is true.
     * After that, the organization must exist and have the COVID_PDF feature.
     */
    public static boolean canViewCovidPdf(@NonNull InfectionControlStatus icinfo, PatientContext ctx) {
        if (!icinfo.getCanDownloadPdf()) return false;
        IPEOrganization org = ctx.getOrganization();

        return org != null && org.isFeatureAvailable(SupportedFeature.COVID_PDF);
    }

    /**
     * True when at least one card type is visible; a true vaccine check skips the test-result
     * check.
     */
    public static boolean canViewAnyHealthCard(@NonNull InfectionControlStatus icinfo, @NonNull PatientContext ctx) {
        return canViewVaccines(icinfo, ctx) || canViewTestResults(icinfo, ctx);
    }

    /**
     * Test cards need both the status flag and lab-detail access from canViewLabDetails, which
     * itself handles a null context.
     */
    public static boolean canViewTestResults(@NonNull InfectionControlStatus icinfo, @NonNull PatientContext ctx) {
        return icinfo.getTestResultHealthCardAvailable() && canViewLabDetails(ctx);
    }

    /**
     * A null ctx or patient gives false before the status is read. Otherwise it needs both the
     * IMMUNIZATIONS point and the vaccination card flag.
     */
    public static boolean canViewVaccines(@NonNull InfectionControlStatus icinfo, PatientContext ctx) {
        boolean result = ctx != null && ctx.getPatient() != null &&
                ctx.getPatient().hasSecurityPoint("IMMUNIZATIONS") && icinfo.getVaccinationHealthCardAvailable();
        return result;
    }

    /**
     * Returns a new set with zero, one or both types; it is empty when neither check passes.
     */
    public static HashSet<HealthCardType> getVisibleHealthCardTypes(@NonNull InfectionControlStatus icinfo, @NonNull PatientContext ctx) {
        HashSet<HealthCardType> types = new HashSet<>();
        if (canViewVaccines(icinfo, ctx)) {
            types.add(HealthCardType.VACCINE);
        }

        if (canViewTestResults(icinfo, ctx)) {
            types.add(HealthCardType.TEST_RESULT);
        }

        return types;
    }

    /**
     * The org id comes before the login id: org "A" and login "b" give
     * "CovidPreloginOnboardingActedUponKey#A#b". Both prelogin methods depend on this one format,
     * so changing it stops keys written earlier from matching.
     */
    private static String buildOnboardingKey(String loginId, String orgId) {
        return "CovidPreloginOnboardingActedUponKey#" +
                orgId + "#" + loginId;
    }

    /**
     * The test result card's organization. Uses only the first supporting test result; the status
     * info is used when there are no results or that first result has none.
     */
    public static PEOrganizationInfo getTestOrganizationInfo(@NonNull InfectionControlStatus s) {
        // getSupportingTestResults must return a non-null list, because isEmpty is called on it
        // directly.
        SupportingTestResult result = s.getSupportingTestResults().isEmpty() ? null : s.getSupportingTestResults().get(0);
        if (result == null) {
            return s.getOrganizationInfo();
        }

        if (result.getOrganizationInfo() != null) {
            return result.getOrganizationInfo();
        }

        return s.getOrganizationInfo();
    }

    /**
     * The vaccination card's organization: the vaccine status organization info, whether or not
     * any vaccines were administered; the status info is used only when that is missing.
     */
    public static PEOrganizationInfo getPrimaryOrganizationInfo(@NonNull InfectionControlStatus s) {
        return s.getVaccineStatusOrganizationInfo() == null ? s.getOrganizationInfo() : s.getVaccineStatusOrganizationInfo();
    }

    /**
     * Proxy sessions do nothing. If ref, the organization or the user is missing, nothing is
     * recorded and no error is raised. Otherwise it records under the onboarding key, the same key
     * that shouldShowPreloginCovidStatus checks later.
     */
    public static void markPreloginOnboardingActed(@NonNull PatientContext patientContext) {
        if (patientContext.isPatientProxy()) return;
        IMyChartRefComponentAPI ref = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org = patientContext.getOrganization();
        IPEPerson p = patientContext.getUser();
        if (ref != null && org != null && p != null) {
            ref.recordLoginAttempt("1", buildOnboardingKey(p.getIdentifier(), org.getIdentifier()), false);
        }
    }

    /**
     * Each check can only return false: a proxy session, a missing component, user or
     * organization, the feature being off, a first launch, a vaccine status that is not both
     * Completed and green-lit, an onboarding already marked, or an existing prelogin restricted
     * token. The result is true only when all checks pass. A Completed status with
     * getShowVaccineGreenLight false gives false.
     */
    public static boolean shouldShowPreloginCovidStatus(@NonNull PatientContext pc, @NonNull InfectionControlStatus status) {
        if (pc.isPatientProxy()) return false;
        IAuthenticationComponentAPI auth = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IMyChartRefComponentAPI ref = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org = pc.getOrganization();
        IPEPerson p = pc.getUser();
        if (auth == null || ref == null || org == null || p == null)
            return false;

        // Check feature availability
        if (!org.isFeatureAvailable(SupportedFeature.PRELOGIN_COVID_STATUS)) return false;

        // Skip on first launch
        if (ref.isFirstLaunch()) {
            return false;
        }

        // Check vaccine status
        if (!(status.getShowVaccineGreenLight() && status.getVaccineStatus() == CovidVaccineStatus.Completed)) {
            return false;
        }

        // Check if they have already acted
        if (!StringUtils.isBlank(ref.formatLoginLabel(buildOnboardingKey(p.getIdentifier(), org.getIdentifier()), false))) {
            return false;
        }

        // Do they already have a restricted access token?
        if (auth.hasRestrictedAccessToken(
                IAuthenticationComponentAPI.RestrictedAccessTokenType
                        .PreloginCovidStatus, null)) {
            return false;
        }

        return true;
    }

    /**
     * A null context returns quietly. The organization is wrapped in a one-element list for
     * H2GDataSourceFragment. The dialog is shown under the tag "h2g_pop_up" only when context is a
     * FragmentActivity; otherwise it is built and dropped.
     */
    public static void showInformationPopup(Context context, PEOrganizationInfo orgInfo) {
        if (context == null) return;
        List<PEOrganizationInfo> orgInfoList = new ArrayList<>();
        orgInfoList.add(orgInfo);
        String title = context.getResources().getString(R.string.wp_infection_control_information_from);
        DialogFragment f = H2GDataSourceFragment.newInstanceWithDedup(orgInfoList, title, true, false);
        FragmentManager manager = (context instanceof FragmentActivity) ? ((FragmentActivity) context).getSupportFragmentManager() : null;
        if (manager != null) {
            f.show(manager, "h2g_pop_up");
        }
    }
}
