/*
 * Opens the on-my-way web page with a custom title.
 */
package epic.mychart.android.library.onmyway;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.CustomStrings;

/**
 * Lets the patient tell the organization that they are on their way, on the web.
 */
public class WebOnMyWayActivity extends JavaScriptWebViewActivity {
    @Override
    protected void initFromIntent(Intent intent) {
        super.initFromIntent(intent);

        // Sets the button type, title and loading container before loading the page, so the fields
        // are in place when the load starts.
        buttonType = 1;
        title = CustomStrings.getString(this, CustomStrings.StringType.ON_MY_WAY_TITLE);
        loadingContainer = findViewById(R.id.Loading_Container);
        // Loads the "onmyway" page with no extra parameters.
        loadMyChartUrl("onmyway", null, true);
    }

    @Override
    protected void updateTitle() {
        // The title comes from the custom strings read in initFromIntent.
        setTitle(title);
    }
}
