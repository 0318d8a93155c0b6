/*
 * Names each component API slot in ComponentAPIProvider. Registering under a key replaces what was
 * there, so each key holds at most one API. A new component needs a new constant here.
 */
package com.brivitra.patientengagement.core.component;

/**
 * The keys under which component APIs are registered with the {@link ComponentAPIProvider}.
 */
public enum ComponentAPIKey {
    Application,
    Appointment,
    Authentication,
    Billing,
    CareTeam,
    ContinuingCare,
    DeepLinkManager,
    Education,
    HappeningSoon,
    HappyTogether,
    HappyTogetherOrgPopup,
    HealthSummaryBridging,
    HomePage,
    InfectionControl,
    Medications,
    MedicationsBridging,
    Messages,
    MyChartNow,
    MyChartRef,
    MyDocuments,
    NativeMessages,
    PreventiveCare,
    ProblemList,
    Questionnaires,
    QuestionnairesBridging,
    Requests,
    ShareEverywhere,
    TestResultDetail,
    TestResults,
    ToDo,
    TrackMyHealth,
    UpcomingOrders,
    WebUploadBridging
}
