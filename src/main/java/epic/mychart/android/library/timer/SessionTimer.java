package epic.mychart.android.library.timer;

public class SessionTimer {
}
