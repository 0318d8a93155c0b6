package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Test results entry points: menu and content access checks, fragments, bundles and naming.
 */
public interface ITestResultsComponentAPI extends IComponentAPI
{

    /**
     * Returns the Component Access result based on the given Patient Context
     * @param currentPatient the PatientContext representing the patient to check access with
     * @return A ComponentAccessResult
     */
    ComponentAccessResult getTestResultsMenuAccess(PatientContext currentPatient);

    /**
     * Returns the Component Access result based on the given Patient Context
     * @param currentPatient the PatientContext representing the patient to check access with
     * @return A ComponentAccessResult
     */
    ComponentAccessResult getTestResultsAccess(PatientContext currentPatient);

    /**
     * Encounter-level test results fragment with the given title.
     */
    Fragment getEncounterTestResultsFragment(EncounterContext encounterContext, String encounterContextTitle);

    /**
     * Title shown for the component.
     */
    String getTestResultsTitle();

    /**
     * Name of the component, returned separately from the title.
     */
    String getTestResultsName();

    /**
     * Builds the bundle for the Test Results component
     */
    Bundle buildTestResultsBundle(PatientContext currentPatient, Context context, String offset, List<Parameter> groupIds);

    /**
     * Returns the Test Results component fragment using the given Patient Context
     * @param currentPatient The PatientContext representing the user currently signed in
     * @return The Test Results Component Fragment that was created
     */
    Fragment getTestResultsFragment(PatientContext currentPatient, String offset, String groupIds);

    /**
     * List view of results at offset, without the group filter that getTestResultsFragment takes.
     */
    Fragment getTestResultsListFragment(PatientContext currentPatient, String offset);

    /**
     * Tag identifying the test results fragment.
     */
    String getTestResultsTag();

    /**
     * Whether the patient has results at offset.
     */
    boolean hasTestResults(PatientContext currentPatient, String offset);
}
