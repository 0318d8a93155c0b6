package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex

/**
 * Buffers events in memory and sends them as one array; all buffer access goes through the
 * synchronized method below.
 */
object HomePageMenuAuditEventUtils {
    private const val sDeviceSource = "MyChart Android"
    /**
     * With ten queued events the batch is sent even if none is terminating.
     */
    private const val sMaxAuditEventBatchSize = 10

    private val _auditedEvents = ArrayList<HomePageMenuAuditEvent>()

    /**
     * Returns false when either component API is unavailable, so nothing is queued in that case.
     */
    private fun shouldAuditHomePageMenuEvents(): Boolean {

        val homePageComponentAPI: IHomePageComponentAPI? =ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.HomePage,
            IHomePageComponentAPI::class.java
        )
        if (homePageComponentAPI == null) {
            return false
        }
        val applicationComponentAPI: IApplicationComponentAPI? =ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )
        if (applicationComponentAPI == null) {
            return false
        }
        return homePageComponentAPI.checkOverlayAccess(applicationComponentAPI.userContext) == ComponentAccessResult.ACCESS_ALLOWED
    }

    fun flushMenuAuditLogs() {
        // Sends whatever is queued, even without a terminating event; an empty queue sends
        // nothing.
        logAndSubmitEvents(null, true)
    }

    /**
     * Logs a home page menu audit event.
     * Sets the event's patient index and invokes logAndSubmitEvents() with this event.
     * @param event A reference to the HomePageMenuAuditEvent to log.
     */
    fun logEvent(event: HomePageMenuAuditEvent) {
        val applicationComponentAPI: IApplicationComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )

        if (applicationComponentAPI == null) {
            return
        }

        val context = applicationComponentAPI.patientContext

        val patient : IPEPatient ? = context?.patient
        var patientIndex : IPEPatientIndex ? = null

        if(patient is IPEPatientIndex)
            patientIndex = patient

        // A patient that is not an IPEPatientIndex, or no patient context at all, is recorded as
        // index 0.
        val index = patientIndex?.patientIndex ?: 0

        event._patientIndex = index
        logAndSubmitEvents(event)
    }

    @Synchronized
    private fun logAndSubmitEvents(event: HomePageMenuAuditEvent?, flushAllEvents: Boolean = false) {
        // Checked before the event is added, so events logged while access is denied are
        // discarded, not queued for later.
        if (!shouldAuditHomePageMenuEvents()) {
            return
        }

        // Fetch the applicationComponentAPI to represent the current application context as an interface item
        val applicationComponentAPI: IApplicationComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )
        if (applicationComponentAPI == null) {
            return
        }

        // Add the event to the list. In cases where logAndSubmitEvents() is called without an event, we only want to
        // flush any outstanding events and not add a null to the list.
        if (event != null) {
            _auditedEvents.add(event)
        }

        // Determine if the events should be flushed and submitted to the web service.
        // Flush events if any of the following conditions are met:
        //     - The event queue has reached the maximum size to batch audit requests.
        //     - The current event list containts a terminating action (for the HomePageMenuAuditEvent).
        //     - The caller explicitly requests a flush of the events
        if (_auditedEvents.size >= sMaxAuditEventBatchSize
            || event != null && event.isTerminatingAction()
            || flushAllEvents && _auditedEvents.size > 0
        ) {
            // Without a patient context the queued events are still cleared below, so they are
            // dropped rather than retried.
            if (applicationComponentAPI.patientContext != null) {
                GeneratedHomePageMenuAuditWebServiceAPI.getApi()
                    .auditMenuActions(
                        applicationComponentAPI.userContext,
                        sDeviceSource,
                        _auditedEvents.toTypedArray()
                    ).run()

            }
            // Cleared after the array copy is handed off, so the submitted batch is unaffected.
            _auditedEvents.clear()
        }
    }

    init {
        _auditedEvents.clear()
    }

}
