package epic.mychart.android.library.customactivities;

public class JavaScriptWebViewActivity extends TitledMyChartActivity {
}
