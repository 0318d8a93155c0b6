package epic.mychart.android.library.deeplink;

public class DeepLinkDataLoader {
}
