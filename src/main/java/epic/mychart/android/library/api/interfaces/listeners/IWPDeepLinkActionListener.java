package epic.mychart.android.library.api.interfaces.listeners;

import java.util.Map;

import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.IWPPerson;

/**
 * Lets the host app take over deep links the library is about to open.
 */
public interface IWPDeepLinkActionListener {

    /**
     * @return true if the host app handled the deep link itself
     */
    boolean onDeepLinkInvoked(IWPDeepLink deepLink, Map<String, String> parameters);

    /**
     * @return true to let the deep link switch to the given person
     */
    boolean shouldExecuteDeepLink(IWPDeepLink deepLink, IWPPerson person);
}
