package epic.mychart.android.library.api.interfaces;

public interface IWPMyChartUrlResponse {
}
