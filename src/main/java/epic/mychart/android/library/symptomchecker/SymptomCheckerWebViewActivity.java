package epic.mychart.android.library.symptomchecker;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIActivity;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewJsBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The SymptomCheckerWebViewActivity is used for displaying the Symptom Checker through a webpage.
 */
public class SymptomCheckerWebViewActivity extends JavaScriptWebViewActivity
{
    private boolean hasTreeId = false;

    /**
     * Overriden to handle when a deep link URL requires navigating to a native page.
     * @param url The deep link URL.
     * @return True if the URL was handled and the WebView shouldn't handle it, otherwise false if the WebView should handle it.
     */
    @Override
    protected boolean openPdfIfNeeded(Uri url)
    {
        // Matching below runs on the lowercased URL, so path checks like "visitslist" are
        // case-insensitive, while csn is still read from the URL as given.
        String strUrl = url.toString().toLowerCase();
        String csn = url.getQueryParameter("csn");
        // The provider bio check runs first, so a bio link is handled even when it also names a
        // visit page.
        if (tryOpenProviderBio(strUrl))
        {
            return true;
        }

        // The providerbio=true pair is stripped before the substring checks so that it never
        // itself causes a match against the page names below.
        String urlWithoutProviderBioQuery = UrlUtil.removeQueryParameter(Uri.parse(strUrl), "providerbio", "true").toString();
        if (urlWithoutProviderBioQuery.contains("visitslist"))
        {
            Intent intent = AppointmentsFragment.makeIntent(this);
            startActivity(intent);
            return true;
        }
        if (urlWithoutProviderBioQuery.contains("visitdetails"))
        {
            // csn may be null if the link has no csn parameter; it is passed through unchanged.
            startActivity(FutureAppointmentFragment.getIntentForCsn(this, csn, true, null, null, null));
            return true;
        }
        if (urlWithoutProviderBioQuery.contains("echeckin"))
        {
            Intent intent = WPAPIActivity.makeIntentForActivity(new WPAPIActivityIdentifier.EcheckIn(csn, true), this);
            startActivity(intent);
            return true;
        }
        // With a tree id, returning to the start page ends the session
        if (hasTreeId)
        {
            // Only with a tree id does returning to the start page or plain inside.asp end the
            // session; without one those links load normally.
            if ("symptomchecker".equalsIgnoreCase(url.getLastPathSegment()))
            {
                logout();
                return true;
            }
            else if ("inside.asp".equalsIgnoreCase(url.getLastPathSegment()) && url.getQueryParameter("mode") == null)
            {
                logout();
                return true;
            }
        }

        // This opens a message details screen
        Set<String> names = url.getQueryParameterNames();
        if (names.contains("mode"))
        {
            // names.contains("mode") guarantees a value is present, so the toLowerCase call has
            // something to act on.
            String mode = url.getQueryParameter("mode").toLowerCase();

            // let's check for the emid
            if ("messages".equals(mode) && names.contains("emid"))
            {
                // now let's get the message id
                String messageId = url.getQueryParameter("emid");
                // A bare emid with no value gives null here, and the link is then left to the
                // WebView.
                if (messageId != null)
                {
                    // open up the details screen for this message
                    openMessageDetails(messageId);
                    return true;
                }
            }
        }

        // False lets the WebView load the URL itself.
        return false;
    }

    /**
     * Dismisses visible lightbox dialogs, or goes back if no popup is found.
     */
    @Override
    protected void dismissPopups()
    {
        // The listener must be set before the script runs, because the page reports the popup
        // count back through Android.findElement.
        jsBridge.setElementListener(new WebViewJsBridge.ElementListener()
        {
            @Override
            public void onElementFound()
            {
                // Clicking each visible overlay closes its lightbox; if the script throws, the
                // page window is closed instead.
                runJavaScript("javascript:(function(){try{$(\".lightbox_overlay:visible\").each(function(index){$(this).click();});}" +
                        "catch(err){Android.closeWindow();}})()");
            }

            @Override
            public void onElementNotFound()
            {
                // Element callbacks may arrive off the UI thread, and WebView navigation has to
                // happen on it.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (webView.canGoBack())
                        {
                            webView.goBack();
                            // Going back inside the WebView consumes the press, so the back-press
                            // flag is reset to allow the next press to be handled again.
                            backPressHandled.set(false);
                        }
                        else
                        {
                            SymptomCheckerWebViewActivity.this.goToPreviousStep();
                        }
                    }
                });
            }
        });

        runJavaScript("javascript:(function(){Android.findElement(document.getElementsByClassName('Popup').length);})()");
    }

    /**
     * Launches the message details activity for a message
     *
     * @param messageId The ID of the message to get details for
     */
    public void openMessageDetails(String messageId)
    {
        // build our url and launch it using deep link router
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("messageid", messageId);
        // Messages opened from here are always flagged as encrypted IDs.
        parameters.put("isencrypted", Boolean.toString(true));
        DeepLinkRouter.executeUrl(this, DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.MESSAGE_DETAILS, parameters));
    }

    @Override
    protected void updateTitle()
    {
        setTitle(title);
    }

    @Override
    protected void logout()
    {
        // The page's close hook is given the chance to finish before the session ends;
        // super.logout runs only from the result callback.
        webView.evaluateJavascript("$$WPSelfTriageUtil.OnMobileClose()", new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String s)
            {
                SymptomCheckerWebViewActivity.super.logout();
            }
        });
    }

    @Override
    protected void goBackInWebView()
    {
        // For the Symptom Checker, going back dismisses popups.
        dismissPopups();
    }

    /**
     * Sets up the page and loads the symptom checker URL with its parameters.
     */
    @Override
    protected void setup(Intent intent)
    {
        super.setup(intent);
        // setup sets buttonType, title and loadingContainer after super.setup, so these values
        // replace any the base class set.
        buttonType = 1;
        title = BaseFeatureType.SYMPTOMCHECKER.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // When we call loadMyChartUrl we need to add the parameter
        List<Parameter> urlParameters = new ArrayList<Parameter>();
        // This flag is always sent, whatever extras the intent carries.
        urlParameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isTelehealthEnabled())));

        // And check for one of our specific parameters
        if (getIntent() != null && getIntent().hasExtra("queryparameters"))
        {
            List<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
            if (parameters != null)
            {
                for (Parameter parameter : parameters)
                {
                    // Save the tree id if one exists.
                    if ("treeid".equalsIgnoreCase(parameter.getName()))
                    {
                        urlParameters.add(new Parameter("treeid", parameter.getValue()));
                        // Recorded so that openPdfIfNeeded treats the start page as the end of the
                        // session.
                        hasTreeId = true;
                    }
                    // Save the title if one exists.
                    else if ("title".equalsIgnoreCase(parameter.getName()))
                    {
                        title = parameter.getValue();
                    }
                }
            }
        }

        loadMyChartUrl("symptomchecker", urlParameters, true);
    }
}
