/*
 * Turns a list of encounter problems into RecyclerView rows: setProblems splits out the principal
 * problem, sorts the rest by name and builds one flat list mixing header strings with problem
 * objects. getItemViewType picks header or cell by position alone, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder binds by the item's runtime type, passing the fragment,
 * host and encounter context on to education binding. The constructor must assign encounterContext
 * before calling setProblems, which does nothing while it is null.
 */
package com.brivitra.patientengagement.problemlist.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblem;
import com.brivitra.patientengagement.problemlist.views.EncounterSpecificProblemViewHolder;
import com.brivitra.patientengagement.problemlist.views.ProblemCellViewHolder;
import com.brivitra.patientengagement.problemlist.views.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Recycler view adapter for the problem list of encounter specific problems.
 */

public class EncounterSpecificProblemListRecyclerViewAdapter extends RecyclerView.Adapter<EncounterSpecificProblemViewHolder> {

    /**
     * Set by splitProblems to the last problem flagged principal that it sees.
     */
    private EncounterSpecificProblem principalProblem;
    private List<EncounterSpecificProblem> otherProblems;
    /**
     * Rows in display order: String entries are headers and EncounterSpecificProblem entries are
     * cells; getItemCount is its size.
     */
    private List<Object> items = new ArrayList<>();
    private final IPETheme theme;
    private Fragment fragment;
    private IComponentHost componentHost;
    private EncounterContext encounterContext;

    public EncounterSpecificProblemListRecyclerViewAdapter(Context context, EncounterContext encounterContext, List<EncounterSpecificProblem> problems, IPETheme theme, IComponentHost componentHost, Fragment showingFragment) {
        this.theme = theme;
        this.fragment = showingFragment;
        this.componentHost = componentHost;
        this.encounterContext = encounterContext;
        setProblems(context, problems);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Relies on the layout setProblems builds: with a principal and two others the items are
     * header, principal, header, other, other, so positions 0 and 2 are headers; with no principal
     * and two others they are header, other, other, so only position 0 is.
     */
    @Override
    public int getItemViewType(int position) {

        //Header Type View for position 0 always, and position 2 if there is a principalProblem
        if (position == 0 || (position == 2 && principalProblem != null)) {
            return EncounterSpecificProblemListViewType.SECTION_HEADER.value;
        } else {
            return EncounterSpecificProblemListViewType.PROBLEM_CARD_CELL.value;
        }
    }

    @Override
    public void onBindViewHolder(EncounterSpecificProblemViewHolder viewHolder, int position) {
        if (items.isEmpty()) {
            return;
        }
        Object problem = items.get(position);
        // Starts empty so a row of any other type binds blank text.
        String textToBind = "";

        if (problem instanceof String) {
            textToBind = (String)problem;
        } else if (problem instanceof EncounterSpecificProblem) {

            EncounterSpecificProblem specificProblem = (EncounterSpecificProblem) problem;
            textToBind = specificProblem.getName();

            // Every problem is bound, so a recycled cell hides the education of the problem it
            // showed before when this one has none.
            viewHolder.bindEducation(specificProblem, componentHost, encounterContext, fragment);
        }

        viewHolder.bindText(textToBind);

        //Add extra padding at the top if this is a HeaderView and there is a principalProblem in the second position
        if(position == 2 && principalProblem != null && viewHolder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder)viewHolder).applyTopPadding();
        }
    }

    @Override
    public EncounterSpecificProblemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EncounterSpecificProblemViewHolder viewHolder;
        // Only values from getItemViewType arrive here; any other value would make fromInt throw.
        EncounterSpecificProblemListViewType viewTypeValue = EncounterSpecificProblemListViewType.fromInt(viewType);

        if (viewTypeValue == EncounterSpecificProblemListViewType.SECTION_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_problemlist_encounterspecificproblem_sectionheader, parent, false);
            viewHolder = new SectionHeaderViewHolder(view, theme, parent.getContext());

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_problemlist_encounterspecificproblem_cell, parent, false);
            viewHolder = new ProblemCellViewHolder(view);
        }
        return viewHolder;
    }

    public void setProblems(Context context, List<EncounterSpecificProblem> problems) {
        // Without a context for strings or the encounter context for the proxy header, items is
        // left as it was.
        if(context == null || encounterContext == null) {
            return;
        }

        // Splitting must come first, because the header choice below reads principalProblem and
        // otherProblems.
        splitProblems(problems);
        // A fresh list replaces items, so rows are rebuilt from scratch on each call.
        items = new ArrayList<>();
        if(principalProblem != null ) {

            items.add(getSectionHeaderText(context, SectionHeaderTextType.PRINCIPAL_PROBLEM));
            items.add(principalProblem);
            if(otherProblems != null && !otherProblems.isEmpty()) {
                // The second header is added only when other problems follow it, which keeps
                // position 2 a header exactly when getItemViewType expects one.
                items.add(getSectionHeaderText(context, SectionHeaderTextType.OTHER_PROBLEMS));
            }
        } else if(otherProblems != null && !otherProblems.isEmpty()) {
            // Without a principal the list opens with a single header worded for other problems
            // only; with no problems at all items stays empty.
            items.add(getSectionHeaderText(context, SectionHeaderTextType.ONLY_OTHER_PROBLEMS));
        }
        if (otherProblems != null) {
            items.addAll(otherProblems);
        }
    }


    private enum EncounterSpecificProblemListViewType {
        SECTION_HEADER(1),
        PROBLEM_CARD_CELL(2);

        private final int value;

        EncounterSpecificProblemListViewType(int value) {
            this.value = value;
        }

        /**
         * Maps the int from getItemViewType back to a constant; value holds the same number in the
         * other direction.
         */
        public static EncounterSpecificProblemListViewType fromInt(int value) {
            switch (value) {
                case 1:
                    return SECTION_HEADER;
                case 2:
                    return PROBLEM_CARD_CELL;
                default:
                    // Only the constants' values are expected here.
                    throw new IllegalArgumentException();
            }
        }
    }

    private enum SectionHeaderTextType {
        PRINCIPAL_PROBLEM, OTHER_PROBLEMS, ONLY_OTHER_PROBLEMS;
    }

    private String getSectionHeaderText(Context context, SectionHeaderTextType type) {
        String text;

        switch (type) {
            case PRINCIPAL_PROBLEM:
                if(encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
                    // In proxy mode with a known patient, the principal header is formatted with
                    // the patient's nickname.
                    text = StringUtils.getFormattedString(context, R.string.wp_problem_list_header_title_principal_problem_proxy, encounterContext.getPatient().getNickname());
                } else {
                    text = context.getString(R.string.wp_problem_list_header_title_principal_problem);
                }
                break;
            case OTHER_PROBLEMS:
                text = context.getString(R.string.wp_problem_list_header_title_other_problems);
                break;
            case ONLY_OTHER_PROBLEMS:
                text = context.getString(R.string.wp_problem_list_header_title_only_other_problems);
                break;
            // Needed so text is assigned on every path, as Java requires before it is used; the
            // three constants never reach it.
            default:
                text = "";
                break;
        }

        //if RTL keep the original case, otherwise upper case the header
        if (context.getResources() != null && context.getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)) {
            return text;
        } else {
            return text.toUpperCase();
        }
    }

    /**
     * Splits a list of problems into principal and other problems.
     * This method should only be called from the adapter and before the principal or other problems are used.
     * @param problems The list of problems to split. If the list is null nothing will happen.
     */
    private void splitProblems(List<EncounterSpecificProblem> problems) {
        if (problems == null){
            return;
        }
        List<EncounterSpecificProblem> others = new ArrayList<>();
        for (EncounterSpecificProblem problem : problems) {
            if (problem.isPrincipal()) {
                // If several problems are flagged principal, the last one in the list wins and the
                // others are dropped from both groups.
                principalProblem = problem;
            } else {
                others.add(problem);
            }
        }
        // Sorting happens before the list is stored, so otherProblems is always in name order.
        sortProblems(others);
        otherProblems = others;
    }

    private void sortProblems(List<EncounterSpecificProblem> problems){
        Collections.sort(problems, new Comparator<EncounterSpecificProblem>() {
            @Override
            public int compare(EncounterSpecificProblem p1, EncounterSpecificProblem p2) {
                // String.compareTo orders by character code and is case-sensitive, so "Zeta" sorts
                // before "asthma"; names must be non-null.
                return p1.getName().compareTo(p2.getName());
            }
        });
    }

}
