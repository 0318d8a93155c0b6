/*
 * Top-level status of the infection-control screen, deserialized from the request that fetchStatus
 * builds. It carries vaccine doses, past screenings, supporting test results, registry query data
 * and health-card flags. InfectionControlStatusViewModel runs that request, fills in
 * organizationInfos from the service and publishes the result. Several getters swap null for a
 * default enum value, the date getters parse raw strings on every call, and the vaccine helpers
 * scan administeredVaccines. Setters let a caller replace the organization, query, query-and-sync
 * and PDF parts of an already loaded status.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidDocumentServiceFactory;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class InfectionControlStatus implements Serializable {



    @SerializedName("AdministeredVaccines")
    private List<AdministeredVaccine> administeredVaccines;
    @SerializedName("CanDownloadPDF")
    private boolean canDownloadPdf;
    @SerializedName("CanReconcileDirectly")
    private boolean canReconcileDirectly;
    @SerializedName("CovidDisplayOptions")
    private CovidDisplayOptions covidDisplayOptions;
    @SerializedName("EmergencyPhoneNumber")
    private String emergencyPhoneNumber;
    @SerializedName("HasMoreResults")
    private boolean hasMoreResults;
    @SerializedName("HasPendingPatientUpdate")
    private boolean hasPendingPatientUpdate;
    @SerializedName("HasVaccineSyncDisabledOrganizations")
    private boolean hasVaccineSyncDisabledOrganizations;
    @SerializedName("HealthWalletLink")
    private ResourceLink healthWalletLink;
    @SerializedName("NextVaccineDueDate")
    private String nextVaccineDueDate;
    @SerializedName("NonScoredScreeningStatus")
    private CovidQuestionnaireScreenStatusNoScore nonScoredScreeningStatus;
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;
    /**
     * Has no serialized-name annotation, unlike its neighbours. InfectionControlStatusViewModel
     * sets it after loading, from the service's unlinked community links.
     */
    private List<PEOrganizationInfo> organizationInfos;
    @SerializedName("PatientDOB")
    private String patientDob;
    @SerializedName("PatientDisplayName")
    private String patientDisplayName;
    @SerializedName("PreviousScreeningSubmissions")
    private List<PreviousScreeningSubmission> previousScreeningSubmissions;
    @SerializedName("QueryAndSyncInfo")
    private RegistryQueryAndSyncInfo queryAndSyncInfo;
    @SerializedName("QueryInfo")
    private QueryInfo queryInfo;
    @SerializedName("ResourceLinks")
    private List<ResourceLink> resourceLinks;
    @SerializedName("ScreeningAnswerDateISO")
    private String screeningAnswerDateIso;
    /**
     * An int, so it reads 0 when the key is absent, which looks the same as a zero-hour answer.
     */
    @SerializedName("ScreeningAnswerHoursAgo")
    private int screeningAnswerHoursAgo;
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;
    @SerializedName("ScreeningStatus")
    private CovidQuestionnaireScreenStatus screeningStatus;
    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;
    @SerializedName("ShowVaccineGreenLight")
    private boolean showVaccineGreenLight;
    @SerializedName("SupportingTestResults")
    private List<SupportingTestResult> supportingTestResults;
    @SerializedName("TestResultHealthCardAvailable")
    private  boolean testResultHealthCardAvailable;
    @SerializedName("TestResultHealthCardBanner")
    private HealthCardUnavailableBannerType testResultHealthCardBanner;
    @SerializedName("TestingStatus")
    private CovidTestingStatus testingStatus;
    @SerializedName("VaccinationHealthCardAvailable")
    private  boolean vaccinationHealthCardAvailable;
    @SerializedName("VaccinationHealthCardBanner")
    private HealthCardUnavailableBannerType vaccinationHealthCardBanner;
    @SerializedName("VaccineDosesAdministered")
    private int vaccineDosesAdministered;
    @SerializedName("VaccineDosesRequired")
    private int vaccineDosesRequired;
    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;
    @SerializedName("VaccineQuestionnaireEpicHttp")
    private String vaccineQuestionnaireEpicHttp;
    @SerializedName("VaccineStatus")
    private CovidVaccineStatus vaccineStatus;
    @SerializedName("VaccineStatusOrganizationInfo")
    private PEOrganizationInfo vaccineStatusOrganizationInfo;
    @SerializedName("IsPreloginEnabled")
    private boolean preloginEnabled;
    @SerializedName("RetryLink")
    private String retryLink;
    @SerializedName("ContinueLink")
    private String continueLink;
    @SerializedName("VaccineSyncEnabledOrganizations")
    private List<QueryAndSyncOrganizationInfo> vaccineSyncEnabledOrganizations;

    /**
     * Sends the literal "Android" and two true flags to the factory. The caller must attach
     * listeners and run the returned service, as InfectionControlStatusViewModel.loadStatus does.
     */
    public static WebService<InfectionControlStatus> fetchStatus(PatientContext patientContext) {
        return CovidDocumentServiceFactory.getInstance().createStatusRequest(patientContext, "Android", true,true);
    }

    public HealthCardUnavailableBannerType getTestResultHealthCardBanner() {
        // A missing banner key yields NoBanner rather than null, so callers can switch on the
        // result without a null check.
        return testResultHealthCardBanner == null ? HealthCardUnavailableBannerType.NoBanner : testResultHealthCardBanner;
    }

    public CovidTestingStatus getTestingStatus() {
        return testingStatus;
    }

    /**
     * Applies the same null-to-NoBanner rule as the test-result banner getter.
     */
    public HealthCardUnavailableBannerType getVaccinationHealthCardBanner() {
        return vaccinationHealthCardBanner == null ? HealthCardUnavailableBannerType.NoBanner : vaccinationHealthCardBanner;
    }

    public int getVaccineDosesAdministered() {
        return vaccineDosesAdministered;
    }

    public int getVaccineDosesRequired() {
        return vaccineDosesRequired;
    }

    public VaccinePdfInfo getVaccinePdfInfo() {
        return vaccinePdfInfo;
    }

    public String getVaccineQuestionnaireEpicHttp() {
        return vaccineQuestionnaireEpicHttp;
    }

    public CovidVaccineStatus getVaccineStatus() {
        return vaccineStatus;
    }

    public PEOrganizationInfo getVaccineStatusOrganizationInfo() {
        return vaccineStatusOrganizationInfo;
    }

    public List<QueryAndSyncOrganizationInfo> getVaccineSyncEnabledOrganizations() {
        return vaccineSyncEnabledOrganizations;
    }

    public boolean getHasMoreResults() {
        return hasMoreResults;
    }

    public boolean getHasPendingPatientUpdate() {
        return hasPendingPatientUpdate;
    }

    /**
     * Stops at the first dose that can be reconciled. For doses flagged [false, true, false], it
     * returns true on the second and never reads the third. A null or empty list gives false.
     */
    public boolean hasReconcilableVaccine() {
        if (administeredVaccines != null && !administeredVaccines.isEmpty()) {
            for (AdministeredVaccine administeredVaccine : administeredVaccines) {
                if (administeredVaccine.getCanBeReconciled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasScreeningEpicHttp() {
        // The check is whatever StringUtils.isBlank counts as blank, so this can differ from a
        // plain null test on the getter.
        return !StringUtils.isBlank(getScreeningEpicHttp());
    }

    /**
     * The converse scan: true at the first dose not yet reconciled. A list where every dose is
     * reconciled, or a null or empty list, gives false.
     */
    public boolean hasUnreconciledVaccine() {
        if (administeredVaccines != null && !administeredVaccines.isEmpty()) {
            for (AdministeredVaccine administeredVaccine : administeredVaccines) {
                if (!administeredVaccine.getIsReconciled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasScreeningStatus() {
        // Tests the raw field. getScreeningStatus itself returns null as-is, unlike the banner
        // getters, which substitute a default.
        return screeningStatus != null;
    }

    public boolean isPreloginEnabled() {
        return preloginEnabled;
    }

    public String getRetryLink() {
        return retryLink;
    }

    public String getContinueLink() {
        return continueLink;
    }

    /**
     * The doses that are not part of the health card: those not both wallet-supported and
     * reconciled.
     */
    public int getSkewedVaccinationCount() {
        // This null guard is needed because countHealthWalletReconciledVaccines iterates the list
        // directly. For example, 3 doses with 2 both wallet-supported and reconciled gives 3 - 2 =
        // 1, and an empty list gives 0.
        if (administeredVaccines == null) {
            return 0;
        }
        return administeredVaccines.size() - countHealthWalletReconciledVaccines();
    }

    public boolean hasVaccineStatus() {
        // Same raw null test as hasScreeningStatus. getVaccineStatus also returns null unchanged.
        return vaccineStatus != null;
    }

    public boolean getHasVaccineSyncDisabledOrganizations() {
        return hasVaccineSyncDisabledOrganizations;
    }

    /**
     * Requires administeredVaccines to be non-null before it iterates. A dose is counted only when
     * both getIsHealthWalletSupported and getIsReconciled are true, so a reconciled but
     * unsupported dose adds nothing.
     */
    public int countHealthWalletReconciledVaccines() {
        int count = 0;
        for (AdministeredVaccine v : administeredVaccines) {
            if (v.getIsHealthWalletSupported() && v.getIsReconciled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * InfectionControlStatusViewModel calls this in its completion callback, before the status
     * reaches observers.
     */
    public void setOrganizationInfos(List<PEOrganizationInfo> organizationInfos) {
        this.organizationInfos = organizationInfos;
    }

    public void setQueryAndSyncInfo(RegistryQueryAndSyncInfo queryAndSyncInfo) {
        this.queryAndSyncInfo = queryAndSyncInfo;
    }

    public void setQueryInfo(QueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    public boolean getCanDownloadPdf() {
        return canDownloadPdf;
    }

    public void setVaccinePdfInfo(VaccinePdfInfo vaccinePdfInfo) {
        this.vaccinePdfInfo = vaccinePdfInfo;
    }

    public boolean getCanReconcileDirectly() {
        return canReconcileDirectly;
    }

    public boolean getShowVaccineGreenLight() {
        return showVaccineGreenLight;
    }

    public List<AdministeredVaccine> getAdministeredVaccines() {
        return administeredVaccines;
    }

    public boolean getTestResultHealthCardAvailable() {
        return testResultHealthCardAvailable;
    }

    public CovidDisplayOptions getCovidDisplayOptions() {
        return covidDisplayOptions;
    }

    public boolean getVaccinationHealthCardAvailable() {
        return vaccinationHealthCardAvailable;
    }

    public String getEmergencyPhoneNumber() {
        return emergencyPhoneNumber;
    }

    public List<PEOrganizationInfo> getOrganizationInfos() {
        return organizationInfos;
    }

    public ResourceLink getHealthWalletLink() {
        return healthWalletLink;
    }

    /**
     * Parses the raw string again on every call, as do getPatientDob and the vaccine date getters.
     */
    public Date getNextVaccineDueDate() {
        return DateUtil.parseDate(this.nextVaccineDueDate);
    }

    public CovidQuestionnaireScreenStatusNoScore getNonScoredScreeningStatus() {
        // A missing value becomes ScreenedError, the same fallback that
        // PreviousScreeningSubmission.getNonScoredScreeningStatus uses.
        return nonScoredScreeningStatus == null ? CovidQuestionnaireScreenStatusNoScore.ScreenedError : nonScoredScreeningStatus;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public String getOrganizationName() {
        // Returns an empty string when no organization info was sent, so callers avoid
        // dereferencing a null organizationInfo.
        return organizationInfo == null ? "" : organizationInfo.getOrganizationName();
    }

    public Date getPatientDob() {
        return DateUtil.parseDate(patientDob);
    }

    public String getPatientDisplayName() {
        return patientDisplayName;
    }

    public List<PreviousScreeningSubmission> getPreviousScreeningSubmissions() {
        return previousScreeningSubmissions;
    }

    public RegistryQueryAndSyncInfo getQueryAndSyncInfo() {
        return queryAndSyncInfo;
    }

    /**
     * Returns whatever deserialization or the last setQueryInfo call stored, which may be null.
     */
    public QueryInfo getQueryInfo() { return  queryInfo; }

    public List<ResourceLink> getResourceLinks() {
        return resourceLinks;
    }

    public int getScreeningAnswerHoursAgo() {
        return screeningAnswerHoursAgo;
    }

    public String getScreeningEpicHttp() {
        return screeningEpicHttp;
    }

    public CovidQuestionnaireScreenStatus getScreeningStatus() {
        return screeningStatus;
    }

    public String getScreeningStatusDescription() {
        return screeningStatusDescription;
    }

    public List<SupportingTestResult> getSupportingTestResults() {
        return supportingTestResults;
    }
}
