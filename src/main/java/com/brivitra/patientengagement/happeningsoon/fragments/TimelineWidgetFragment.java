/*
 * Fragment that shows a horizontal, scrollable timeline of events supplied by a parcelable
 * delegate. newInstance stores the encounter context and the delegate as arguments. onCreateView
 * reads the delegate back and builds the adapter. onViewCreated attaches the list, shows the
 * loading state and asks the delegate to load through showConfirmation, passing a success callback
 * and an error callback. On success the fragment either shows an empty-schedule message or
 * measures the rows, refreshes the list and scrolls past the highlighted sections. On error it
 * lets the component host try to handle the failure before showing a generic message.
 */
package com.brivitra.patientengagement.happeningsoon.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;

public class TimelineWidgetFragment extends Fragment {
    /**
     * Argument keys; the encounter context is stored under its key, but only the delegate is read
     * back in this class.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = ".happeningSoon.TimelineWidgetFragment#EncounterContext";
    private static final String KEY_TIMELINE_DELEGATE = ".happeningSoon.TimelineWidgetFragment#Delegate";

    private View loadingView;
    private TextView errorLabel;
    private RecyclerView recyclerView;
    private ViewGroup container;

    private TimelineAdapter adapter;
    private ITimelineDelegate delegate;

    private void hideLoadingIndicator() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The parent fragment takes precedence over the hosting context; the result is null if neither
     * implements IComponentHost.
     */
    private IComponentHost getComponentHost() {
        IComponentHost componentHost = null;

        if(getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost)getParentFragment();
        } else if(getContext() instanceof IComponentHost) {
            componentHost = (IComponentHost)getContext();
        }

        return componentHost;
    }

    public static TimelineWidgetFragment newInstance(EncounterContext encounterContext, ITimelineDelegate delegate) {
        TimelineWidgetFragment widgetFragment = new TimelineWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_TIMELINE_DELEGATE, delegate);
        widgetFragment.setArguments(args);

        return widgetFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.timeline_widget_fragment, container, false);
        // Kept so that onDataLoaded can use it as the parent view for measuring rows off-screen.
        this.container = container;

        Bundle args = getArguments();

        // Arguments are required, so the fragment has to be created through newInstance.
        if (args == null) {
            throw new IllegalStateException("No delegate for the Timeline Widget");
        }

        delegate = args.getParcelable(KEY_TIMELINE_DELEGATE);

        // The host is resolved once here, and the adapter uses it for every event-selection
        // callback.
        adapter = new TimelineAdapter(delegate, getComponentHost(), getContext());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.timeline_loading);
        errorLabel = view.findViewById(R.id.timeline_error_label);
        recyclerView = view.findViewById(R.id.timeline_recycler_view);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        // The list stays hidden behind the loading indicator until loadData reports back through
        // one of its callbacks.
        showLoadingIndicator();
        hideRecyclerView();
        loadData();
    }

    /**
     * The host gets the first chance through handleServiceError(null). The generic message appears
     * only when the host returns false and a context is still present; with no host, the only
     * visible change is that the loading indicator is hidden.
     */
    private void onLoadError() {
        hideLoadingIndicator();
        if (getComponentHost() != null) {
            if (!getComponentHost().handleServiceError(null) && getContext() != null) {
                showError(getContext().getString(R.string.wp_generic_servererror));
            }
        }
    }

    private void loadData() {
        // Which runnable runs, and on what thread, is left to the delegate; this fragment only
        // supplies the two callbacks.
        delegate.showConfirmation(new Runnable() { @Override public void run() { onDataLoaded(); }},
                new Runnable() { @Override public void run() { onLoadError(); }}, getContext());
    }

    private void notifyAdapterChanged() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void onDataLoaded() {
        hideLoadingIndicator();
        showRecyclerView();

        // The list is made visible before this check, so an empty schedule shows the error label
        // over an empty list.
        if (delegate.getSections() == null || delegate.getSections().size() <= 0) {
            if (getContext() != null) {
                showError(getString(R.string.wp_happening_soon_empty_schedule));
            }
        }
        else {
            hideErrorLabel();
            // Rows are measured before the adapter is notified, so every bind receives the final
            // maximum height.
            adapter.measureMaxItemHeight(container);
            notifyAdapterChanged();
            scrollToNextUnread();
        }
    }

    private void scrollToNextUnread() {
        if (delegate == null) return;

        ArrayList<TimelineSection> sections = delegate.getSections();
        if (sections == null) return;

        if (sections.size() > 0) {
            // Skip past all events of the leading highlighted sections
            int position = 0;
            // Stops at the first null or non-highlighted section. For example, highlighted
            // sections of 2 and 3 events followed by a plain one give position 5, the first event
            // of the third section.
            for (int i = 0; i < sections.size(); i++) {
                if (sections.get(i) == null) break;
                if (!sections.get(i).getHighlighted()) break;
                position += sections.get(i).getEvents().size();
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

            if (getContext() == null) { return; }
            if (getContext().getResources() == null) { return; }
            // The 60 dp offset is converted to pixels and places the target row that far in from
            // the list's start edge.
            layoutManager.scrollToPositionWithOffset(position, (int)UiUtil.dipToPixels(getContext(), 60));
        }
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void showError(String errorText) {
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(errorText);
    }

    private void showLoadingIndicator() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideRecyclerView() {
        recyclerView.setVisibility(View.GONE);
    }

    private void showRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
    }
}
