/*
 * Binds one row of task progress for a category: a title, a completed/total fraction, a bar, a
 * checkmark, a watermark icon and a due-today badge. The constructor looks up every child view
 * once and colours the bar. Callers then use bindProgress, which sets the title and then calls
 * bind, or call bind alone; setTasksDueToday and setWatermarkImage are separate calls. bind drives
 * the bar from the model's progress fraction and, based on the total count, shows either the ratio
 * or a grey no-tasks message. It then fades the checkmark in or hides it.
 */
package com.brivitra.patientengagement.todo.progress;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ProgressBar;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;

import java.text.NumberFormat;

public class ProgressCellViewHolder extends ProgressViewHolder<TaskTypeProgress> {
    private LinearLayout dueTodayLayout;
    private TextView categoryTitleText;
    private TextView fractionText;
    private TextView dueTodayText;
    private ImageView watermarkImage;
    private ProgressBar progressBar;
    private ImageView checkmarkImage;
    /**
     * Bright green for the filled part of the bar; the pale green below is the bar's background
     * colour, and the empty colour is plain light grey.
     */
    private static final int COMPLETION_BAR_COLOR = Color.rgb(83, 204, 110);
    private static final int BACKGROUND_BAR_COLOR = Color.rgb(222, 245, 226);

    public ProgressCellViewHolder(View progressBaseView) {
        super(progressBaseView);

        // The row background is set from a colour resource here in code, so it applies to every
        // view this holder wraps.
        progressBaseView.setBackgroundColor(progressBaseView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));

        dueTodayLayout = progressBaseView.findViewById(R.id.wp_todo_progress_cell_due_today);
        dueTodayText = progressBaseView.findViewById(R.id.wp_progress_cell_due_today_text);
        fractionText = progressBaseView.findViewById(R.id.wp_todo_progress_fraction_text);
        categoryTitleText = progressBaseView.findViewById(R.id.wp_todo_progress_title_category);
        watermarkImage = progressBaseView.findViewById(R.id.wp_todo_progress_category_watermark_image);
        // The cast targets the app's own ProgressBar type, which is what offers the three bar
        // colour setters below.
        progressBar = (ProgressBar) progressBaseView.findViewById(R.id.wp_todo_progress_cell_progress_bar);
        progressBar.setEmptyBarColor(Color.LTGRAY);
        progressBar.setBackgroundBarColor(BACKGROUND_BAR_COLOR);
        progressBar.setCompletionBarColor(COMPLETION_BAR_COLOR);
        checkmarkImage = progressBaseView.findViewById(R.id.wp_todo_progress_bar_checkmark);
    }

    /**
     * Maps the model's doc type to a localized title; GENERIC and any doc type without its own
     * case share the general title.
     */
    private String getCategoryTitle(TaskTypeProgress progressDataViewModel) {
        Context context = categoryTitleText.getContext();

        switch (progressDataViewModel.getDocType()) {
            case OVERALL:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_overall);
            case GENERIC:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_general);
            case MAR:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_medications);
            case FLOWSHEET:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_flowsheets);
            case EDUCATION:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_education);
            case QUESTIONNAIRE:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_questionnaires);
            case APPOINTMENT:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_appointments);
            default:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_general);
        }
    }

    /**
     * The counts go into the spoken label as plain digits, e.g. 3 done out of 5 become the format
     * arguments "3" and "5".
     */
    private String buildAccessibilityLabel(TaskTypeProgress progressViewModel) {
        return dueTodayText.getContext().getString(R.string.wp_todo_progress_completion_accessibility_label,
                String.valueOf(progressViewModel.getCompleteCount()),
                String.valueOf(progressViewModel.getTotalCount()));
    }

    /**
     * Only reached when the total count is non-zero, so the no-tasks case never formats a ratio.
     */
    private String buildFractionText(TaskTypeProgress progressDataViewModel) {
        return StringUtils.formatRatio(progressDataViewModel.getCompleteCount(), progressDataViewModel.getTotalCount());
    }

    /**
     * Animate Checkmark, fade in to opaqueness
     * */
    private void animateCheckmark(float progressFraction) {
        AnimatorSet animatorSet = new AnimatorSet();

        // Clamps the fraction into 0..1 first: NaN and negatives become 0 and values above 1
        // become 1, so an overshoot such as 1.2 still counts as complete.
        if (Double.isNaN(progressFraction) || progressFraction < 0) {
            progressFraction = 0.0f;
        } else if (progressFraction > 1.0f) {
            progressFraction = 1.0f;
        }

        //Show the checkmark only when the bar is complete; otherwise hide it.
        if (progressFraction == 1.0f) {
            //Fade In
            ObjectAnimator checkmarkAnimator = ObjectAnimator.ofFloat(checkmarkImage, "alpha",
                checkmarkImage.getAlpha(), 1.0f);
            // The fade starts from the current alpha, so a checkmark already at 1 shows no change
            // and a partly faded one resumes from where it is; the fade lasts 200 ms.
            checkmarkAnimator.setDuration(200);
            animatorSet.play(checkmarkAnimator);

            animatorSet.start();
            Log.e("AnimationStarted", String.valueOf(progressFraction));
        } else {
            // Hidden at once with no animation, so a reused holder that showed a checkmark loses
            // it as soon as it is bound to incomplete data.
            checkmarkImage.setAlpha(0.0f);
        }
    }

    @Override
    public void bind(TaskTypeProgress progressViewModel) {
        // The bar is set from the fraction before the zero-total check, so an empty category still
        // shows whatever fraction the model reports.
        progressBar.setCompletionPercentage(progressViewModel.getProgressFraction());
        // A zero total means the category has no tasks: placeholder text replaces the ratio and
        // both texts turn grey.
        if (progressViewModel.getTotalCount() == 0) {
            fractionText.setText(R.string.wp_todo_progress_subtitle_no_tasks);
            fractionText.setTextColor(Color.LTGRAY);
            categoryTitleText.setTextColor(Color.LTGRAY);
        } else {
            fractionText.setText(buildFractionText(progressViewModel));
            fractionText.setContentDescription(buildAccessibilityLabel(progressViewModel));
            // Both texts are set back to black because a reused holder may have been greyed by an
            // earlier zero-total bind.
            categoryTitleText.setTextColor(Color.BLACK);
            fractionText.setTextColor(Color.BLACK);
        }

        // Runs on every bind after the text is set, so the checkmark state follows the latest
        // fraction.
        animateCheckmark(progressViewModel.getProgressFraction());
    }

    public void setTasksDueToday(int numDueToday) {
        // Only a positive count shows the badge; zero or a negative count collapses it.
        if (numDueToday > 0) {
            // Formats the count with the default locale's grouping, e.g. 1200 becomes "1,200" in
            // an English locale, before it is placed into the string resource.
            NumberFormat numberFormatter = NumberFormat.getInstance();
            String format = dueTodayText.getContext().getString(R.string.wp_todo_progress_tasks_due_today, numberFormatter.format(numDueToday));
            dueTodayText.setText(format);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            dueTodayLayout.setVisibility(View.VISIBLE);
            // Wrap-content params give the badge its size back after the 0x0 params of the hidden
            // case.
            dueTodayLayout.setLayoutParams(layoutParams);
        } else {
            // Zero width and height together with INVISIBLE make the badge take no space;
            // INVISIBLE alone would still reserve its room.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,0);
            dueTodayLayout.setLayoutParams(layoutParams);
            dueTodayLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * bind never sets the title, so callers that call bind directly keep the previous title.
     */
    public void bindProgress(TaskTypeProgress progress) {
        setCategoryTitle(progress);
        bind(progress);
    }

    public void setCategoryTitle(TaskTypeProgress progress) {
        categoryTitleText.setText(getCategoryTitle(progress));
    }

    public void setWatermarkImage(int resId) {
        watermarkImage.setImageResource(resId);
    }
}
