package epic.mychart.android.library.dialogs;

public class LoadingDialogBuilder {
}
