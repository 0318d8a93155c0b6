package com.brivitra.patientengagement.authentication.interfaces;

/**
 * Implemented by the activities that host a two-factor workflow.
 */
public interface TwoFactorHost {

    /**
     * Ends the two-factor workflow.
     *
     * @param success      whether the workflow completed successfully
     * @param userCanceled whether the user backed out of the workflow
     */
    void finishTwoFactorWorkflow(boolean success, boolean userCanceled);
}
