/*
 * A response wrapper whose only content is a VaccinePdfInfo, read from the VaccinePdfInfo key.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VaccinePdfResponse implements Serializable {
    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;

    public VaccinePdfInfo getVaccinePdfInfo() {
        return vaccinePdfInfo;
    }
}
