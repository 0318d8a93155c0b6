package epic.mychart.android.library.components;

public class ComponentHostFragment {
}
