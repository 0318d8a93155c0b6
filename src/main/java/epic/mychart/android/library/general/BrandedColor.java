package epic.mychart.android.library.general;

public enum BrandedColor {
}
