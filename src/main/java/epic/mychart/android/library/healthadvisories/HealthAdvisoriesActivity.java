package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the patient's health advisories as one scrolling list split into overdue, due, other and
 * pending groups. loadData fetches advisories through HealthAdvisoryRequests. On success the
 * listener runs applyAdvisories, buildDisplayList and bindAdapter in that order, since each step
 * reads what the previous one filled, then marks the load finished and shows the content. Across a
 * recreation, getRetainedState hands back the grouped advisories, handleRetainedState regroups
 * them and rebuilds the display list, and showContent then attaches the adapter. The views are
 * looked up in initialize, and the methods that touch them rely on that having run first.
 */
public class HealthAdvisoriesActivity extends TitledMyChartActivity {
    private boolean loadFinished;
    private CustomAsyncTask<?> loadTask;

    private View loadingView;
    private TextView emptyView;
    private RecyclerView listView;

    private final List<HealthAdvisory> overdueAdvisories = new ArrayList<>();
    private final List<HealthAdvisory> dueAdvisories = new ArrayList<>();
    private final List<HealthAdvisory> otherAdvisories = new ArrayList<>();
    private final List<HealthAdvisory> pendingAdvisories = new ArrayList<>();
    private final List<HealthAdvisory> displayedAdvisories = new ArrayList<>();

    /**
     * Set when handleRetainedState got a non-null list; together with loadFinished it tells
     * hasData that advisories are already present.
     */
    private boolean listReceived;

    /**
     * Returns null instead of an Intent when the patient at the alert's index lacks the
     * HEALTHREMINDERS access key, so callers must check the result.
     */
    public static Intent createIntent(Context context, BaseAlert baseAlert) {
        if (!ServiceLocator.hasAccessKeyAt("HEALTHREMINDERS", baseAlert.getPatientIndex())) {
            return null;
        }
        return new Intent(context, HealthAdvisoriesActivity.class);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
    }

    @Override
    public void loadData() {
        // The task is kept so onPause can cancel it.
        loadTask = HealthAdvisoryRequests.fetchAdvisories(new HealthAdvisoryRequests.HealthAdvisoriesListener() {
            @Override
            public void onLoaded(List<HealthAdvisory> advisories) {
                applyAdvisories(advisories);
                buildDisplayList();
                bindAdapter();
                loadFinished = true;
                showContent();
            }

            @Override
            public void onError(ServiceError error) {
                showServiceError(error, true);
            }
        });
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    // Sorts the advisories into the overdue, due, other and pending lists by status.
    private void applyAdvisories(List<HealthAdvisory> advisories) {
        overdueAdvisories.clear();
        dueAdvisories.clear();
        otherAdvisories.clear();
        pendingAdvisories.clear();

        // Due and DueSoon share one group, and every status without its own case, including
        // Unknown, Postponed and Completed, lands in other. Input order is kept within each group;
        // for statuses Overdue, DueSoon, Completed and Pending, each group gets one item.
        for (HealthAdvisory additionalInfo : advisories) {
            HealthAdvisory.Status status = additionalInfo.getStatus();
            switch (status) {
                case Overdue:
                    overdueAdvisories.add(additionalInfo);
                    break;
                case Due:
                case DueSoon:
                    dueAdvisories.add(additionalInfo);
                    break;
                case Pending:
                    pendingAdvisories.add(additionalInfo);
                    break;
                default:
                    otherAdvisories.add(additionalInfo);
            }
        }
    }

    // Stacks the sub-lists into one display list, each non-empty group preceded by a dummy
    // header row, so the RecyclerView shows everything in one list while keeping the groupings.
    private void buildDisplayList() {
        // Rebuilt from scratch each time, so calling it twice never duplicates rows. Empty groups
        // get no header: with two overdue, no due, one other and no pending advisory, the list is
        // overdue header, two advisories, other header, one advisory, five rows in all.
        displayedAdvisories.clear();
        if (!overdueAdvisories.isEmpty()) {
            displayedAdvisories.add(DummyHealthAdvisory.overdueHeader());
            displayedAdvisories.addAll(overdueAdvisories);
        }
        if (!dueAdvisories.isEmpty()) {
            displayedAdvisories.add(DummyHealthAdvisory.dueHeader());
            displayedAdvisories.addAll(dueAdvisories);
        }
        if (!otherAdvisories.isEmpty()) {
            displayedAdvisories.add(DummyHealthAdvisory.otherHeader());
            displayedAdvisories.addAll(otherAdvisories);
        }
        if (!pendingAdvisories.isEmpty()) {
            displayedAdvisories.add(DummyHealthAdvisory.pendingHeader());
            displayedAdvisories.addAll(pendingAdvisories);
        }
    }

    private void bindAdapter() {
        // With nothing to show, no adapter is attached, so isContentLoaded stays false and
        // showContent falls back to the empty view.
        if (!displayedAdvisories.isEmpty()) {
            listView.setLayoutManager(new LinearLayoutManager(this));
            listView.setAdapter(new HealthAdvisoryAdapter(this, displayedAdvisories));
        }
    }

    @Override
    protected boolean hasData() {
        return listReceived || loadFinished;
    }

    @Override
    protected void showContent() {
        // After a retained-state restore the list is built but no adapter is attached yet, so it
        // is bound here.
        if (!isContentLoaded()) {
            bindAdapter();
        }
        loadingView.setVisibility(View.GONE);
        // Only one of the empty view and the list is switched to visible here.
        if (displayedAdvisories.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isContentLoaded() {
        return listView.getAdapter() != null;
    }

    @Override
    protected void showUnavailable() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // On an OK result for request code 1, alerts for the current patient are refreshed, then
        // the Intent returned in the result is started and this screen closes.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            AlertManager.getInstance().refreshPatient(this, ServiceLocator.getCurrentPatientAccess());
            startActivity(data);
            finish();
        }
    }

    @Override
    protected Object getRetainedState() {
        // Only the four groups are copied, in overdue, due, other, pending order, so header rows
        // never go back through applyAdvisories when the state is restored.
        List<HealthAdvisory> data = new ArrayList<>();
        data.addAll(overdueAdvisories);
        data.addAll(dueAdvisories);
        data.addAll(otherAdvisories);
        data.addAll(pendingAdvisories);
        return data;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleRetainedState(Object object) {
        List<HealthAdvisory> advisories = (List<HealthAdvisory>) object;
        // A null object leaves the groups and listReceived untouched, so the return value is
        // whatever listReceived already held.
        if (advisories != null) {
            applyAdvisories(advisories);
            buildDisplayList();
            listReceived = true;
        }
        return listReceived;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_had_health_advisories;
    }

    @Override
    protected void initialize() {
        setTitle(BaseFeatureType.HEALTH_REMINDERS_LIST.getName(this));

        View rootView = findViewById(R.id.wp_health_advisories_root);
        loadingView = findViewById(R.id.wp_healthadvisories_loading);
        emptyView = findViewById(R.id.wp_HealthAdvisories_EmptyView);
        listView = findViewById(R.id.wp_HealthAdvisories_List);

        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a current theme, the backgrounds keep the layout's colors.
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            listView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // The fetch is cancelled only when the activity is finishing; a pause that is not a finish
        // leaves it running.
        if (loadTask != null && isFinishing()) {
            loadTask.cancel(true);
        }
        super.onPause();
    }
}
