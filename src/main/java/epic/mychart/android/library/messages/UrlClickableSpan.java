package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.IntentUtil;

import epic.mychart.android.library.R;

/**
 * A span that represents a hyperlink to a page outside the app.
 * Opens in browser app when clicked.
 */
public class UrlClickableSpan extends ClickableSpan {
    private final String url;

    UrlClickableSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        Intent intent = IntentUtil.createViewIntent(url);
        // Any failure to launch, such as having no browser, shows a toast instead of crashing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.wp_browserspan_cannotlaunch, Toast.LENGTH_SHORT).show();
        }
    }
}
