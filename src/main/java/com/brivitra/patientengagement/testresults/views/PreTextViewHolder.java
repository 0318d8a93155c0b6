/*
 * Shows a leading block of text in a RecyclerView row, and shows a themed "show more" button only
 * when that text ends in an ellipsis. bind sets the text and the button label, then registers a
 * one-shot global layout listener. When layout runs, the listener checks the last line for
 * ellipsis. It then either hides the button, or wires both the button and the text so that a tap
 * passes the whole text to the TestResultsListener. The check must wait for layout because the
 * text view has no line layout to inspect before then.
 */
package com.brivitra.patientengagement.testresults.views;

import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.interfaces.TestResultsListener;

public class PreTextViewHolder extends RecyclerView.ViewHolder {

    private final TextView preTextView;
    private final Button showMoreButton;

    public PreTextViewHolder(View itemView) {
        super(itemView);
        preTextView = itemView.findViewById(R.id.wp_testresults_pretext);
        showMoreButton = itemView.findViewById(R.id.wp_testresults_pretext_showmorebutton);
    }

    /**
     * Each call registers a new listener, and each listener removes itself on its first layout
     * pass, so the check runs once per bind.
     */
    public void bind(final String preText, final TestResultsListener listener) {
        preTextView.setText(preText);

        showMoreButton.setText(R.string.wp_generic_show_more);
        // Without a current theme, the button keeps the text color from its layout.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            showMoreButton.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.LINK_COLOR));
        }

        ViewTreeObserver vto = preTextView.getViewTreeObserver();
        // Runs once the text has been laid out, so its measured size is known
        vto.addOnGlobalLayoutListener(new ShowMoreLayoutListener(this, listener, preText));
    }

    /**
     * Shows the "show more" button only when the laid-out text is cut off; tapping it hands the
     * whole text to the listener.
     */
    static class ShowMoreLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final PreTextViewHolder holder;
        private final TestResultsListener listener;
        private final String preText;

        ShowMoreLayoutListener(PreTextViewHolder holder, TestResultsListener listener, String preText) {
            this.holder = holder;
            this.listener = listener;
            this.preText = preText;
        }

        @Override
        public void onGlobalLayout() {
            TextView textView = holder.preTextView;
            // Removed before anything else so later layout passes, including the one caused by the
            // visibility change below, don't run this check again.
            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            Layout layout = textView.getLayout();
            // Only the last line is checked: ellipsized characters there mark text that was cut
            // off. A null layout or zero lines counts as not cut off, so the button is hidden.
            boolean isTruncated = layout != null && layout.getLineCount() > 0
                    && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
            Button button = holder.showMoreButton;
            if (!isTruncated) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            // Shared by the button and the text view, so tapping either one opens the full text.
            // With a null listener, a tap does nothing.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTextSelected(preText);
                    }
                }
            };
            button.setOnClickListener(clickListener);
            textView.setOnClickListener(clickListener);
        }
    }
}
