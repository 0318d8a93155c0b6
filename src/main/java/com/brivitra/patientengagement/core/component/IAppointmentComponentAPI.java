package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The API for retrieving the {@link Intent}s associated with the patient's appointments.
 */
public interface IAppointmentComponentAPI extends IComponentAPI {
    /** Retrieves the {@link Intent} to display an appointment provided the appointmentId, deep link, and patient context */
    Intent createAppointmentIntent(PatientContext patientContext, Context context, String appointmentId, String deepLink);

    /** Retrieves the {@link Intent} to display an appointment visit provided the appointment type and patient context */
    Intent createVisitIntent(PatientContext patientContext, Context context,String appointmentType);

    /** Retrieves the {@link Intent} to handle checking into an appointment provided the IAppointmentProvider */
    Intent createCheckInIntent(Context context, IAppointmentProvider appProvider);

    /** Retrieves the {@link Intent} to handle displaying the details of an appointment provided the appointmentId and patient context */
    Intent createDetailsIntent(PatientContext patientContext, Context context, String appointmentId);

    /** Interface to provide further details of an appointment */
    interface IAppointmentProvider {

        /** Gets the organization info for an appointment */
        PEOrganizationInfo getOrganizationInfo();

        /** Gets the Appointment id for an appointment */
        String getId();

        /** Gets whether the appointment can be cancelled. */
        boolean isCancellable();
    }
}
