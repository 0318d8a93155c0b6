/*
 * Shows a pre-login page in a WebView, with the start URL, org id, allowed hosts and extensibility
 * flag read from the arguments that newInstance builds. onCreateView sets up the WebView and
 * attaches lazily built chrome and view clients. The view client sends each navigation through
 * shouldOverrideUrlLoading, which lets the WebView load it or hands it to the deeplink manager, a
 * local broadcast, an ACTION_VIEW intent, a browser prompt or a new web view activity. File
 * uploads run from the chrome client through the listener callbacks to fileSelectionLauncher, and
 * uploadFileChooserType carries the chosen type across the activity result.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.OrgFragment
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.core.mychartweb.MyChartChromeClient
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.IntentUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import com.brivitra.patientengagement.core.utilities.file.FileChooserType
import com.brivitra.patientengagement.core.utilities.file.FileUtil

/**
 * A fragment that displays an internal web view with special handling for MyChart-specific
 * deeplinks.
 */
class PreloginInternalWebViewFragment : Fragment(), FileUtil.FileChooserTypeSelectionListener {
    private lateinit var webView: WebView
    private lateinit var loadingView: View
    private var url: String? = null
    private var orgId: String? = null
    /**
     * Set only by the download listener when a .pdf is offered; while true, either button of the
     * launchOutsideUrl dialog also finishes the host activity.
     */
    private var isUrlPdf: Boolean = false
    /**
     * Assigned in onCreateView only when the host is an AppCompatActivity with a support action
     * bar; onReceivedIcon writes the page icon into it.
     */
    private lateinit var actionBar: ActionBar

    /**
     * Read from arguments in onCreate. When true, custom-scheme links are checked for org
     * selection and login deeplinks, and http links that stay in-app open in a new web view
     * activity.
     */
    private var isPreloginExtensibility: Boolean = false
    /**
     * URLs on these hosts are treated as external by shouldLaunchExternalPage; onCreate replaces a
     * missing array with an empty one.
     */
    private var allowedHosts: Array<String>? = arrayOf()

    /**
     * Holds the chooser type between launching the file picker and receiving its result, and is
     * cleared once the result is delivered.
     */
    private var uploadFileChooserType: FileChooserType? = null

    private fun finishOnServerError() {
        ToastUtil.makeText(context, R.string.wp_generic_error, Toast.LENGTH_SHORT).show()
        activity?.finish()
    }

    /**
     * Both clients are lazy, so each is built on first use: in onCreateView, or in an upload
     * callback if that comes first.
     */
    private val webChromeClient by lazy { makeWebChromeClient() }
    private val webViewClient by lazy { makeWebViewClient() }
    /**
     * Registered while the fragment is constructed, as AndroidX requires registration before the
     * fragment is created. The result and the stored chooser type go to the chrome client, and the
     * type is then reset.
     */
    private val fileSelectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        webChromeClient.onFileUploadActivityFinished(result, uploadFileChooserType)
        uploadFileChooserType = null
    }

    private fun makeWebChromeClient(): MyChartChromeClient<PreloginInternalWebViewFragment> {
        return object : MyChartChromeClient<PreloginInternalWebViewFragment>(this) {

            /**
             * When the page closes its window, the whole host activity finishes.
             */
            override fun onCloseWindow(window: WebView) {
                super.onCloseWindow(window)
                activity?.finish()
            }

            override fun onReceivedIcon(
                view: WebView,
                icon: Bitmap,
            ) {
                // A null context means the fragment is detached, and reading resources below would
                // then throw.
                if (context == null) {
                    return
                }
                super.onReceivedIcon(view, icon)
                actionBar.setIcon(BitmapDrawable(resources, icon))
            }

            override fun onReceivedTitle(
                view: WebView,
                title: String,
            ) {
                super.onReceivedTitle(view, title)
                // The page title becomes the activity title.
                activity?.title = title
            }
        }
    }

    private fun makeWebViewClient(): WebViewClient {
        return object : WebViewClient() {

            override fun onPageFinished(
                view: WebView,
                url: String,
            ) {
                super.onPageFinished(view, url)
                // Hides the loading overlay that onCreateView shows before the first load.
                loadingView.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                // A true result means the fragment handled the URL elsewhere, so loading is
                // stopped and true keeps the WebView from navigating.
                if (shouldOverrideUrlLoading(url)) {
                    view.stopLoading()
                    return true
                }
                return false
            }

            override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
                // If the page does not consume an Enter key, the soft keyboard is hidden using the
                // decor view's window token and focus moves down within the WebView before the
                // default handling runs.
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    val inputMethodManager =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(
                            activity?.window?.decorView?.windowToken,
                            0,
                        )
                    }
                    webView.requestFocus(View.FOCUS_DOWN)
                }
                super.onUnhandledKeyEvent(view, event)
            }
        }
    }

    private fun shouldLaunchExternalPage(url: String): Boolean {
        return url.endsWith(".txt", true) || WebUtil.isUrlAllowed(url, allowedHosts?.toList() ?: emptyList())
    }

    // Return true when the URL is handled
    private fun shouldOverrideUrlLoading(url: String): Boolean {
        // Checks run in order: a non-http scheme, then an external page, then extensibility mode.
        // Only an ordinary http(s) link that fails all three checks is left to the WebView.
        val uri = Uri.parse(url)
        // A URI without a scheme, such as a relative or malformed string, is not handled here and
        // the WebView loads it.
        val scheme = uri?.scheme ?: return false

        // The prefix check ignores case, and "https" also passes it, so only schemes such as "tel"
        // or the app's custom scheme enter this branch.
        if (!scheme.startsWith("http", true)) {
            // Check if this argument should be treated as a prelogin extensibility deeplink
            if (isPreloginExtensibility) {
                // First check for the org selection deeplink, which is handled here.
                if (uri.scheme.equals("epicmychart", true) &&
                    uri.host.equals(PreloginDeeplinkManager.OrgSelectFeature, true)
                ) {
                    // An org selection link goes to the deeplink manager with a null second
                    // argument, and the web view activity then closes.
                    PreloginDeeplinkManager.handleDeeplink(
                        context,
                        null,
                        url,
                    )
                    activity?.finish()
                    return true
                }

                // Else, check if this a prelogin extensibility scenario before other handling
                val broadcastIntent = Intent(OrgFragment.PRELOGIN_EXTENSIBILITY_BROADCAST)
                // The broadcast carries orgId so its receiver knows which organization the login
                // is for.
                broadcastIntent.putExtra(
                    ORG_ID_KEY,
                    orgId,
                )
                var capturedAuthDeeplink = false
                // For example, a "biologin" host adds START_BIOMETRIC_KEY=true, "passcode" adds
                // START_PASSCODE_KEY=true, and "openlogin" sends only the org id. Any other host
                // sets no flag and falls through to the ACTION_VIEW path.
                when {
                    WebUtil.hostMatches(url, "openlogin") -> {
                        capturedAuthDeeplink = true
                    }

                    WebUtil.hostMatches(url, "biologin") -> {
                        broadcastIntent.putExtra(START_BIOMETRIC_KEY, true)
                        capturedAuthDeeplink = true
                    }

                    WebUtil.hostMatches(url, "passcode") -> {
                        broadcastIntent.putExtra(START_PASSCODE_KEY, true)
                        capturedAuthDeeplink = true
                    }
                }
                // Context is checked first because requireContext throws when the fragment is
                // detached; in that case the link also falls through to ACTION_VIEW.
                if (capturedAuthDeeplink && context != null) {
                    val bm = LocalBroadcastManager.getInstance(requireContext())
                    bm.sendBroadcast(broadcastIntent)
                    activity?.finish()
                    return true
                }
            }

            // Else, if we didn't capture the intent for whatever reason
            // (not prelogin extensibility, or not a handled deeplink), defer to handle the intent
            // like a new deeplink.
            val extIntent = Intent(Intent.ACTION_VIEW)
            // Any installed app that handles this URI can receive it, along with read and write
            // URI grant flags.
            extIntent.data = uri
            extIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // startActivity throws when no activity resolves the intent, so the failure is caught
            // here instead of crashing the fragment.
            try {
                startActivity(extIntent)
            } catch (ex: Exception) {
                val packageName = extIntent.getPackage()
                // If the intent names a package, the user is offered its store listing; otherwise
                // a toast shows the URL that could not be opened.
                if (!StringUtils.isBlank(packageName)) {
                    launchUnknownPlayStore(packageName)
                } else {
                    ToastUtil.makeText(
                        context,
                        getString(R.string.wp_login_failed_to_open_uri, url),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            // Every non-http URL counts as handled whether or not an activity opened, so the
            // WebView never tries to load it.
            return true
        } else if (shouldLaunchExternalPage(url)) {
            // The user is asked before the URL opens outside the app, and true stops the WebView
            // from loading it meanwhile.
            launchOutsideUrl(url)
            return true
        } else if (isPreloginExtensibility) {
            // Open the URL in a new web view activity.
            startActivity(
                PreloginInternalWebViewActivity.getWebViewIntent(
                    context,
                    url,
                    allowedHosts,
                    false,
                    orgId,
                ),
            )
            return true
        }
        // Reached only outside extensibility mode, for http(s) URLs that are neither .txt nor on
        // an allowed host.
        return false
    }

    private fun launchOutsideUrl(url: String) {
        // The dialog message includes the URL so the user can see where the browser will go.
        val d: AlertUtil.AlertDialogFragment = AlertUtil.newAlertDialog(
            requireContext(),
            null,
            null,
            getString(R.string.wp_login_web_gotobrowser, url),
            false,
        )
        d.setNegativeButton(
            getString(R.string.wp_login_web_no),
        ) { _, _ -> if (isUrlPdf) activity?.finish() }
        d.setPositiveButton(getString(R.string.wp_login_web_yes)) { _, _ ->
            val intent = IntentUtil.createViewIntent(url)
            // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task instead of on top of this
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            // For a PDF download, either choice also closes the host activity.
            if (isUrlPdf) activity?.finish()
        }
        d.show(childFragmentManager, null)
    }

    private fun launchUnknownPlayStore(packageName: String?) {
        // If you can't handle the link, try and deep-link into the missing applications Google Play listing.
        val uri = Uri.parse("market://details?id=$packageName")
        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
        marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

        // Build dialogue asking if user wants to access the Google Play app.
        val d: AlertUtil.AlertDialogFragment = AlertUtil.newAlertDialog(
            requireContext(),
            null,
            getString(R.string.wp_login_generic_missingapplicationtitle_noname),
            getString(R.string.wp_login_generic_missingapplication_noname),
            false,
        )
        d.setNegativeButton(getString(R.string.wp_login_generic_missingapplication_no), null)
        // Only the positive button starts the store intent; the negative button gets no listener.
        d.setPositiveButton(
            getString(R.string.wp_login_generic_missingapplication_yes),
            { _, _ ->
                startActivity(marketIntent)
            },
        )
        d.show(childFragmentManager, null)
    }

    /**
     * Returns true when the WebView has history and steps back; false leaves back handling to the
     * host.
     */
    fun onBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments are missing, onCreate returns here and every field keeps its default, so
        // url stays null.
        checkAllTrue(arguments != null)?.let { return }
        url = requireArguments().getString(URL_KEY)
        orgId = requireArguments().getString(ORG_ID_KEY)
        isPreloginExtensibility = requireArguments().getBoolean(IS_PRELOGIN_EXTENSIBILITY, false)
        // A missing array is stored as empty, so later allowed-host checks never see null.
        allowedHosts = requireArguments().getStringArray(ALLOWED_HOSTS_KEY) ?: arrayOf()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // A null or blank URL finishes the host activity and no view is created.
        checkAllTrue(!StringUtils.isBlank(url))?.let {
            activity?.finish()
            return null
        }

        val ret = inflater.inflate(R.layout.wp_login_prelogin_webview_fragment, container, false)
        webView = ret.findViewById<WebView>(R.id.wp_webview)!!
        loadingView = ret.findViewById<View>(R.id.wp_loading_view)!!

        val appCompatActivity = activity as? AppCompatActivity
        // If there is no support action bar, the view is returned here and the WebView settings,
        // clients and initial load below are skipped.
        actionBar = appCompatActivity?.supportActionBar ?: return ret

        actionBar.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.wp_DefaultLoginBarTint)))
        activity?.window?.statusBarColor = resources.getColor(R.color.wp_DefaultLoginStatusBarTint)

        val webSettings = webView.settings
        // JavaScript and DOM storage are on and mixed content uses compatibility mode.
        // LOAD_NO_CACHE makes every load come from the network.
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient

        // Only downloads whose URL ends in .pdf (any case) are acted on; they go to the browser
        // prompt with isUrlPdf set, and other downloads are ignored.
        webView.setDownloadListener { downloadUrl, _, _, _, _ ->
            if (downloadUrl.endsWith(".pdf", true)) {
                isUrlPdf = true
                launchOutsideUrl(downloadUrl)
            }
        }
        // The overlay stays visible until onPageFinished hides it.
        loadingView.visibility = View.VISIBLE
        webView.loadUrl(url!!)
        return ret
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Requires a non-empty result with every permission granted; an empty array, as on a
        // cancelled request, counts as denied.
        val result = grantResults.isNotEmpty() && !grantResults.any { it != PackageManager.PERMISSION_GRANTED }
        if (result) {
            // The request code is read as a FileChooserType value; an unknown code is ignored.
            val chooserType = FileChooserType.fromValue(requestCode) ?: return
            onUserChoseType(chooserType)
        }
    }

    override fun onUserCanceledTypeSelection() {
        // Dismissing the type picker cancels the pending upload in the chrome client.
        webChromeClient.cancelUpload()
    }

    override fun onUserChoseType(type: FileChooserType) {
        // A null intent launches nothing and leaves uploadFileChooserType unset.
        val intent = webChromeClient.getUploadIntent(type)
        if (intent != null) {
            uploadFileChooserType = type
            fileSelectionLauncher.launch(intent)
        }
    }

    companion object {
        private const val URL_KEY = "URL_KEY"
        private const val ALLOWED_HOSTS_KEY = "ALLOWED_HOSTS_KEY"
        private const val IS_PRELOGIN_EXTENSIBILITY = "IS_PRELOGIN_EXTENSIBILITY_KEY"

        @JvmField
        var ORG_ID_KEY = "ORG_ID_KEY"

        @JvmField
        var START_PASSCODE_KEY = "START_PASSCODE_KEY"

        @JvmField
        var START_BIOMETRIC_KEY = "START_BIOMETRIC_KEY"

        @JvmStatic
        fun newInstance(
            url: String?,
            allowedHosts: Array<String>?,
            isPreloginExtensibility: Boolean?,
            orgId: String?,
        ): PreloginInternalWebViewFragment {
            val extInfoWebFragment = PreloginInternalWebViewFragment()
            val args = Bundle()
            args.putString(URL_KEY, url)
            args.putStringArray(ALLOWED_HOSTS_KEY, allowedHosts)
            // isPreloginExtensibility must not be null, because the !! operator throws a
            // NullPointerException.
            args.putBoolean(IS_PRELOGIN_EXTENSIBILITY, isPreloginExtensibility!!)
            args.putString(ORG_ID_KEY, orgId)
            extInfoWebFragment.arguments = args
            return extInfoWebFragment
        }
    }
}
