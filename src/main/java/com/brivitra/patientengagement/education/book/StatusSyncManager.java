/*
 * Batches page status changes for one encounter and submits them to the education feedback web
 * service. Each change is keyed by element key in pendingUpdates. A request moves the pending
 * entries into syncedStatuses; success moves them to sentUpdates, while failure returns them to
 * pending unless a newer value is already there. recordStatus drops a status equal to the one in
 * flight or already sent. It then flushes at once when more than 20 keys are pending, or schedules
 * a flush 5 seconds out, with each new schedule replacing the previous one.
 */
package com.brivitra.patientengagement.education.book;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.education.EducationServices;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.brivitra.patientengagement.education.models.EducationElement;
import com.brivitra.patientengagement.education.models.EducationFeedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class StatusSyncManager {
    private final EncounterContext encounterContext;
    /**
     * pendingUpdates holds changes waiting to be sent. syncedStatuses holds changes in flight.
     * sentUpdates holds the entries moved there after a completed request, and recordStatus
     * compares against it to drop repeats.
     */
    private Map<String, String> pendingUpdates = new HashMap<>();
    private Map<String, String> syncedStatuses = new HashMap<>();
    private Map<String, String> sentUpdates = new HashMap<>();

    StatusSyncManager(EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
    }


    /**
     * Moves every pending entry into the in-flight map before the request. Without an encounter
     * they stay pending for a later flush.
     */
    private synchronized void sendPendingUpdates(boolean scheduleNextUpdate) {
        if(this.encounterContext.getEncounter() == null)
            return;

        List<EducationFeedback> updates = new ArrayList<>();

        for (Map.Entry<String, String> entry : pendingUpdates.entrySet()) {
            updates.add(new EducationFeedback(entry.getKey(), entry.getValue()));
            syncedStatuses.put(entry.getKey(), entry.getValue());
        }

        pendingUpdates.clear();

        // The encounter identifier and UCI are read again here; the check above guarantees the
        // encounter is present.
        IWebService<Void> webService = EducationServices.getWebService().submitEducationFeedback(updates, this.encounterContext,
                this.encounterContext.getEncounter().getIdentifier(), this.encounterContext.getEncounter().getUci());

        webService.setCompleteListener((OnWebServiceCompleteListener<Void>) response -> {
            // On completion the sent entries move to sentUpdates, where they still suppress a
            // repeat of the same status.
            for (Map.Entry<String, String> entry : syncedStatuses.entrySet()) {
                sentUpdates.put(entry.getKey(), entry.getValue());
            }
            syncedStatuses.clear();
        });

        webService.setErrorListener((OnWebServiceErrorListener) webServiceFailedException -> {
            for (Map.Entry<String, String> entry : syncedStatuses.entrySet()) {
                // A newer pending status for the same key wins over the failed one.
                if (!pendingUpdates.containsKey(entry.getKey())) {
                    pendingUpdates.put(entry.getKey(), entry.getValue());
                }
            }

            syncedStatuses.clear();
            if (scheduleNextUpdate) {
                scheduleFlush();
            }
        });

        webService.run();
    }

    private synchronized void flushUpdates(final boolean scheduleNextUpdate) {
        cancelScheduledFlush();

        // No new request starts while an earlier one is still in flight; when a retry was asked
        // for, a flush is scheduled instead.
        if (this.syncedStatuses.isEmpty()) {
            if (this.pendingUpdates.isEmpty()) {
                return;
            }

            // The request is posted to the main looper, so flushes fired from the timer thread
            // still send from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sendPendingUpdates(scheduleNextUpdate);
                }
            });

        } else if (scheduleNextUpdate) {
            scheduleFlush();
        }
    }

    private TimerTask pendingFlush;
    private Timer timer = new Timer();
    private void scheduleFlush() {
        cancelScheduledFlush();
        pendingFlush = new TimerTask() {
            @Override
            public void run() {
                flushUpdates(false);
            }
        };
        // The delay is 5000 ms, and any earlier scheduled flush was cancelled just above.
        timer.schedule(pendingFlush, 5000);
    }

    private void cancelScheduledFlush() {
        if (pendingFlush != null) {
            pendingFlush.cancel();
            pendingFlush = null;
        }
    }

    /**
     * Flush pending status updates immediately.
     */
    void flushPending() {
        flushUpdates(false);
    }

    /**
     * Flush pending status updates immediately, and check if any fail and retry them.
     */
    void flushOnPause() {
        flushUpdates(true);
    }

    /**
     * The status code is compared case-insensitively, first with the in-flight value and then with
     * the sent value. If key K was sent with code A, recording A again drops K's pending entry,
     * while a different code replaces it.
     */
    void recordStatus(EducationStatusEnum newStatus, EducationElement current) {
        String statusKey = EducationStatusEnum.getStatusCode(newStatus);
        if (syncedStatuses.containsKey(current.getElementKey())) {
            if (!syncedStatuses.get(current.getElementKey()).equalsIgnoreCase(statusKey)) {
                pendingUpdates.put(current.getElementKey(), statusKey);
            } else {
                pendingUpdates.remove(current.getElementKey());
            }
        } else if (sentUpdates.containsKey(current.getElementKey())) {
            if (!sentUpdates.get(current.getElementKey()).equalsIgnoreCase(statusKey)) {
                pendingUpdates.put(current.getElementKey(), statusKey);
            } else {
                pendingUpdates.remove(current.getElementKey());
            }
        } else {
            pendingUpdates.put(current.getElementKey(), statusKey);
        }

        // More than 20 distinct pending keys trigger an immediate flush with retry; otherwise the
        // flush is pushed back another 5 seconds.
        if (pendingUpdates.size() > 20) {
            flushUpdates(true);
        } else {
            scheduleFlush();
        }
    }
}
