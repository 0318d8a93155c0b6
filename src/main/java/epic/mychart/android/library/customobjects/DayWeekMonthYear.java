package epic.mychart.android.library.customobjects;

public enum DayWeekMonthYear {
}
