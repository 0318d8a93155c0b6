package epic.mychart.android.library.timer;

import android.os.CountDownTimer;
import android.os.SystemClock;

import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class SessionTimeoutTimer keeps the session alive by updating the ticket
 * every 5 minutes while the user is active.
 */
public final class SessionTimeoutTimer {

    /**
     * Zero leaves the idle threshold at zero, so any elapsed time counts as idle.
     */
    private static long sessionTimeoutMillis = 0;
    private static long lastStartTime = 0;
    private static CountDownTimer timer = null;

    /**
     * Keeps at most one ticket request in flight; cleared when the update succeeds or the timer is
     * cancelled.
     */
    private static final AtomicBoolean scheduled = new AtomicBoolean(false);

    private static final TicketUpdateCallback ticketCallback = new TicketUpdateCallback() {
        @Override
        public void onTicketUpdated() {
            // Cleared before restarting so the next five-minute expiry can request another update.
            // After a failed request it stays set and no further request is sent.
            scheduled.set(false);
            restartTimer();
        }
    };

    /**
     * Checks whether the session is still within the idle threshold. If it is not, the callback is
     * notified of the idle timeout and the start time is cleared. Otherwise the timer is rescheduled
     * for the remaining time, or the ticket is updated if no time remains.
     */
    public static void checkIdleTimeout(IWPOnIdleTimeoutListener idleTimeoutCallback) {
        // Without a running timer or a start time there is nothing to measure, so nothing is
        // reported.
        if(!canCheckIdle()) {
            return;
        }

        if(!isWithinIdleThreshold()) {
            idleTimeoutCallback.onIdleTimeout();
            // Clearing the start time makes later checks return early until restartTimer runs
            // again.
            lastStartTime = 0;
            return;
        }

        // Calculate elapsed time and remaining time until the default timeout
        long elapsedTime = SystemClock.elapsedRealtime() - lastStartTime;
        // For example, 3 minutes into the 5-minute interval leaves 2 minutes before the next
        // update.
        long remainingTime = getDefaultTimeout() - elapsedTime;

        if(remainingTime > 0) {
            // Reschedule timer to check again at the default timeout
            scheduleTimer(remainingTime);
        } else {
            // elapsedTime is >= getDefaultTimeout().  Update the ticket
            requestTicketUpdate();
        }
    }

    // The threshold is the greater of one minute less than the session timeout
    // or half of the session timeout.
    private static long getIdleCheckThreshold() {
        // For example, a 20-minute session gives max(19, 10) = 19 minutes, and a 90-second session
        // gives max(30, 45) = 45 seconds.
        return  Math.max(sessionTimeoutMillis-60000, sessionTimeoutMillis/2);
    }

    private static boolean canCheckIdle() {
        // Return true if the timer exists and has a recorded start time
        return timer != null && lastStartTime != 0;
    }

    public static boolean isWithinIdleThreshold() {
        long elapsedTime = SystemClock.elapsedRealtime() - lastStartTime;
        return elapsedTime <= getIdleCheckThreshold();
    }

    private static void requestTicketUpdate() {
        if (!scheduled.getAndSet(true)) {
            TicketUpdater.updateTicket(ticketCallback);
        }
    }

    /**
     * Set the timeout interval (in milliseconds) that must occur before the session times out
     *
     * @param millis The duration to wait before the session expires. Values not greater than 0 are treated as 0.
     */
    public static void setSessionTimeout(long millis) {
        sessionTimeoutMillis = (millis > 0) ? millis : 0;
    }


    /**
     * Starts or resumes the timer with the default timeout.
     */
    public static void restartTimer() {
        scheduleTimer(getDefaultTimeout());
    }

    /**
     * Starts or resumes the timer
     *
     * @param timeout existing timer is canceled if not null, and timeout duration desired
     */
    private static void scheduleTimer(long timeout) {
        if(timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(timeout, timeout) {
            @Override
            public void onFinish() {
                onTimerFinished();
            }

            @Override
            public void onTick(long l) {
            }
        };
        timer.start();
        // Only a full-length run resets the start time, so a shortened reschedule keeps measuring
        // from the original start.
        if (timeout == getDefaultTimeout()) {
            lastStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Stops the timer if it is running.
     */
    public static void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
            // Lets a later run request an update even if a cancelled one was still pending.
            scheduled.set(false);
        }
        lastStartTime = 0;
    }

    static AtomicBoolean getScheduledFlag() {
        return scheduled;
    }

    static void onTimerFinished() {
        requestTicketUpdate();
    }

    private static long getDefaultTimeout() {
        return 5 * 60L * 1000L;
    }

    interface TicketUpdateCallback {
        void onTicketUpdated();
    }
}
