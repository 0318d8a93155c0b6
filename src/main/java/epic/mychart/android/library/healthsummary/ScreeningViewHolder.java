/*
 * Binds one screening row. The title and instructions come from the screening's own text when
 * present, otherwise from built-in strings chosen by type and status. An action button appears
 * only for actionable screenings. Tapping it opens the web screening activity from the health
 * summary activity, passing the screening type and any template as parameters.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.screenings.WebScreeningsActivity;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * Screening template viewholder in health summary list recycler view
 */
public class ScreeningViewHolder extends HealthSummaryViewHolder {

    private TextView screeningTitleView;
    private TextView instructionsView;
    private BottomButton actionButton;

    public ScreeningViewHolder(View itemView) {
        super(itemView);

        this.screeningTitleView = itemView.findViewById(R.id.wp_title_screening);
        this.instructionsView = itemView.findViewById(R.id.wp_instructions_screening);
        this.actionButton = itemView.findViewById(R.id.wp_screening_action_button);
    }

    private void setButtonText(Screening screening, Context context) {
        String buttonText = "";
        // Only NotStarted and DocumentationRequired have button text; any other status sets an
        // empty label.
        switch (screening.getStatus()) {
            case NotStarted:
                buttonText = context.getString(R.string.wp_screening_button_start);
                break;
            case DocumentationRequired:
                buttonText = context.getString(R.string.wp_screening_button_docs_required);
                break;
            default:
                break;
        }

        this.actionButton.setText(buttonText);
    }

    private void setInstructions(Screening screening, Context context) {
        String instructions = "";
        // The screening's own instructions win; e.g. an Immunizations screening with none and
        // status DocumentationSubmitted gets its built-in submitted text, while any status other
        // than NotStarted and DocumentationSubmitted leaves the text empty.
        if (!StringUtil.isNullOrEmpty(screening.getInstructions())) {
            instructions = screening.getInstructions();
        } else if (screening.getType() == Screening.ScreeningType.Immunizations) {
            switch (screening.getStatus()) {
                case NotStarted:
                    instructions = context.getString(R.string.wp_screening_instructions_immhx_1);
                    break;
                case DocumentationSubmitted:
                    instructions = context.getString(R.string.wp_screening_instructions_immhx_3);
                    break;
                default:
                    break;
            }
        } else {
            // Every type other than Immunizations uses the TB strings, one for each of five
            // statuses; any remaining status leaves the text empty.
            switch (screening.getStatus()) {
                case NotStarted:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_1);
                    break;
                case DocumentationSubmitted:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_3);
                    break;
                case DocumentationRequired:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_2);
                    break;
                case FollowUpNeeded:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_4);
                    break;
                case Completed:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_5);
                    break;
                default:
                    break;
            }
        }

        this.instructionsView.setText(instructions);
    }

    private void setTitle(Screening screening, Context context) {
        String title = "";
        // The screening's own title wins; otherwise TB and Immunizations types get built-in
        // titles, and any other type gets an empty title.
        if (!StringUtil.isNullOrEmpty(screening.getTitle())) {
            title = screening.getTitle();
        } else {
            switch (screening.getType()) {
                case TB:
                    title = context.getString(R.string.wp_screening_title_tb);
                    break;
                case Immunizations:
                    title = context.getString(R.string.wp_screening_title_immhx);
                    break;
                default:
                    break;
            }
        }

        this.screeningTitleView.setText(title);
        // The accessibility text fills the banner summary format with the title and an empty
        // second argument.
        this.screeningTitleView.setContentDescription(context.getString(R.string.wp_screening_accessibility_banner_summary, title, ""));
    }

    private void startWebScreening(Screening screening, Context context) {
        // The context must be a HealthSummaryActivity, because the cast throws otherwise; the
        // result comes back to that activity under request code 1.
        HealthSummaryActivity hsa = (HealthSummaryActivity) context;
        Intent webScreeningIntent = new Intent(context, WebScreeningsActivity.class);
        ArrayList<Parameter> extra_params = new ArrayList<>();
        // The type is sent as the decimal string of its integer value; the template parameter is
        // added only when it is non-empty.
        extra_params.add(new Parameter("type",
                Integer.toString(screening.getType().getValue())));

        String template = screening.getTemplate();
        if (!StringUtil.isNullOrEmpty(template)) {
            extra_params.add(new Parameter("template", template));
        }
        // The parameters travel under the ExtraParameters key as a parcelable list.
        webScreeningIntent.putParcelableArrayListExtra("ExtraParameters", extra_params);
        hsa.startActivityForResult(webScreeningIntent, 1);
    }

    public void bind(Screening screening, Context context) {
        // Each part is rewritten on every bind, with empty strings for unmatched cases, so
        // recycled rows drop the previous screening's title and instructions.
        setTitle(screening, context);
        setInstructions(screening, context);
        bindActionButton(screening, context);
    }

    public void bindActionButton(Screening screening, Context context) {
        // Non-actionable screenings hide the button; actionable ones get their text and a listener
        // that captures this screening and context.
        boolean screeningAvailable = screening.isActionable();
        if (screeningAvailable) {
            setButtonText(screening, context);
            View.OnClickListener onClickAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startWebScreening(screening, context);
                }
            };

            this.actionButton.setOnClickListener(onClickAction);

            this.actionButton.setVisibility(View.VISIBLE);
        } else {
            this.actionButton.setVisibility(View.GONE);
        }
    }
}
