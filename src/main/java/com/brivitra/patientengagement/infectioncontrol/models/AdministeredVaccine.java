/*
 * Read-only record of one vaccine dose, filled from the JSON keys named in its annotations. It has
 * no setters, so deserialization alone sets its state. InfectionControlStatus holds a list of
 * these, and its vaccine helpers read the reconcile and wallet flags defined here.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import epic.mychart.android.library.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class AdministeredVaccine implements Serializable {

    /**
     * Kept as the raw string and parsed again by the date utility on every getAdministrationDate
     * call, with no cached result.
     */
    @SerializedName("AdministrationDate")
    private String administrationDate;
    @SerializedName("CanBeReconciled")
    private boolean canBeReconciled;
    @SerializedName("DoseNumber")
    private int doseNumber;
    @SerializedName("GivenBy")
    private String givenBy;
    @SerializedName("IsHealthWalletSupported")
    private boolean isHealthWalletSupported;
    @SerializedName("IsReconciled")
    private boolean isReconciled;
    @SerializedName("Location")
    private String location;
    @SerializedName("LotNumber")
    private String lotNumber;
    @SerializedName("Manufacturer")
    private String manufacturer;
    @SerializedName("Name")
    private String name;
    @SerializedName("URI")
    private String uri;
    @SerializedName("HasJustBeenAdded")
    private boolean hasJustBeenAdded;
    @SerializedName("HasJustBeenDiscarded")
    private boolean hasJustBeenDiscarded;
    @SerializedName("HasPendingReconciliation")
    private boolean hasPendingReconciliation;

    /**
     * InfectionControlStatus.hasReconcilableVaccine returns true as soon as any dose in its list
     * reports this flag.
     */
    public boolean getCanBeReconciled() {return this.canBeReconciled;}

    public Date getAdministrationDate() {
        return DateUtil.parseDate(this.administrationDate);
    }

    public int getDoseNumber() {
        return this.doseNumber;
    }

    public String getGivenBy() {
        return this.givenBy;
    }

    /**
     * A dose counts toward InfectionControlStatus.countHealthWalletReconciledVaccines only when
     * this flag and getIsReconciled are both true.
     */
    public boolean getIsHealthWalletSupported() {
        return this.isHealthWalletSupported;
    }

    /**
     * InfectionControlStatus.hasUnreconciledVaccine returns true for the first dose where this is
     * false.
     */
    public boolean getIsReconciled() {
        return this.isReconciled;
    }

    public String getLocation() {
        return this.location;
    }

    public String getLotNumber() {
        return this.lotNumber;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getName() {
        return this.name;
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * This flag and the two below have JSON keys but no setters, so they stay false unless the
     * payload sets them.
     */
    public boolean getHasJustBeenAdded() { return this.hasJustBeenAdded; }

    public boolean getHasJustBeenDiscarded() { return this.hasJustBeenDiscarded; }

    public boolean getHasPendingReconciliation() { return this.hasPendingReconciliation; }
}
