package epic.mychart.android.library.clinical;

public class Goal {
}
