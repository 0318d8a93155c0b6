package epic.mychart.android.library.customactivities;

public class TitledWebViewActivity extends TitledMyChartActivity {
}
