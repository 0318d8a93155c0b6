package epic.mychart.android.library.shared.ViewModels;

public class DateViewModel {
}
