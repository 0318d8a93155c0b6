package epic.mychart.android.library.timer;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;

import com.brivitra.patientengagement.core.utilities.DeviceUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;
import epic.mychart.android.library.springboard.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Class IdleTimeoutManager used for timeout session.
 */
public final class IdleTimeoutManager {
    /**
     * Every read and write of the timer state and listener list below is guarded by this monitor,
     * except setTimeoutMillis, initialize and the package-level accessors.
     */
    private static final Object lock = new Object();
    /**
     * Holds each listener at most once; addListener skips one that is already present.
     */
    private static final List<IWPOnIdleTimeoutListener> listeners = new ArrayList<IWPOnIdleTimeoutListener>();
    private static IWPOnIdleTimeoutListener idleTimeoutListener;
    /**
     * Set once by initialize; later calls keep the first context and the first enabled value.
     */
    private static boolean initialized = false;
    /**
     * When false, every synchronized entry point returns at once, so listeners are neither added
     * nor notified.
     */
    private static boolean isEnabled = true;
    /**
     * True until startTimer runs; resetTimer and the expiry check in fireTimeoutIfPending act only
     * while the timer is running.
     */
    private static boolean timerStopped = true;
    /**
     * Records a timeout that fired while no single idle listener was set, so it can be delivered
     * later.
     */
    private static boolean timeoutPending = false;
    private static long timeoutMillis = 0;
    private static long lastStartTime=0;
    private static CountDownTimer timer = null;
    private static Context context = null;

    /**
     * Add a listener to receive activity timeout updates.
     *
     * @param idleTimeoutListener The listener to receive the event notifications.
     * @return True if the listener was added to the collection that is subscribed to timeout event notifications.
     */
    public static boolean addListener(IWPOnIdleTimeoutListener idleTimeoutListener) {
        boolean isAdded = false;
        synchronized (lock) {
            if (!isEnabled) {
                return false;
            }
            boolean canAdd = !listeners.contains(idleTimeoutListener);
            if (canAdd) {
                isAdded = listeners.add(idleTimeoutListener);
            }
        }
        return isAdded;
    }

    /**
     * Forces the timeout if one is pending or if the running timer has already expired.
     * Pending is cleared and the timer's finish handling is run.
     *
     * @return True if the timeout was fired.
     */
    public static boolean fireTimeoutIfPending() {
        boolean fired = false;
        synchronized (lock) {
            if (!isEnabled) {
                return false;
            }
            // Also counts a running timer whose interval has already elapsed by the clock, for
            // when the CountDownTimer callback has not yet run.
            boolean pending = timeoutPending || (!timerStopped && isTimeoutExpired());

            if (pending) {
                timeoutPending = false;
                if (timer != null) {
                    // Runs the same finish handling as a natural expiry on this thread; the timer
                    // is cancelled first so it does not call onFinish again.
                    timer.cancel();
                    timer.onFinish(); // forces a manual timeout
                }
                fired = true;
            }
        }
        return fired;
    }

    /**
     * Initializes the IdleTimeoutManager for usage.
     *
     * @param context Context used to reference the MyChart IdleTimeoutManager.
     */
    public static void initialize(Context context) {
        if (!initialized) {
            // Branding resource decides once whether the whole idle timer is active.
            isEnabled = context.getResources().getBoolean(R.bool.Branding_Enable_Idle_Timer);
            IdleTimeoutManager.context = context;
            initialized = true;
        }
    }

    /**
     * Determines if the user's current session has timed out
     * @return True if session has timed out
     */
    public static boolean isTimeoutExpired() {
        // A last start time of 0 means the timer has not been started
        return lastStartTime != 0 &&  SystemClock.elapsedRealtime() - lastStartTime > timeoutMillis;
    }

    /**
     * Sets the timeout listener to invoke when the time is up.
     *
     * @param idleTimeoutListener The listener to receive the activity time out event notification.
     */
    public static void setIdleTimeoutListener(IWPOnIdleTimeoutListener idleTimeoutListener) {
        synchronized (lock) {
            if (!isEnabled) {
                return;
            }
            IdleTimeoutManager.idleTimeoutListener = idleTimeoutListener;
        }
    }

    /**
     * Remove the activity time out listener from the collection of listeners.
     *
     * @param idleTimeoutListener The listener to remove from the collection.
     * @return True if the listener was removed from the collection.
     */
    public static boolean removeListener(IWPOnIdleTimeoutListener idleTimeoutListener) {
        synchronized (lock) {
            if (!isEnabled) {
                return false;
            }
            return listeners.remove(idleTimeoutListener);
        }
    }

    /**
     * Resets an existing timer, otherwise does nothing. Retains the listener and timeout, so does not need to register with the listener or set another timeout value.
     */
    public static void resetTimer() {
        synchronized (lock) {
            if (!isEnabled) {
                return;
            }
            if (!timerStopped) {
                if (timer != null) {
                    timer.cancel();
                }
                // Marking it stopped first keeps startTimer from cancelling it a second time and
                // lets it reuse the same timer object.
                timerStopped = true; // set to true...startTimer will set to false
                startTimer();
            }
        }
    }

    /**
     * Set the timeout interval (in milliseconds) that must occur before the timer expires and notifies listeners.
     *
     * @param millis The duration to wait before the timer expires. Values not greater than 0 are treated as 0.
     */
    public static void setTimeoutMillis(long millis) {
        // A zero timeout makes the next timer expire at once.
        IdleTimeoutManager.timeoutMillis = (millis > 0) ? millis : 0;
    }

    /**
     * Starts or resumes the timer.
     */
    public static void startTimer() {
        synchronized (lock) {
            if (!isEnabled) {
                return;
            }

            // A running timer is replaced, so a restart always counts the full interval from now.
            if (!timerStopped && timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timer == null) {
                // The tick interval equals the total, so onTick does nothing useful and only
                // onFinish matters.
                timer = new CountDownTimer(timeoutMillis, timeoutMillis) {
                    @Override
                    public void onFinish() {

                        // Relaunch the main activity if that was requested
                        if (DeviceUtil.shouldRestartApp()) {
                            DeviceUtil.setShouldRestartApp(false);
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        }

                        // Listeners are told before the single idle listener and told again
                        // afterwards through onIdleTimeoutComplete, so they can bracket its
                        // handling.
                        for (IWPOnIdleTimeoutListener listener : listeners) {
                            listener.onIdleTimeout();
                        }

                        // Without an active timeout listener, record the timeout as pending
                        // so that fireTimeoutIfPending can deliver it later.
                        if (getIdleTimeoutListener() != null) {
                            getIdleTimeoutListener().onIdleTimeout();
                        } else {
                            setTimedOut(true);
                        }

                        for (IWPOnIdleTimeoutListener listener : listeners) {
                            listener.onIdleTimeoutComplete();
                        }
                    }

                    @Override
                    public void onTick(long l) {

                    }
                };
            }
            timerStopped = false;
            // elapsedRealtime keeps counting during deep sleep, so isTimeoutExpired still sees
            // time that passed while the device slept.
            lastStartTime = SystemClock.elapsedRealtime();
            timer.start();
        }
    }

    /**
     * Stops the timer if it is running.
     */
    public static void stopTimer() {
        synchronized (lock) {
            if (!isEnabled) {
                return;
            }
            timerStopped = true;
            if (timer != null) {
                timer.cancel();
                // Clearing the timer makes the next startTimer build a fresh CountDownTimer with
                // the current timeout.
                timer = null;
            }
        }
    }

    /**
     * Clears the activity timeout listener set through setIdleTimeoutListener().
     */
    public static void clearIdleTimeoutListener() {
        synchronized (lock) {
            if (!isEnabled) {
                return;
            }
            IdleTimeoutManager.idleTimeoutListener = null;
        }
    }

    static List getListeners() {
        return listeners;
    }

    static Context getContext() {
        return context;
    }

    static IWPOnIdleTimeoutListener getIdleTimeoutListener() {
        return idleTimeoutListener;
    }

    static void setTimedOut(boolean timeoutPending) {
        IdleTimeoutManager.timeoutPending = timeoutPending;
    }

}
