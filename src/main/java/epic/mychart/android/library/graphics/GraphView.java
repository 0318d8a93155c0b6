/*
 * A FrameLayout that shows a flowsheet row's readings for a period, either as a graph or as a
 * message instead. setData stores the row, period and type, and showData builds a GraphDataView
 * from FlowsheetChartBuilder series. That view is insulin, bar or line/point depending on the type
 * and the trend flag, and it replaces the previous one at index 0. For bar graphs a toggle in the
 * top end corner switches between bars and a line trend, rebuilds the view and notifies the
 * listener. resetState clears the bound data so the view can be rebound.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Date;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.trackmyhealth.FlowsheetChartBuilder;
import epic.mychart.android.library.trackmyhealth.FlowsheetInsulinRowWithReadings;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowWithReadings;

/**
 * Shows the readings of a flowsheet row for a period as a graph, or a message in place of it.
 * Bar graphs offer a toggle to show the trend of the period as a line instead.
 */
public class GraphView extends FrameLayout {

    public enum GraphType {
        LINE,
        BAR,
        POINT,
        INSULIN;

        /**
         * Returns the graph type for a graph type code of a flowsheet row: 1 line, 2 bar, 3 point.
         */
        public static GraphType getEnum(String code) {
            // Null, "1" and any unknown code give LINE; this method never returns INSULIN.
            if (code == null) {
                return LINE;
            }
            switch (code) {
                case "2":
                    return BAR;
                case "3":
                    return POINT;
                default:
                    return LINE;
            }
        }
    }

    public interface TrendToggleListener {
        void onTrendChanged(boolean isShowingTrend, String rowId);
    }

    /**
     * Notified only when the toggle is clicked while a row is bound.
     */
    public TrendToggleListener listener;

    private final TextView messageView;
    private final TextView trendToggle;
    private GraphDataView dataView;
    private boolean isTrendGraphShown;
    /**
     * Kept so that each new data view built by showData gets the same setting.
     */
    private boolean tryShowLastReadingLine;

    private FlowsheetRowWithReadings row;
    private DayWeekMonthYear period;
    private GraphType graphType;

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(ContextCompat.getColor(context, R.color.wp_graph_canvas_background));

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(ContextCompat.getColor(context, R.color.wp_graph_label));
        messageView.setVisibility(View.GONE);
        addView(messageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        trendToggle = new TextView(context);
        trendToggle.setText(R.string.wp_graph_trend_toggle);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_graph_padding);
        trendToggle.setPadding(padding, padding / 2, padding, padding / 2);
        trendToggle.setVisibility(View.GONE);
        trendToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTrendGraphShown(!isTrendGraphShown);
                if (listener != null && row != null) {
                    listener.onTrendChanged(isTrendGraphShown, row.getRowId());
                }
            }
        });
        // The toggle is added after the message view, and each data view is inserted at index 0,
        // so the toggle stays on top.
        addView(trendToggle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        // No graph type is set yet, so this hides the toggle.
        updateTrendToggle();
    }

    /**
     * Clears the graph, the message and the trend toggle, so the view can be bound again.
     */
    public void resetState() {
        // The listener and the last-reading setting are kept across a reset.
        removeDataView();
        messageView.setText(null);
        messageView.setVisibility(View.GONE);
        isTrendGraphShown = false;
        row = null;
        period = null;
        graphType = null;
        updateTrendToggle();
    }

    /**
     * Draws the readings of the row taken in the period as a graph of the given type.
     */
    public void setData(FlowsheetRowWithReadings row, DayWeekMonthYear period, GraphType graphType) {
        this.row = row;
        this.period = period;
        this.graphType = graphType;
        // The trend choice survives rebinding only for bar graphs; any other type turns it off.
        if (graphType != GraphType.BAR) {
            isTrendGraphShown = false;
        }
        messageView.setVisibility(View.GONE);
        // showData reads the period's start and end dates, so period must not be null.
        showData();
    }

    /**
     * Shows a message in place of the graph.
     */
    public void showMessage(String message) {
        removeDataView();
        // The row and period stay bound, so a later setData or toggle can bring the graph back.
        trendToggle.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public boolean hasOutOfRangeValues() {
        return dataView != null && dataView.hasOutOfRangeValues();
    }

    public boolean isTrendGraphShown() {
        return isTrendGraphShown;
    }

    /**
     * Returns true if no graph is shown or the shown graph has nothing to draw.
     */
    public boolean isDataViewEmpty() {
        return dataView == null || dataView.isEmpty();
    }

    public GraphDataView getDataView() {
        return dataView;
    }

    public void setFullHeightLayout() {
        setLayoutHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setWrapHeightLayout() {
        setLayoutHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Draws a line at the value of the last reading when set, if the graph has one.
     */
    public void setTryShowLastReadingLine(boolean tryShowLastReadingLine) {
        this.tryShowLastReadingLine = tryShowLastReadingLine;
        if (dataView != null) {
            // Also applied to the current view, not only to views built later.
            dataView.setShowLastReadingLine(tryShowLastReadingLine);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact height the view uses the default graph height, capped by an AT_MOST
        // limit. Example: a default of 200 with AT_MOST 150 gives 150, while UNSPECIFIED gives
        // 200.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int defaultHeight = getResources().getDimensionPixelSize(R.dimen.wp_graph_default_height);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                defaultHeight = Math.min(defaultHeight, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setLayoutHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Has no effect until the view has layout params, which it usually gets when added to a
        // parent.
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }

    private void setTrendGraphShown(boolean isTrendGraphShown) {
        this.isTrendGraphShown = isTrendGraphShown;
        // Without a bound row only the flag changes; the next setData for a bar row then honours
        // it.
        if (row != null) {
            showData();
        }
    }

    private void showData() {
        removeDataView();
        Date startDate = period.getStartDate();
        double startX = startDate.getTime();
        double endX = period.getEndDate().getTime();
        Context context = getContext();

        // INSULIN draws insulin only for an insulin row; with any other row it falls through to a
        // line graph.
        if (graphType == GraphType.INSULIN && row instanceof FlowsheetInsulinRowWithReadings) {
            InsulinSeries series = FlowsheetChartBuilder.createInsulinSeries((FlowsheetInsulinRowWithReadings) row, startDate);
            dataView = new InsulinGraphView(context, series, startX, endX);
        } else if (graphType == GraphType.BAR && !isTrendGraphShown) {
            BarSeries series = FlowsheetChartBuilder.createBarSeries(row, startDate);
            dataView = new BarGraphView(context, series, startX, endX);
        } else {
            LineSeries[] series = FlowsheetChartBuilder.createLineSeries(row, startDate);
            // A point graph uses the line view with its point flag set.
            dataView = new LineGraphView(context, series, graphType == GraphType.POINT, startX, endX);
        }

        dataView.setShowLastReadingLine(tryShowLastReadingLine);
        // Index 0 puts the graph beneath the message and the toggle.
        addView(dataView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateTrendToggle();
    }

    private void removeDataView() {
        if (dataView != null) {
            removeView(dataView);
            dataView = null;
        }
    }

    private void updateTrendToggle() {
        // The toggle shows only for a bar graph that has a data view; it takes the line colour
        // while the trend is shown.
        if (graphType == GraphType.BAR && dataView != null) {
            trendToggle.setVisibility(View.VISIBLE);
            trendToggle.setTextColor(isTrendGraphShown
                    ? ContextCompat.getColor(getContext(), R.color.wp_graph_line)
                    : ContextCompat.getColor(getContext(), R.color.wp_graph_label));
        } else {
            trendToggle.setVisibility(View.GONE);
        }
        trendToggle.setSelected(isTrendGraphShown);
    }
}
