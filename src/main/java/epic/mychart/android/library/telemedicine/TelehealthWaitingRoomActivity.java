package epic.mychart.android.library.telemedicine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.CustomFeatureService;
import epic.mychart.android.library.springboard.FdiParameter;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TelehealthWaitingRoomActivity extends TitledMyChartActivity
{

    private Appointment appointment;
    private InitVideoResponse initVideoResponse;
    private AsyncTask extensibleLinkTask;
    private CustomAsyncTask<String> initVideoTask;
    private CustomAsyncTask<String> providerStatusTask;
    private Timer pollTimer;
    private Timer joinTimer;

    private boolean providerConnected = false;
    private boolean joinedVideo = false;

    /**
     * On idle timeout the notification is cleared and the server-side visit is cancelled, whether
     * or not the screen is still open.
     */
    private final IWPOnIdleTimeoutListener idleTimeoutListener = new IWPOnIdleTimeoutListener()
    {
        @Override
        public void onIdleTimeout()
        {
            TelehealthWaitingRoomActivity.this.cancelVideoNotification();
            TelehealthWaitingRoomActivity.this.endVideoVisit();
        }

        @Override
        public void onIdleTimeoutComplete()
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Throws if the intent has no extras; launch through createIntent so the appointment is
        // always supplied.
        appointment = getIntent().getExtras().getParcelable("appointment");

        // Add listener to watch for idle timeout
        IdleTimeoutManager.addListener(idleTimeoutListener);

        // Load wait room URL
        loadExtensibleLink();

        // Let provider know patient is waiting
        requestVideoVisit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // A notification is sent only when the screen is backgrounded, not when it is closing.
        if (!isFinishing())
        {
            // Send video visit notification when backgrounded
            NotificationUtil.sendVideoVisitWaitingRoomNotification(this, appointment);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Once user returns to screen, clear video visit notification
        cancelVideoNotification();
    }

    @Override
    protected void onStart()
    {
        // A provider seen as connected while the screen was stopped is joined at once on return
        // instead of being polled again.
        if (providerConnected)
        {
            // Call immediately if provider is already connected
            launchVideoVisit();
        }
        else
        {
            // Begin checking for provider connection
            checkProviderStatus();
        }

        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Stop checking for provider connection
        cancelTimers();

        if (providerStatusTask != null)
        {
            // Cancel request to get provider status
            providerStatusTask.cancel(true);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        cancelTimers();
        cancelTasks();
        IdleTimeoutManager.removeListener(idleTimeoutListener);

        if (isFinishing())
        {
            // Clear any pending notifications
            cancelVideoNotification();

            // A visit the patient never joined is cancelled on the server when the screen closes
            // for good.
            if (!joinedVideo)
            {
                endVideoVisit();
            }
        }

        super.onDestroy();
    }

    /**
     * Create intent for video visit wait room.
     *
     * @param context     context for Android Intent
     * @param appointment appointment details for Parcelable
     * @return intent that can be used to launch wait room screen.
     */
    public static Intent createIntent(Context context, Appointment appointment)
    {
        Intent intent = new Intent(context, TelehealthWaitingRoomActivity.class);
        intent.putExtra("appointment", appointment);
        // CLEAR_TOP drops any screens stacked above an existing waiting room instead of opening a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Show the connecting overlay to display that provider is connected.
     */
    private void showConnectingOverlay()
    {
        ((FrameLayout)findViewById(R.id.WP_WaitRoom_Overlay)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.WP_WaitRoom_Overlay_Text)).setText(getString(R.string.wp_appointment_wait_room_provider_connecting, appointment.getPrimaryProvider().getName()));
    }

    /**
     * Ends an incomplete video visit when triggered.
     */
    private void endVideoVisit()
    {
        // No key is known until init video has succeeded, so there is nothing to cancel before
        // then.
        if(initVideoResponse != null)
        {
            TelemedicineUtil.notifyHangup(appointment, initVideoResponse.getVideoVisitKey(), null);
        }
    }

    private void scheduleJoin()
    {
        // A new timer is made on each call; cancelTimers stops only the most recent one.
        joinTimer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        launchVideoVisit();
                    }
                });
            }
        };

        // The 3000 ms delay keeps the connecting overlay on screen before the join.
        joinTimer.schedule(timerTask, 3000);
    }

    private void launchVideoVisit()
    {
        // Without an init response there is no visit key yet, so init is requested first and its
        // success calls back here.
        if (initVideoResponse == null)
        {
            // Ask provider if we can join visit
            requestVideoVisit();
        }
        else
        {
            // Set before finish so that onDestroy does not cancel the visit just joined.
            joinedVideo = true;

            if (appointment.hasFdiid())
            {
                TelemedicineUtil.launchWithPopup(appointment, appointment.getFdiid(), TelehealthWaitingRoomActivity.this, true);
            }
            finish();
        }
    }

    /**
     * Schedules another provider status check.
     */
    private void schedulePoll()
    {
        // One poll timer is reused; each poll schedules only the next one, so at most one check is
        // pending.
        if (pollTimer == null)
        {
            pollTimer = new Timer();
        }
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                checkProviderStatus();
            }
        };

        // Providers are polled every 3000 ms until one connects or the screen stops.
        pollTimer.schedule(timerTask, 3000);
    }

    /**
     * Handle provider status callback.
     *
     * On success, handle provider status response. If provider is connected, launch video visit.
     * Otherwise, schedule polling to check provider status again.
     *
     * On failure, show error.
     */
    private void checkProviderStatus()
    {
        providerStatusTask = TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusCallback()
        {
            @Override
            public void onError(final ServiceError error)
            {
                TelehealthWaitingRoomActivity.this.handleServiceError(error, true);
            }

            @Override
            public void onSuccess(final GetProviderStatusResponse resp)
            {
                if (resp.getProviderConnected())
                {
                    onProviderConnected();
                }
                else
                {
                    schedulePoll();
                }
            }
        });
    }

    /**
     * Action to take once we are certain the provider has connected.
     */
    private void onProviderConnected()
    {
        providerConnected = true;
        showConnectingOverlay();
        scheduleJoin();
    }

    /**
     * Handle video visit initialization callback.
     *
     * On success, launch the video visit if the provider is connected, otherwise check the video visit.
     * On failure, show error.
     */
    private void requestVideoVisit()
    {
        initVideoTask = TelemedicineUtil.initializeVideo(appointment, new TelemedicineUtil.InitVideoCallback()
        {
            @Override
            public void onSuccess(final InitVideoResponse resp)
            {
                initVideoResponse = resp;

                if (isProviderConnected())
                {
                    launchVideoVisit();
                }
                else
                {
                    checkVideoVisit();
                }
            }

            @Override
            public void onError(final ServiceError error)
            {
                TelehealthWaitingRoomActivity.this.handleServiceError(error, true);
            }
        });
    }

    /**
     * Handle Extensible Link callback.
     * <p>
     * On success, get web page to display wait room.
     * On failure, treat error as provider is connected.
     */
    private void loadExtensibleLink()
    {
        String fdiid = appointment.getWaitingRoomFdiid();
        List<FdiParameter> parameters = TelemedicineUtil.buildFdiParameters(appointment);
        CustomFeature feature = CustomFeature.createBasic(fdiid, false);
        CustomFeatureService.ExtensibleLinkListener linkListener = new CustomFeatureService.ExtensibleLinkListener()
        {
            @Override
            public void onFailGetExtensibleLink(final ServiceError error)
            {
                // When the waiting room page cannot be loaded, the provider is treated as
                // connected and the join goes ahead at once.
                providerConnected = true;
                launchVideoVisit();
            }

            @Override
            public void onGetExtensibleLink(final GetExtensibleLinkResponse resp)
            {
                String url = resp.getUrl();
                loadWaitRoomUrl(url);
            }
        };
        extensibleLinkTask =
                CustomFeatureService.requestExtensibleLink(this, ServiceLocator.getCurrentPatientAccess(),
                        feature, parameters, linkListener, appointment.getOrganizationInfo());
    }

    /**
     * Checks the video visit using the key from the init video response.
     */
    private void checkVideoVisit()
    {
        if (initVideoResponse == null)
        {
            return;
        }

        // A successful result is ignored; only failures are acted on.
        TelemedicineUtil.notifyWaitRoom(appointment, initVideoResponse.getVideoVisitKey(), new TelemedicineUtil.WaitRoomCallback()
        {
            @Override
            public void onSuccess(final String formsUrl)
            {
            }

            @Override
            public void onError(final ServiceError error)
            {
                TelehealthWaitingRoomActivity.this.handleServiceError(error, true);
            }
        });
    }

    /**
     * Clears the video call notification.
     */
    private void cancelVideoNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null)
        {
            notificationManager.cancel(R.id.wp_VideoCallNotification);
        }
    }

    /**
     * Clears timers that schedule checking for provider status or joining the visit.
     */
    private void cancelTimers()
    {
        if (pollTimer != null)
        {
            pollTimer.cancel();
            // purge drops the cancelled tasks from the timer queue; the field is cleared so
            // schedulePoll builds a new timer.
            pollTimer.purge();
            pollTimer = null;
        }
        if (joinTimer != null)
        {
            joinTimer.cancel();
            joinTimer.purge();
            joinTimer = null;
        }
    }

    /**
     * Cancels any pending background requests.
     */
    private void cancelTasks()
    {
        if (initVideoTask != null)
        {
            initVideoTask.cancel(true);
            initVideoTask = null;
        }
        if (extensibleLinkTask != null)
        {
            extensibleLinkTask.cancel(true);
            extensibleLinkTask = null;
        }
        if (providerStatusTask != null)
        {
            providerStatusTask.cancel(true);
            providerStatusTask = null;
        }
    }

    /**
     * Checks if a provider has connected to the video visit.
     *
     * @return boolean
     */
    private boolean isProviderConnected()
    {
        return providerConnected;
    }

    /**
     * Load web page to display wait room.
     *
     * @param url url to wait room page
     */
    private void loadWaitRoomUrl(String url)
    {
        WebView webView = (WebView) findViewById(R.id.WP_WaitRoom_WebView);
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        // The waiting room page needs JavaScript; a plain WebViewClient keeps its links inside
        // this WebView.
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(url);
    }

    @Override
    protected void saveState(Bundle bundle) {}

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected void loadData() {}

    @Override
    protected void initialize() {}

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    @Override
    protected boolean handleRetainedState(Object item)
    {
        return false;
    }

    @Override
    protected boolean isContentLoaded()
    {
        return false;
    }

    @Override
    protected boolean hasData()
    {
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_apt_wait_room;
    }

    @Override
    protected void showContent() {}

    @Override
    protected void showUnavailable() {}
}
