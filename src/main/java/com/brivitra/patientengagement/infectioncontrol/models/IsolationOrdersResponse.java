/*
 * Gson target for the reply to the reconcile-vaccines request that
 * CovidDocumentServiceFactory.reconcileVaccination builds. The reply and its nested ActionResult
 * both implement Serializable, so the whole object can go through Java serialization.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The answer to a vaccine reconciliation: whether the action succeeded and the patient's status
 * after it.
 */
public class IsolationOrdersResponse implements Serializable {
    @SerializedName("ActionResult")
    private ActionResult actionResult;

    /**
     * Null when the reply has no UpdatedStatus field.
     */
    @SerializedName("UpdatedStatus")
    private InfectionControlStatus updatedStatus;

    public ActionResult getActionResult() {
        return actionResult;
    }

    public InfectionControlStatus getUpdatedStatus() {
        return updatedStatus;
    }

    /**
     * success is a primitive, so a missing Success field reads as false, the same as a failed
     * action.
     */
    public static class ActionResult implements Serializable {
        @SerializedName("Success")
        private boolean success;

        public boolean isSuccess() {
            return success;
        }
    }
}
