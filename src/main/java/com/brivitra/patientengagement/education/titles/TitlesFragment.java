/*
 * Shows the education titles for an encounter or a patient, whichever context the arguments carry,
 * and checks the encounter first. onCreate reads the contexts and activity title from the
 * arguments. onCreateView builds the themed list with a loading indicator and calls loadTitles,
 * which observes the catalog LiveData from an activity-scoped TitlesViewModel. Each delivered
 * catalog goes to showTitles, which fills the adapter and switches between the list and the
 * empty-state text. Selecting a title opens a BookFragment for the same context through the
 * IComponentHost activity, and service errors go to the host first, then to a toast.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.book.BookFragment;
import com.brivitra.patientengagement.education.models.EducationTitle;
import com.brivitra.patientengagement.education.models.TitleCatalog;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link IComponentHost}
 * interface.
 */
public class TitlesFragment extends Fragment implements
        EducationTitlesRecyclerViewAdapter.OnTitleSelectedListener,
        Observer<TitleCatalog>,
        TitlesViewModel.ErrorListener {

    /**
     * Bundle keys written by the two newInstance factories and read back in onCreate; each factory
     * puts exactly one of the two contexts.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "EducationTitlesFragment.KEY_ENCOUNTER_CONTEXT";

    private static final String KEY_PATIENT_CONTEXT = "EducationTitlesFragment.KEY_PATIENT_CONTEXT";

    private static final String KEY_ACTIVITY_TITLE = "EducationTitlesFragment.KEY_ACTIVITY_TITLE";

    private PatientContext patientContext;

    private EncounterContext encounterContext;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached;
     * updateActivityTitle and onTitlesError check for that.
     */
    private IComponentHost host;

    private String activityTitle;

    private EducationTitlesRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View loadingView;

    /**
     * The ViewModel is scoped to the activity, so it and its cached LiveData outlive this
     * fragment's views, and re-creating the view reuses the catalog instead of fetching again.
     * Registering this fragment as the error listener replaces any earlier listener on that shared
     * ViewModel.
     */
    private void loadTitles() {
        if (getActivity() == null) {
            return;
        }
        TitlesViewModel titlesViewModel = ViewModelProviders.of(getActivity()).get(TitlesViewModel.class);
        titlesViewModel.setErrorListener(this);
        LiveData<TitleCatalog> titleCatalogLiveData = null;
        // With neither context set, nothing is observed and the loading view shown by onCreateView
        // stays visible.
        if (encounterContext != null) {
            titleCatalogLiveData = titlesViewModel.getEncounterTitles(encounterContext);
        } else if (patientContext != null) {
            titleCatalogLiveData = titlesViewModel.getPatientTitles(patientContext);
        }

        if (titleCatalogLiveData != null) {
            // The fragment serves as both the lifecycle owner and the observer, so onChanged
            // receives each catalog posted by the ViewModel.
            titleCatalogLiveData.observe(this, this);

            if (titleCatalogLiveData.getValue() != null) {
                // Webservice already returned, so manually show titles.
                showTitles(titleCatalogLiveData.getValue());
            }
        }
    }


    /**
     * Returns null when there is no organization context or organization. onCreateView then keeps
     * the layout's background, and the adapter receives a null theme.
     */
    private IPETheme getOrganizationTheme() {
        OrganizationContext organizationContext = ContextProvider.getInstance().createOrganizationContext();

        if (organizationContext != null && organizationContext.getOrganization() != null) {
            return organizationContext.getOrganization().getTheme();
        }

        return null;
    }

    /**
     * Putting the context and title in the arguments lets them survive re-creation, because the
     * system rebuilds the fragment through the empty constructor and restores the same arguments.
     */
    public static TitlesFragment newInstanceForEncounter(EncounterContext encounterContext, String activityTitle) {
        TitlesFragment fragment = new TitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    public static TitlesFragment newInstanceForPatient(PatientContext patientContext, String activityTitle) {
        TitlesFragment fragment = new TitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    private void showTitles(TitleCatalog titleCatalog) {
        if (adapter != null) {
            // Completed titles are shown when coming from an encounter
            adapter.setTitles(titleCatalog.getTitles(), encounterContext != null);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // A null or empty title list shows the empty-state text and hides the list; otherwise the
        // reverse. The null checks skip this when the views are not set.
        if (emptyView != null && recyclerView != null) {
            if (titleCatalog.getTitles() != null && titleCatalog.getTitles().size() != 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a host, the title goes through host.showMessage, and the activity's own title changes
     * only when there is no host. Because onResume calls this, the title is applied again each
     * time the fragment resumes.
     */
    private void updateActivityTitle() {
        if (host != null) {
            host.showMessage(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    @Override
    public void onChanged(TitleCatalog titles) {
        if (titles != null) {
            showTitles(titles);
        }
    }

    /**
     * The host gets the first chance to handle the failure. The toast appears only when there is
     * no host or the host reports the error as unhandled. e may be null when a fetch completes but
     * its context has no LiveData in the ViewModel's map.
     */
    @Override
    public void onTitlesError(WebServiceFailedException e) {
        if (host == null || !host.handleServiceError(e)) {
            // Otherwise, show a generic error.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Default constructor must be empty
     */
    public TitlesFragment() {
    }

    /**
     * Attaching to a context that is not an IComponentHost throws at once, instead of failing
     * later when the fragment navigates or reports errors.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            host = (IComponentHost)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IComponentHost");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    /**
     * The order matters: the adapter and views must exist before loadTitles runs, because a
     * catalog already cached in the ViewModel is passed to showTitles right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_titles_fragment, container, false);
        IPETheme theme = getOrganizationTheme();
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor( getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Set the adapter
        recyclerView = view.findViewById(R.id.wp_education_titles_recyclerview);
        adapter = new EducationTitlesRecyclerViewAdapter(this, theme);
        recyclerView.setAdapter(adapter);

        // Initially, we set the recycler view to be invisible until data is loaded.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        emptyView = view.findViewById(R.id.wp_education_titles_emptylist_textview);
        loadingView = view.findViewById(R.id.wp_education_titles_loading);
        // The loading view stays visible until the first catalog arrives and showTitles hides it.
        loadingView.setVisibility(View.VISIBLE);

        loadTitles();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActivityTitle();
    }

    /**
     * Uses the same precedence as loadTitles, encounter first and then patient; with neither
     * context set, no navigation happens.
     */
    @Override
    public void onTitleSelected(EducationTitle title) {
        BookFragment bookFragment = null;
        if (encounterContext != null) {
            bookFragment = BookFragment.newInstanceForEncounter(title, encounterContext, activityTitle);
        } else if (patientContext != null) {
            bookFragment = BookFragment.newInstanceForPatient(title, patientContext, activityTitle);
        }

        if (bookFragment != null) {
            host.navigateTo(bookFragment, NavigationType.DRILLDOWN);
        }
    }


}
