package epic.mychart.android.library.graphics;

public class GraphView {
}
