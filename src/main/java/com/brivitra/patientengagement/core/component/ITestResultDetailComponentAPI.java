package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Test result detail entry point. Access depends on both the patient and the organization that
 * owns the result.
 */
public interface ITestResultDetailComponentAPI extends IComponentAPI
{

    /**
     * Returns the Component Access result based on the given Patient and Organization
     * @param currentPatient the PatientContext representing the patient to check access with
     * @param organizationInfo the IOrganizationInfo associated with the content
     * @return A ComponentAccessResult
     */
    ComponentAccessResult getTestResultDetailAccess(PatientContext currentPatient, IOrganizationInfo organizationInfo);

    /**
     * Returns the associated Activity Intent
     * @param patientContext The PatientContext providing session info
     * @param context The EncounterContext that represents the patient and encounter information
     * @param callingContext the calling Activity
     * @param testResultUrl The URL pointing to the test result detail page
     * @param encounterIdentifier The header String
     * @param organizationInfo The IOrganizationInfo associated with the content
     * @param testName The test name
     * @param testResultIdId The test result id
     * @param encounterClosed A boolean representing if the encounter has been marked as Closed
     * @return An Intent that can be launched
     */
    Intent createTestResultDetailIntent(PatientContext patientContext, EncounterContext context, Context callingContext, String testResultUrl, String encounterIdentifier, IOrganizationInfo organizationInfo, String testName, String testResultIdId, boolean encounterClosed);
}
