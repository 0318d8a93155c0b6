/*
 * Pairs a status with the moment it was set. Gson maps Status through the enum's digit codes and
 * Instant to a Date, and only the status has a getter.
 */
package com.brivitra.patientengagement.education.models;

import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One entry in an education element's status history.
 */
public class StatusChange {
    @SerializedName("Status")
    private EducationStatusEnum status;

    @SerializedName("Instant")
    private Date instant;

    public StatusChange(EducationStatusEnum status, Date instant) {
        this.status = status;
        this.instant = instant;
    }

    public EducationStatusEnum getStatus() {
        return status;
    }
}
