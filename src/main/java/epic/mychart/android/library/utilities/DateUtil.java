package epic.mychart.android.library.utilities;
public class DateUtil { public enum DateFormatType {} public enum DateFormatStyle {} public enum DateFormatStringType {} }
