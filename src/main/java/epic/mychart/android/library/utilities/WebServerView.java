/*
 * Base for response callbacks that keep the view and the WebServer they report on. Subclasses
 * supply the ResponseCallback methods and read both from the protected final fields that the
 * constructor sets once.
 */
package epic.mychart.android.library.utilities;

import android.view.View;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * A request callback bound to the view that shows a web server's data.
 *
 * @param <T> the type of the response
 */
public abstract class WebServerView<T> implements ResponseCallback<T> {

    protected final View view;
    protected final WebServer webServer;

    public WebServerView(View view, WebServer webServer) {
        this.view = view;
        this.webServer = webServer;
    }
}
