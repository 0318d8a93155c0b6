/*
 * Shows screening details in a web view. handleIntent reads the "ExtraParameters" list from the
 * launching intent and takes the screen title from the parameter named "type". It then passes that
 * same list to loadMyChartUrl to load the "screeningdetails" page. The title is kept in the
 * inherited title field, which setupTitle applies later. Back navigation moves through web history
 * first and dismisses popups when there is none, and logout reports RESULT_OK before the inherited
 * logout runs.
 */
package epic.mychart.android.library.screenings;

import android.app.Activity;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.healthsummary.Screening;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Activity that displays the screenings details in a web view.
 */
public class WebScreeningsActivity extends JavaScriptWebViewActivity {

    /**
     * Returns the title for a screening, given the screening type id.
     * @param screeningType The id of the screening type.
     */
    private String getScreeningTitle(int screeningType) {
        // Turns the numeric id into an enum. Only TB and Immunizations have titles, and every
        // other type gets an empty string.
        Screening.ScreeningType screening = Screening.ScreeningType.getEnum(screeningType);
        switch (screening) {
            case TB:
                return getString(R.string.wp_screening_title_tb);

            case Immunizations:
                return getString(R.string.wp_screening_title_immhx);
            default:
                return "";
        }
    }

    @Override
    protected void logout() {
        // The result is set first so that it is already in place when the inherited logout runs.
        setResult(Activity.RESULT_OK);
        super.logout();
    }

    @Override
    protected void setupTitle() {
        setTitle(title);

    }

    /**
     * Goes back in the web view when possible, otherwise dismisses popups.
     */
    @Override
    protected void goBackInWebView() {
        if (webView.canGoBack()) {
            webView.goBack();
            backPressHandled.set(false);
        } else {
            dismissPopups();
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);

        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);

        // Reset before parsing so that a missing or unknown type leaves an empty title, not an
        // older one.
        title = "";
        if (intent != null) {
            List<Parameter> parameters = intent.getParcelableArrayListExtra("ExtraParameters");
            for (Parameter parameter : parameters) {
                if (parameter == null) {
                    continue;
                }

                // If more than one parameter is named type, the last one decides the title.
                if ("type".equals(parameter.getName())) {
                    title = getScreeningTitle(Integer.parseInt(parameter.getValue()));
                }
            }

            // The whole list, type parameter included, goes to the page request unchanged.
            loadMyChartUrl("screeningdetails", parameters, true);
        }
    }
}
