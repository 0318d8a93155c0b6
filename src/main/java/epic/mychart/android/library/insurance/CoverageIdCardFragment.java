/*
 * Shows an insurance coverage ID card as HTML inside a WebView. newInstance stores the coverage id
 * and the optional HTML as fragment arguments. onActivityCreated either renders that HTML directly
 * or, when it is null, fetches it through InsuranceCoverageService.getIdCard and renders it on
 * success. renderContent hides the loading view and shows either the no-card text or the WebView,
 * which configureWebView fills and sets up so that links leave the page. The host must be a
 * MyChartActivity, which onAttach enforces and which receives service errors and toasts.
 */
package epic.mychart.android.library.insurance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;

import java.util.Locale;

public class CoverageIdCardFragment extends Fragment {
    private MyChartActivity hostActivity;
    /**
     * Holds the HTML to show; it is filled from the arguments or from the service response, and
     * read by renderContent and configureWebView.
     */
    private String htmlContent;

    private void renderContent() {
        // The service callback can arrive after the view is gone; with no view there is nothing to
        // update, so it returns and the HTML stays in the field.
        if (getView() == null) {
            return;
        }

        View loadingContainer = getView().findViewById(R.id.Loading_Container);
        loadingContainer.setVisibility(View.GONE);

        // Blank HTML, such as a coverage with no card, shows the no-card message instead of an
        // empty WebView.
        if(StringUtils.isBlank(htmlContent)) {
            TextView textView = getView().findViewById(R.id.wp_idCard_no_card);
            textView.setVisibility(View.VISIBLE);
        }
        else {
            WebView webView = getView().findViewById(R.id.wp_idCard);

            webView.setVisibility(View.VISIBLE);
            configureWebView(webView);
        }
    }

    private void fetchIdCard(String coverageId) {
        InsuranceCoverageService.IdCardCallback callback = new InsuranceCoverageService.IdCardCallback() {
            @Override
            public void onSuccess(CoverageHtml coverageHtml) {
                htmlContent = coverageHtml.getHtml();
                renderContent();
            }

            @Override
            public void onError(ServiceError error) {
                // On failure the loading view is left as it is, and the host activity presents the
                // error.
                hostActivity.showCallResult(error, true);
            }
        };

        InsuranceCoverageService.getIdCard(coverageId, callback);
    }

    public static CoverageIdCardFragment newInstance(String coverageId, String htmlContent) {
        CoverageIdCardFragment self = new CoverageIdCardFragment();

        Bundle arguments = new Bundle();

        arguments.putString("coverageId", coverageId);
        // A null htmlContent here is what later tells onActivityCreated to fetch the card from the
        // service.
        arguments.putString("htmlContent", htmlContent);

        self.setArguments(arguments);

        return self;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If it is a call link that we are getting, open drop down dialer with the phone # populated
                if (url.toLowerCase(Locale.US).startsWith("tel:")) {
                    //attempt to load system call app
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(dialIntent);
                    } catch (Exception e) {
                        Toast.makeText(hostActivity, R.string.wp_generic_toast_nophoneavailable, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    WebUtil.openInBrowser(getActivity(), url);
                }

                // Returning true keeps the WebView from loading the link itself, so every link
                // goes either to the dialer or to an external browser.
                return true;
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);

        // loadData reads its data like a URL, in which '#' begins a fragment, so the HTML goes
        // through WebUtil.escapeHash first.
        String data = WebUtil.escapeHash(htmlContent);

        webView.loadData(data, "text/html", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        htmlContent = getArguments().getString("htmlContent");

        if(htmlContent == null) {
            String coverageId = getArguments().getString("coverageId");

            fetchIdCard(coverageId);
        }
        else {
            renderContent();
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if(!(context instanceof MyChartActivity)) {
            throw new ClassCastException("This fragment must be hosted in a MyChartActivity activity.");
        }

        hostActivity = (MyChartActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps htmlContent and hostActivity across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_ins_coverage_id_card, container, false);
        WebView webView = rootView.findViewById(R.id.wp_idCard);

        // The WebView stays hidden until renderContent decides there is HTML to show.
        webView.setVisibility(View.GONE);

        return rootView;
    }
}
