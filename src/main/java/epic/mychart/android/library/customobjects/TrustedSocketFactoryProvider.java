package epic.mychart.android.library.customobjects;

public class TrustedSocketFactoryProvider {
}
