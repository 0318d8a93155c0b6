package epic.mychart.android.library.passcode;

public class PasscodeSettingActivity {
}
