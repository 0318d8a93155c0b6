package com.brivitra.patientengagement.authentication.login.models;

import java.util.ArrayList;

/**
 * The patients the logged-in user can access, returned as a JSON array of {@link PatientAccess}.
 */
public class GetPatientAccessesResponse extends ArrayList<PatientAccess> {
}
