/*
 * Shows a dialog listing an education book's title, its sections and each section's pages,
 * optionally with a status icon per page and a progress bar per section, and reports page taps and
 * dismissal to a host. newInstance stores the patient context and completion flag as arguments,
 * and onCreate reads them back. onCreateView derives the theme from the patient's organization and
 * finds the host, and onViewCreated flattens the host's book into a list of row items. Each row
 * item knows its view type and binds itself to a holder, so the adapter only dispatches on that
 * type. A tap on a page travels from the row through a weakly held listener to the host's
 * onTocPageClicked.
 */
package com.brivitra.patientengagement.education.book;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.EducationElementTypeEnum;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.brivitra.patientengagement.education.models.EducationChapter;
import com.brivitra.patientengagement.education.models.EducationElement;
import com.brivitra.patientengagement.education.models.EducationTitle;
import com.brivitra.patientengagement.education.views.CaterpillarView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TableOfContentsFragment extends DialogFragment {
    /**
     * Bundle keys written in newInstance and read in onCreate; both sides must use these same
     * constants.
     */
    private static final String _patientContextKey = ".education.book.TableOfContentsFragment._patientContext";
    private static final String _showCompletionKey = ".education.book.TableOfContentsFragment._showCompletion";

    private RecyclerView recyclerView;
    private TableOfContentsAdapter adapter;
    private IPETheme theme;
    private PatientContext patientContext;
    /**
     * Read from the arguments; when false, chapter rows hide their percent label and progress bar,
     * and page rows hide their status icon.
     */
    private boolean showCompletion;
    /**
     * Set in onCreateView, so it is null before then; every use checks for null, so a dialog with
     * no host shows an empty list and reports nothing.
     */
    private TableOfContentsHost host;
    /**
     * Kept in this field so it stays strongly reachable while the fragment lives, because page
     * rows hold it only through a WeakReference.
     */
    private PageClickListener pageClickListener = new PageClickListener() {
        @Override
        public void onPageClick(String key) {
            if (host != null) {
                host.onTocPageClicked(key);
            }
        }
    };

    private void attachAdapter() {
        // Both must exist, and an adapter that is already attached is not set again.
        if (recyclerView != null && adapter != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void showItems(ArrayList<TableOfContentsItem> items) {
        if (adapter == null) {
            adapter = new TableOfContentsAdapter(items, theme);
            attachAdapter();
        } else {
            // Reusing the adapter swaps in the new list and redraws every row.
            adapter.setItems(items);
        }
    }

    private TableOfContentsHost findHost() {
        // A parent fragment that implements the host interface wins over a context that does, so
        // it receives the callbacks when both qualify.
        Fragment parent = getParentFragment();
        if (parent instanceof TableOfContentsHost) {
            return (TableOfContentsHost) parent;
        }
        Context context = getContext();
        if (context instanceof TableOfContentsHost) {
            return (TableOfContentsHost) context;
        }
        return null;
    }

    /**
     * Builds the rows in display order: one title row, then for each section an optional chapter
     * row followed by that section's pages.
     */
    private void buildItems() {
        ArrayList<TableOfContentsItem> items = new ArrayList<>();

        EducationTitle titleElement = null;
        List<EducationElement> sections = null;

        if (host != null) {
            titleElement = host.getTitleElement();
            // The result of getBook() is used without a null check, so a host must return a book
            // by the time this runs.
            sections = host.getBook().getSections(getContext());
        }

        if (titleElement != null && sections != null) {
            items.add(new TitleItem(titleElement));

            for (EducationElement chapter : sections) {
                // A lone title section gets no chapter header row
                if (sections.size() > 1 || sections.get(0).getElementType() != EducationElementTypeEnum.Title) {
                    items.add(new ChapterItem(chapter, showCompletion));
                }
                List<EducationElement> pages = chapter.getChildElements();
                if (pages != null && pages.size() > 0) {
                    for (int i = 0; i < pages.size(); i++) {
                        EducationElement page = pages.get(i);
                        // Marks the final page of each section so its separator is hidden; with 3
                        // pages, only index 2 is last.
                        boolean isLast = i == pages.size() - 1;
                        items.add(new PageItem(page, isLast, showCompletion, pageClickListener));
                    }
                }
            }
            showItems(items);
        } else {
            // With no title or no sections, an empty list still goes through showItems, so the
            // adapter exists and any earlier rows are cleared.
            showItems(items);
        }
    }

    /**
     * The patient context is parcelled into the arguments so it is restored if the system
     * recreates the fragment.
     */
    public static TableOfContentsFragment newInstance(PatientContext patientContext, boolean showCompletion) {
        TableOfContentsFragment fragment = new TableOfContentsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(_patientContextKey, patientContext);
        arguments.putBoolean(_showCompletionKey, showCompletion);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog with no title bar; 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE,0);
        Bundle bundle = getArguments();
        if (bundle != null) {
            patientContext = bundle.getParcelable(_patientContextKey);
            showCompletion = bundle.getBoolean(_showCompletionKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(
                R.layout.wp_education_table_of_contents_fragment,
                container,
                false);

        // Without a patient context or organization the theme stays null, and rows fall back to
        // their own defaults.
        IPEOrganization organization = patientContext != null ? patientContext.getOrganization() : null;
        if (organization != null) {
            theme = organization.getTheme();
        }
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        recyclerView = view.findViewById(R.id.toc_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Must be set before onViewCreated, because buildItems reads host there.
        host = findHost();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so recyclerView, theme and host are already in place.
        buildItems();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host is told about every dismissal, whatever caused it.
        if (host != null) {
            host.onTableOfContentsDismissed();
        }
    }

    private static class TableOfContentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<TableOfContentsItem> items;
        private IPETheme theme;

        TableOfContentsAdapter(List<TableOfContentsItem> items, IPETheme theme) {
            this.items = items;
            this.theme = theme;
        }

        @Override
        public int getItemCount() {
            // items must not be null; buildItems always passes a list, even an empty one.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        void setItems(ArrayList<TableOfContentsItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TableOfContentsItem item = items.get(position);
            if (item != null) {
                item.bind(holder);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The theme is fixed when the adapter is created; holders apply it once at creation,
            // not on each bind.
            return TableOfContentsItem.createViewHolder(viewType, parent, theme);
        }
    }

    /**
     * Implemented by the parent fragment or the context: it supplies the book and title to list,
     * and receives the key of a tapped page and the dismissal event.
     */
    public interface TableOfContentsHost {
        EducationChapter getBook();
        EducationTitle getTitleElement();
        void onTocPageClicked(String elementKey);
        void onTableOfContentsDismissed();
    }

    private interface PageClickListener {
        void onPageClick(String pageElementKey);
    }


    private static abstract class TableOfContentsItem {
        abstract void bind(RecyclerView.ViewHolder holder);
        abstract int getViewType();

        /**
         * Any type other than 1 or 2 gets a page holder, so a new item type also needs a case
         * here, or it will be bound to a page holder and skipped by its instanceof check.
         */
        public static RecyclerView.ViewHolder createViewHolder(int viewType, ViewGroup parent, IPETheme theme) {
            switch (viewType) {
                case 1:
                    return TitleItem.createTitleHolder(parent, theme);
                case 2:
                    return ChapterItem.createChapterHolder(parent, theme);
                default:
                    return PageItem.createPageHolder(parent, theme);
            }
        }
    }

    private static class TitleItem extends TableOfContentsItem {
        private final EducationTitle title;

        TitleItem(EducationTitle title) {
            this.title = title;
        }

        @Override
        int getViewType() {
            return 1;
        }

        static RecyclerView.ViewHolder createTitleHolder(ViewGroup parent, IPETheme theme) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_education_table_of_contents_title_cell, parent, false);
            return new TitleViewHolder(view, theme);
        }

        @Override
        void bind(RecyclerView.ViewHolder holder) {
            // A holder of another row type is left untouched rather than cast.
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).bindData(title);
            }
        }

        private static class TitleViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;

            TitleViewHolder(View view, IPETheme theme) {
                super(view);
                titleLabel = view.findViewById(R.id.title_label);

                if (theme != null) {
                    titleLabel.setTextColor(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.TINT_COLOR));
                }
            }

            void bindData(EducationTitle data) {
                // data is never null here, because buildItems adds a TitleItem only when the title
                // is non-null.
                titleLabel.setText(data.getDisplayName());
            }
        }
    }

    private static class ChapterItem extends TableOfContentsItem {
        private final EducationElement page;
        private final boolean showProgress;

        ChapterItem(EducationElement page, boolean showProgress) {
            this.page = page;
            this.showProgress = showProgress;
        }

        @Override
        int getViewType() {
            return 2;
        }

        static RecyclerView.ViewHolder createChapterHolder(ViewGroup parent, IPETheme theme) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_education_table_of_contents_chapter_cell, parent, false);
            return new ChapterViewHolder(view, theme);
        }

        @Override
        void bind(RecyclerView.ViewHolder holder) {
            if (holder instanceof ChapterViewHolder) {
                ((ChapterViewHolder) holder).bindData(page, showProgress);
            }
        }

        private static class ChapterViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;
            private final TextView percentLabel;
            private final CaterpillarView progressView;
            /**
             * format multiplies by 100, so a progress of 0.25 shows as "25%" in an English locale.
             */
            private NumberFormat percentFormat = NumberFormat.getPercentInstance();

            ChapterViewHolder(View view, IPETheme theme) {
                super(view);
                titleLabel = view.findViewById(R.id.title_label);
                percentLabel = view.findViewById(R.id.percent_completion_label);
                progressView = view.findViewById(R.id.progress_view);

                // Without a theme, only the default color below is set; the positive and negative
                // colors stay whatever the view itself uses.
                if (theme != null) {
                    view.setBackgroundColor(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
                    titleLabel.setTextColor(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.TINT_COLOR));

                    progressView.setPositiveColor(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                    progressView.setNegativeColor(theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR));
                }

                // Set whether or not there is a theme; segments in the DEFAULT state use this
                // unread color.
                progressView.setDefaultColor(view.getResources().getColor(R.color.wp_Education_Unread));
            }

            void bindData(EducationElement page, boolean showProgress) {
                titleLabel.setText(page.getDisplayName());

                // Visibility is set on every bind, both ways, because a recycled holder may have
                // been bound to a row with the other setting.
                int visibility = showProgress ? View.VISIBLE : View.GONE;
                percentLabel.setVisibility(visibility);
                progressView.setVisibility(visibility);

                if (showProgress) {
                    String percentLabelText = percentFormat.format(page.getProgress());
                    percentLabel.setText(percentLabelText);
                    percentLabel.setContentDescription(
                            percentLabel.getContext().getString(R.string.wp_education_percentage_understood_voiceOver_text, percentLabelText));

                    // A new provider on each bind makes the bar follow the chapter now bound
                    // rather than a previous one.
                    progressView.setDataProvider(new ChapterProgressProvider(page));
                }
            }

            private static class ChapterProgressProvider
                    implements CaterpillarView.SliderDataProvider {
                private final List<EducationElement> items;

                /**
                 * Keeps the child list itself, so the bar reflects status changes made to those
                 * elements later; a null list counts as empty.
                 */
                ChapterProgressProvider(EducationElement page) {
                    this.items = page.getChildElements();
                }

                @Override
                public CaterpillarView.SliderIndexState getIndexState(int position) {
                    EducationElement item = items.get(position);
                    // Done maps to POSITIVE, Question to NEGATIVE, and null or any other status to
                    // DEFAULT.
                    EducationStatusEnum status = item.getStatus();
                    if (status == null) {
                        return CaterpillarView.SliderIndexState.DEFAULT;
                    }
                    switch(status) {
                        case Done:
                            return CaterpillarView.SliderIndexState.POSITIVE;
                        case Question:
                            return CaterpillarView.SliderIndexState.NEGATIVE;
                        default:
                            return CaterpillarView.SliderIndexState.DEFAULT;
                    }
                }

                @Override
                public int getItemCount() {
                    return items == null ? 0 : items.size();
                }
            }
        }
    }

    private static class PageItem extends TableOfContentsItem {
        private final EducationElement page;
        private final boolean isLast;
        private final boolean showStatus;
        /**
         * If the listener has been collected, taps on this row do nothing.
         */
        private final WeakReference<PageClickListener> clickListener;

        PageItem(EducationElement page, boolean isLast, boolean showStatus, PageClickListener clickListener) {
            this.page = page;
            this.isLast = isLast;
            this.showStatus = showStatus;
            this.clickListener = new WeakReference<>(clickListener);
        }

        @Override
        int getViewType() {
            return 3;
        }

        static RecyclerView.ViewHolder createPageHolder(ViewGroup parent, IPETheme theme) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wp_education_table_of_contents_page_cell, parent, false);
            return new PageViewHolder(view, theme);
        }

        @Override
        void bind(RecyclerView.ViewHolder holder) {
            if (holder instanceof PageViewHolder) {
                ((PageViewHolder) holder).bindData(page, isLast, showStatus, clickListener);
            }
        }

        private static class PageViewHolder extends RecyclerView.ViewHolder {
            /**
             * Resolved once per holder from the theme, with fixed green and magenta when there is
             * no theme.
             */
            private final int positiveColor;
            private final int inconclusiveColor;
            private final View rootView;
            private final TextView titleLabel;
            private final ImageView statusIcon;
            private final View separatorView;

            PageViewHolder(View view, IPETheme theme) {
                super(view);

                if (theme != null) {
                    positiveColor = theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                    inconclusiveColor = theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR);
                } else {
                    positiveColor = Color.GREEN;
                    inconclusiveColor = Color.MAGENTA;
                }

                rootView = view;
                titleLabel = view.findViewById(R.id.title_label);
                statusIcon = view.findViewById(R.id.status_icon_image);
                separatorView = view.findViewById(R.id.separator_view);
            }

            void bindData(EducationElement page, boolean isLast, boolean showStatus, final WeakReference<PageClickListener> clickListener) {
                final String elementKey = page.getElementKey();
                titleLabel.setText(page.getDisplayName());

                // The listener is replaced on every bind, so a recycled row reports the key of the
                // page bound now, captured in elementKey.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageClickListener listener = clickListener.get();
                        if (listener != null) {
                            listener.onPageClick(elementKey);
                        }
                    }
                });

                separatorView.setVisibility(isLast ? View.GONE : View.VISIBLE);
                statusIcon.setVisibility(showStatus ? View.VISIBLE : View.GONE);

                if(showStatus) {
                    EducationStatusEnum value = page.getStatus();
                    // A missing status counts as Unread, which reaches the default branch: ring
                    // icon, no tint.
                    if(value == null){value = EducationStatusEnum.Unread;}
                    switch (value) {
                        case Question:
                            statusIcon.setColorFilter(inconclusiveColor);
                            statusIcon.setImageResource(R.drawable.ic_question);
                            statusIcon.setContentDescription(statusIcon.getContext()
                                    .getString(R.string.wp_education_your_response_I_have_questions_voiceOver_text));
                            break;
                        case Done:
                            statusIcon.setColorFilter(positiveColor);
                            statusIcon.setImageResource(R.drawable.ic_done);
                            statusIcon.setContentDescription(statusIcon.getContext()
                                    .getString(R.string.wp_education_your_response_I_understand_voiceOver_text));
                            break;
                        default:
                            // The filter is cleared because the holder may have been tinted by an
                            // earlier bind.
                            statusIcon.setColorFilter(null);
                            statusIcon.setImageResource(R.drawable.ic_ring);
                            statusIcon.setContentDescription(statusIcon.getContext()
                                    .getString(R.string.wp_education_your_response_no_response_voiceOver_text));
                            break;
                    }

                }
            }
        }
    }
}
