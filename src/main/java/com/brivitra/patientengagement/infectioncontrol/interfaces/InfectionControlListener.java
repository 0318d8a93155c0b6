/*
 * Callback interface with ten methods, which a host implements to react to actions in the
 * infection-control flow: refresh, close, PDF view, retry, continue, done, vaccine selection,
 * picking a screening submission or test result, and an updated status.
 */
package com.brivitra.patientengagement.infectioncontrol.interfaces;

import com.brivitra.patientengagement.infectioncontrol.models.PreviousScreeningSubmission;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;

public interface InfectionControlListener {
    void onRefresh();
    void onClose();
    void onViewPdf();
    void onScreeningSubmissionSelected(PreviousScreeningSubmission previousScreeningSubmission);
    void onStatusUpdated(InfectionControlStatus status);
    void onRetry();
    void onContinue();
    void onTestResultSelected(SupportingTestResult supportingTestResult);
    void onSelectVaccine();
    void onDone();
}
