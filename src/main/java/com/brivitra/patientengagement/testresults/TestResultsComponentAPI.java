/*
 * Implements the test results component's entry points: access checks, plus factories for the
 * fragments and argument bundles that show results. There are two access gates:
 * getTestResultsAccess needs a patient, an organization and the LABS security point, while
 * checkDetailsAccess also requires the MO_TEST_RESULTS feature and the NEWTESTRESULTDETAILS point.
 * When the stricter gate passes, list and detail requests are served by web-view fragments built
 * from MyChartWebArgs. Otherwise the list falls back to the native TestResultsFragment and the
 * detail request returns null. Each web fragment gets a new TestResultsFragmentManager, the close
 * button style and the option true.
 */
package com.brivitra.patientengagement.testresults;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.fragments.TestResultsFragment;

import java.util.ArrayList;
import java.util.List;

public class TestResultsComponentAPI implements ITestResultsComponentAPI {
    @Override
    public Fragment getEncounterTestResultsFragment(EncounterContext encounterContext, String orderText) {
        if (encounterContext == null || encounterContext.getPatient() == null) {
            return null;
        }

        return TestResultsFragment.newEncounterInstance(encounterContext, orderText);
    }

    @Override
    public Bundle buildTestResultsBundle(PatientContext patientContext, Context context, String url, List<Parameter> parameters) {
        List<Parameter> params = new ArrayList<>();
        for(Parameter param : parameters){
            params.add(new Parameter(param.getName().equalsIgnoreCase("orderid") ? "orderid" : param.getName(), param.getValue()));
        }

        MyChartWebArgs test = new MyChartWebArgs(patientContext, patientContext, "testresults/details", params);
        Bundle data = new Bundle();
        // The bundle keys are plain string literals, so whatever reads this bundle has to use
        // exactly the same strings.
        data.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", test);
        data.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        data.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        data.putString("MyChartWebViewFragment.KEY_TITLE", url);
        return data;
    }

    @Override
    public Fragment getTestResultsFragment(PatientContext patientContext, String optionalTitle, String optionalHref) {
        // Any failure of the detailed gate gives null here; unlike the list request, there is no
        // native fallback.
        if (patientContext == null || this.checkDetailsAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return this.buildDetailsFragment(patientContext, optionalTitle, optionalHref);
    }

    @Override
    public boolean hasTestResults(PatientContext patientContext, String url) {
        if (this.checkDetailsAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return false;
        }
        boolean containsParams = url != null && (url.contains("h2g_org_id") || url.contains("eorgid"));
        return !containsParams || !StringUtils.isBlank(Uri.parse(url).getQueryParameter("pageMode"));
    }

    @Override
    public ComponentAccessResult getTestResultsAccess(PatientContext patientContext) {
        // A lighter gate than checkDetailsAccess, with no feature check and no
        // NEWTESTRESULTDETAILS requirement.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (!patientContext.getPatient().hasSecurityPoint("LABS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getTestResultsListFragment(PatientContext patientContext, String optionalTitle) {
        if (patientContext == null) {
            return null;
        }

        // Use the web-based view when details access is allowed, otherwise the native list.
        if (this.checkDetailsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return this.buildEpicHttpFragment(patientContext, optionalTitle);
        }
        else {
            return TestResultsFragment.newPatientInstance(patientContext, optionalTitle);
        }
    }

    /**
     * A non-blank href only chooses the "testresults/details" page; the href's own value is not
     * placed into the web arguments, which carry no parameters.
     */
    public MyChartWebViewFragment buildDetailsFragment(PatientContext patientContext, String optionalTitle, String optionalHref) {
        // Without an href, fall back to the epichttp test results page.
        if (StringUtils.isBlank(optionalHref)) {
            return this.buildEpicHttpFragment(patientContext, optionalTitle);
        }

        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, "testresults/details", null);
        return MyChartWebViewFragment.newWebInstanceWithOptions(webArgs, new TestResultsFragmentManager(),
                optionalTitle, MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    public MyChartWebViewFragment buildEpicHttpFragment(PatientContext patientContext, String optionalTitle) {
        List<Parameter> params = new ArrayList<>();
        // The test results location is passed as the "epichttp" parameter to the "handleepichttp"
        // page, which receives this internal app URI.
        params.add(new Parameter("epichttp", "epichttp://app/test-results"));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, "handleepichttp", params);

        return MyChartWebViewFragment.newWebInstanceWithOptions(webArgs, new TestResultsFragmentManager(), optionalTitle, MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    /**
     * Checks run in order and the first failure wins: a missing session gives NOT_AUTHENTICATED, a
     * missing feature gives MISSING_SERVER_UPDATE, and a missing LABS or NEWTESTRESULTDETAILS
     * point gives MISSING_SECURITY. For example, a patient holding both points on a server without
     * MO_TEST_RESULTS gets MISSING_SERVER_UPDATE.
     */
    public ComponentAccessResult checkDetailsAccess(PatientContext patientContext){
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MO_TEST_RESULTS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!patientContext.getPatient().hasSecurityPoint("LABS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if(!patientContext.getPatient().hasSecurityPoint("NEWTESTRESULTDETAILS")){
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult getTestResultsMenuAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // This security point works the other way round: having DENYBEDSIDERESULTS denies access.
        // Because it is checked before the feature, a patient with that point on a server without
        // TEST_RESULTS gets MISSING_SECURITY.
        if (patientContext.getPatient().hasSecurityPoint("DENYBEDSIDERESULTS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.TEST_RESULTS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public String getTestResultsTitle() {
        return "eorgid";
    }

    @Override
    public String getTestResultsTag() {
        return "pageMode";
    }

    @Override
    public String getTestResultsName() {
        return "eorderid";
    }
}
