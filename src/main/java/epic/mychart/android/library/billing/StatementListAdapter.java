/*
 * Binds billing statements to list rows. Each row shows the statement date as its title, the
 * balance as currency, and an unread indicator. Unviewed statements are drawn in bold, marked
 * unread and given a different spoken description. createViewHolder looks up a row's views once,
 * and bindViewHolder fills them for each position, optionally taking over the row's click
 * handling.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.BaseListAdapter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StreamUtil;

import java.util.List;

/**
 * A {@link BaseListAdapter} class for displaying statements in a list.
 */

public class StatementListAdapter extends BaseListAdapter<Statement> {

    /**
     * Fixed at construction. When false, every bound row is made to handle clicks itself.
     */
    private final boolean clickable;

    /**
     * Constructor for a StatementListAdapter
     *
     * @param context The activity's context.
     * @param res The layout resource ID for a list item.
     * @param statementsList The list of statements to be displayed.
     * @param isEnabled Whether the items keep their default click handling.
     */
    public StatementListAdapter(Context context, int res, List<Statement> statementsList, boolean isEnabled) {
        super(context, res, statementsList);
        this.clickable = isEnabled;
    }

    @Override
    protected Object createViewHolder(View view) {
        StatementViewHolder holder = new StatementViewHolder();
        holder.indicator = (UnreadIndicatorView) view.findViewById(R.id.StatementListItem_ReadIndicator);
        holder.titleView = (TextView) view.findViewById(R.id.StatementListItem_Title);
        holder.amountView = (TextView) view.findViewById(R.id.StatementListItem_Amount);
        holder.itemView = view;
        return holder;
    }

    @Override
    protected void bindViewHolder(int position, Statement item, Object holder, Context context) {
        StatementViewHolder statementViewHolder = (StatementViewHolder) holder;

        // The row view is marked clickable and its background removed, so the row takes the touch
        // itself and draws no background. Because the flag never changes, recycled rows never need
        // this undone.
        if (!clickable) {
            statementViewHolder.itemView.setClickable(true);
            statementViewHolder.itemView.setBackgroundResource(0);
        }
        // The indicator is optional in the row layout and is skipped when absent. The title and
        // amount views are used without checks, so they must exist.
        if (statementViewHolder.indicator != null) {
            statementViewHolder.indicator.setStyle(UnreadIndicatorView.UnreadIndicatorStyle.BILLING_STATEMENT);
            statementViewHolder.indicator.setUnread(!item.isViewed());
        }

        // Set the statement title
        String titleText = DateUtil.formatDate(getContext(), item.getDate(), DateUtil.DateFormatType.MEDIUM);

        statementViewHolder.titleView.setText(titleText);
        statementViewHolder.titleView.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
        // Unread statements use a different accessibility string, and both strings are formatted
        // with the same date title.
        int voiceOverRes = item.isViewed() ? R.string.wp_billing_voiceover_statement_title : R.string.wp_billing_voiceover_statement_title_unread;
        statementViewHolder.titleView.setContentDescription(getContext().getString(voiceOverRes, titleText));

        // Set the statement amount
        statementViewHolder.amountView.setText(StreamUtil.formatCurrency(item.getBalance()));
        statementViewHolder.amountView.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
    }

    private static class StatementViewHolder {
        UnreadIndicatorView indicator;
        TextView titleView;
        TextView amountView;
        View itemView;
    }
}
