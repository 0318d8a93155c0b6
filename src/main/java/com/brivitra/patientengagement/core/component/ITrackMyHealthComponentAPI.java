/*
 * Component contract with one method that builds an Intent opening track-my-health for a patient
 * from the calling Context.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface ITrackMyHealthComponentAPI extends IComponentAPI
{
    Intent createTrackMyHealthIntent(PatientContext patientContext, Context callingContext);
}
