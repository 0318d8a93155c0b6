package epic.mychart.android.library.customactivities;

public class CustomWebViewActivity extends TitledMyChartActivity {
}
