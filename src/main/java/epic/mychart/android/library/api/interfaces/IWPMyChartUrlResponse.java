/*
 * A portal URL together with what a web view needs to open it: the list of hosts it may navigate
 * to, and URI-encoded form data to post when isSsoPost is true.
 */
package epic.mychart.android.library.api.interfaces;

import java.util.List;

/**
 * A URL that opens a web page of the portal, with what a web view needs to open it.
 */
public interface IWPMyChartUrlResponse {
    /**
     * @return the hosts the web view may navigate to
     */
    List<String> getAllowedHosts();

    String getMyChartUrl();

    /**
     * @return the form data to post to the URL, URI encoded, when {@link #isSsoPost()} is true
     */
    String getUriEncodedSsoPostData();

    boolean isSsoPost();
}
