/*
 * Lays out a list of test components as result rows inside a flat card. Components keep their
 * original order but are split into two groups. Graphable ones are drawn first with the graph row
 * view, and the rest follow as plain rows, with dividers from the shared layout helper.
 * isGraphable decides the split from the numeric value and the reference range.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import epic.mychart.android.library.testresults.views.TestResultDetailItemPlainComponent;

import java.util.ArrayList;

public class TestResultDetailComponentsSection extends TestResultDetailSection<ArrayList<TestComponent>> {

    public TestResultDetailComponentsSection(ArrayList<TestComponent> data, TestResultDetailActionListener listener) {
        super(data, listener);
    }

    @Override
    public boolean isAvailable() {
        // An empty component list hides the whole section.
        return detail.size() > 0;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_results_row_title);
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    protected View createContent(Context context) {
        ArrayList<TestComponent> graphableComponents = new ArrayList<>();
        ArrayList<TestComponent> unGraphableComponents = new ArrayList<>();
        for (TestComponent tc : detail) {
            if (isGraphable(tc)) {
                graphableComponents.add(tc);
            } else {
                unGraphableComponents.add(tc);
            }
        }

        LinearLayout layout = createLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The counter lets only the final graphable row be marked as last; the plain rows that
        // follow are never marked.
        int i = 0;
        for (TestComponent tc : graphableComponents) {
            i++;
            TestResultDetailItemGraphableComponent row = new TestResultDetailItemGraphableComponent(context);
            row.setComponent(tc);
            if (i == graphableComponents.size()) {
                row.markAsLastItem();
            }
            layout.addView(row, params);
        }

        for (TestComponent component : unGraphableComponents) {
            TestResultDetailItemPlainComponent row = new TestResultDetailItemPlainComponent(context);
            row.setComponent(component);
            layout.addView(row, params);
        }

        CardView cardView = new CardView(context);
        // Zero radius gives the card square corners.
        cardView.setRadius(0);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.addView(layout, CardView.LayoutParams.MATCH_PARENT, CardView.LayoutParams.WRAP_CONTENT);

        return cardView;
    }

    // A component is graphable when it has a valid reference range and its value is not too far outside of it
    private boolean isGraphable(TestComponent component) {
        // A NaN value, high or low makes the component plain. So does a high at or below the low,
        // which keeps range positive for the checks below.
        if (Double.isNaN(component.getNumericValue()) || Double.isNaN(component.getNumericHigh()) || Double.isNaN(component.getNumericLow())) {
            return false;
        } else if (component.getNumericHigh() <= component.getNumericLow()) {
            return false;
        }

        double range = component.getNumericHigh() - component.getNumericLow();
        // For a value inside the range, the span needed is half the range, which always passes the
        // limit of four ranges.
        double graphMinimumRange = 0.25 * range + 0.25 * range;
        // Outside the range, the span is the distance past the nearer bound plus a quarter range.
        // With low 10 and high 20 (range 10), a value of 55 needs 35 + 2.5 = 37.5, within the
        // limit of 40, so it is graphed. A value of 60 needs 42.5 and is shown plain.
        if (component.getNumericValue() > component.getNumericHigh()) {
            graphMinimumRange = (component.getNumericValue() - component.getNumericHigh()) + 0.25 * range;
        } else if (component.getNumericValue() < component.getNumericLow()) {
            graphMinimumRange = (component.getNumericLow() - component.getNumericValue()) + 0.25 * range;
        }

        // Equivalently, the value may lie at most 3.75 ranges beyond either bound to be graphable.
        return graphMinimumRange <= 4 * range;
    }
}
