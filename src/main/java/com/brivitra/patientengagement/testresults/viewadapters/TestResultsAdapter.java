/*
 * Shows a flat list of test results in a RecyclerView, optionally framed by a leading text row, a
 * loading row and a trailing text row. setItems rebuilds the mixed list of Strings and TestResult
 * objects, and getItemViewType decides each row's kind from the object type and position.
 * onCreateViewHolder and onBindViewHolder then build and fill the matching holders. Binding the
 * last row asks the listener for more data, and a click on an eligible result marks it read and
 * opens the detail screen through the component API. The listener is held weakly, so the adapter
 * does not keep it alive.
 */
package com.brivitra.patientengagement.testresults.viewadapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.interfaces.TestResultsListener;
import com.brivitra.patientengagement.testresults.models.TestResult;
import com.brivitra.patientengagement.testresults.views.PostTextViewHolder;
import com.brivitra.patientengagement.testresults.views.PreTextViewHolder;
import com.brivitra.patientengagement.testresults.views.TestResultViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TestResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Marker string placed in the items list for the loading row. getItemViewType recognises it by
     * equals, so a pre or post text with the same value would be shown as the loading row.
     */
    private static final String LOADING_TRACKER_ID = "LOADING_TRACKER";

    /**
     * Mixes String rows (texts and the loading marker) with TestResult rows. setItems replaces
     * this list rather than changing it in place.
     */
    private List<Object> items = new ArrayList<>();
    private WeakReference<TestResultsListener> listenerReference;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private String sectionTitle;
    private String sectionSubtitle;
    private boolean detailsEnabled;
    private final boolean allowAllDetails;

    public TestResultsAdapter(PatientContext patientContext,
                              EncounterContext encounterContext,
                              List<TestResult> items,
                              String sectionTitle,
                              boolean allowAllDetails,
                              String sectionSubtitle,
                              Boolean detailsEnabled) {
        // Runs before the remaining fields are assigned. setItems only touches items, sectionTitle
        // and detailsEnabled, so it does not depend on them, and no listener is set yet.
        setItems(null, null, items, false, sectionTitle, detailsEnabled);
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.allowAllDetails = allowAllDetails;
        this.sectionSubtitle = sectionSubtitle;
    }

    private void bindResultItem(final TestResultViewHolder holder, int position, final TestResult result) {
        holder.bind(result, patientContext, position, getListener());

        // Rows that cannot open details get their click listener cleared, because a recycled
        // holder may still carry one from an earlier result.
        if (canOpenDetails(result)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the result read on the object held in items before leaving for the
                    // detail screen.
                    result.setRead(true);
                    ITestResultDetailComponentAPI componentAPI = ComponentAPIProvider.getInstance()
                            .getComponentAPI(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
                    // If no detail component is registered, or it returns no intent, the click
                    // only marks the result read.
                    if (componentAPI != null) {
                        Intent intent = componentAPI
                                .createTestResultDetailIntent(patientContext, encounterContext, v.getContext(),
                                        sectionTitle, sectionSubtitle, result.getOrganization(),
                                        result.getName(), result.getObjectId(), detailsEnabled);
                        if (intent != null) {
                            v.getContext().startActivity(intent);
                        }
                    }
                }
            });
            holder.itemView.setClickable(true);
        } else {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    /**
     * Returns null once the listener has been collected, or if none was ever set.
     */
    private TestResultsListener getListener() {
        return (listenerReference == null) ? null : listenerReference.get();
    }

    private boolean canOpenDetails(TestResult result) {
        if (allowAllDetails) {
            return true;
        }

        // Without allowAllDetails, only results whose organization exists and is external can be
        // opened.
        return (result.getOrganization() != null) && result.getOrganization().isExternal();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with pre text, two results, more items and post text, the list is [pre, r1,
        // r2, LOADING_TRACKER, post], giving types 1, 2, 2, 3, 4. A String at position 0 counts as
        // pre text, and any other non-marker String is post text.
        Object item = items.get(position);
        if(item instanceof String){
            if(item.equals(LOADING_TRACKER_ID)){
                return 3; //SECTION_LAST_LOADING
            } else if(position == 0){
                return 1; //PRE_TEXT
            } else {
                return 4; //POST_TEXT
            }
        }
        return 2; //SECTION_RESULTS
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (items.isEmpty()) {
            return;
        }
        // Fires each time the final row is bound, which may be the post text or loading row rather
        // than a result, so scrolling back to the end can call it again.
        if ((items.size() - 1 == position) && getListener() != null) {
            getListener().onLoadMore();
        }

        Object item = items.get(position);
        switch (getItemViewType(position)){
            case 1: //PRE_TEXT
                PreTextViewHolder preTextViewHolder = (PreTextViewHolder) viewHolder;
                preTextViewHolder.bind((String) item, getListener());
                break;
            case 2: //SECTION_RESULTS
                TestResultViewHolder resultViewHolder = (TestResultViewHolder) viewHolder;
                bindResultItem(resultViewHolder, position, (TestResult) item);
                break;
            case 3: //SECTION_LAST_LOADING
                //Nothing to bind
                break;
            case 4: //POST_TEXT
                PostTextViewHolder postTextViewHolder = (PostTextViewHolder) viewHolder;
                postTextViewHolder.bind((String) item);
                break;
            default:
                throw new IllegalStateException("Invalid view type");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType){
            case 1: //PRE_TEXT
                View preTextView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.wp_testresults_pretext_view, parent, false);
                viewHolder = new PreTextViewHolder(preTextView);
                break;
            case 2: //SECTION_RESULTS
                View testResultsView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.wp_testresults_list_item, parent, false);
                viewHolder = new TestResultViewHolder(testResultsView);
                break;
            case 3: //SECTION_LAST_LOADING
                View loadingTrackerView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.wp_testresults_incremental_loading_indicator_view, parent, false);
                // The loading row has nothing to bind, so a plain anonymous holder is enough.
                viewHolder = new RecyclerView.ViewHolder(loadingTrackerView) {
                };
                break;
            case 4: //POST_TEXT
                View postTextView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.wp_testresults_posttext_view, parent, false);
                viewHolder = new PostTextViewHolder(postTextView);
                break;
            default:
                throw new IllegalStateException("Invalid view type");
        }
        return viewHolder;
    }

    public final void setListener(TestResultsListener listener) {
        // A null listener is ignored, leaving any earlier listener in place.
        if (listener != null) {
            listenerReference = new WeakReference<>(listener);
        }
    }

    public void setItems(String preText, String postText, List<TestResult> results, boolean hasMoreItems, String sectionTitle, Boolean detailsEnabled) {
        items = new ArrayList<>();
        this.sectionTitle = sectionTitle;
        this.detailsEnabled = detailsEnabled;

        // With no results the list stays empty, even if pre text, post text or more items are
        // given, so nothing is shown.
        if(results.size() > 0) {
            if(!StringUtils.isBlank(preText)){
                items.add(preText);
            }
            items.addAll(results);
            if(hasMoreItems) {
                items.add(LOADING_TRACKER_ID);
            }
            if(!StringUtils.isBlank(postText)) {
                items.add(postText);
            }
        }
        // Refreshes every row, since the list is replaced wholesale.
        notifyDataSetChanged();
    }
}
