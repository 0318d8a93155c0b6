/*
 * Keeps one shared SamlSessionManager instance that holds what is needed to end a SAML session
 * later: a logout base URL, per-domain cookie strings, a token and an IdP name. cacheSamlCookies
 * replaces that instance and records cookies from the platform CookieManager. As it does so, it
 * writes a filtered subset per organization to SharedPreferences for later logins, and
 * getStoredCookiesForSAML reads that subset back. setLogoutDomainAndSkipCache is the other way to
 * start a session: it records only a logout URL and keeps no cookies. logoutOfSamlSession writes
 * the cached cookies back, then loads the logout page in an off-screen WebView. When a navigation
 * reaches default.asp with action=logout, it notifies the listener and sets the shared instance to
 * null. Static fields for tried-login domains, the external logout URL and the IdP name live
 * outside the instance, so they survive its replacement.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SamlSessionManager
{
    /**
     * Called when a logout ends. It is also called at once when no instance exists or a logout is
     * already running on the current instance.
     */
    public interface ISamlLogoutListener
    {
        void onComplete();
    }

    /**
     * Suffix added to a key prefix to form the SharedPreferences key, e.g. prefix "org1" gives
     * "org1PERSISTEDCOOKIESKEY". Writers use the organization identifier as the prefix and readers
     * use samlLoginName, so both must pass the same string.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String SAML_LOGIN_PERSISTED_COOKIES_KEY = "PERSISTEDCOOKIESKEY";

    /**
     * The last path segment which, together with action=logout in the query, marks the logout as
     * finished in isFullyLoggedOut.
     */
    private static final String DEFAULT_PAGE = "default.asp";

    /**
     * Appended as written to _logoutDomain when useHomeLogout is true; otherwise SAML_LOGOUT_PATH
     * is used.
     */
    private static final String HOME_LOGOUT_PATH = "/Home/Logout";
    private static final String SAML_LOGOUT_PATH = "/Authentication/SAML/Logout";
    /**
     * SharedPreferences file that holds the persisted cookie sets, one per key.
     */
    private static final String SAML_SHARED_PREFS = "SAMLSession";

    private static final String ACTION_KEY_IN_URL = "action";
    private static final String ACTION_LOGOUT_VALUE = "logout";

    
    /**
     * Created eagerly, replaced by cacheSamlCookies and setLogoutDomainAndSkipCache, and set to
     * null when a logout finishes. While it is null, the token setter is ignored, getters fall
     * back or return null, and logoutOfSamlSession only fires the listener.
     */
    private static SamlSessionManager _instance = new SamlSessionManager();
    
    // Set of urls that have tried to login via SAML.
    private static final Set<String> domainTriedLogin = new HashSet<String>();
    /**
     * Set by cacheExternalLogoutUrl; null until then and after clearExternalLogoutUrl.
     */
    private static String _externalJumpLogoutUrl = null;


    /**
     * Maps a domain to its raw cookie header string as CookieManager returned it, e.g. "a=1; b=2".
     * The value may be null for the cookieDomain entry.
     */
    private final Map<String, String> _domainCookies;
    /**
     * Base URL the logout path is appended to. A blank value means logoutOfSaml has no session to
     * end and only fires the listener.
     */
    private String _logoutDomain;
    /**
     * Holds the off-screen WebView built by the most recent logoutOfSaml, keeping it referenced
     * while its pages load.
     */
    private WebView _webViewReference;
    /**
     * Read only by fireListener; the WebViewClient calls the listener it captured instead of going
     * through this weak reference.
     */
    private WeakReference<ISamlLogoutListener> _listener;
    /**
     * Set just before logoutOfSaml and never reset on an instance. Only replacing the singleton
     * allows another logout.
     */
    private boolean _isCurrentlyLoggingOut;
    /**
     * True only through setLogoutDomainAndSkipCache. Cookies are then neither cached in memory nor
     * replayed, and hasSessionToClear needs only a logout domain.
     */
    private boolean canSkipCache;
    private String cachedSamlToken;
    private String _idpName;

    /**
     * Static copy of the IdP name, so it outlives replacement or clearing of the instance, which
     * resets _idpName.
     */
    private static String cachedIdpName;



    /**
     * Store the external ehr token for later web service usage.
     */
    public static void setSamlToken(String token) {
        // After a finished logout sets the instance to null, the token is silently dropped until a
        // new instance is created.
        if (_instance == null) {
            return;
        }
        _instance.cachedSamlToken = token;
    }

    public static String getSamlToken() {
        if (_instance == null) {
            return null;
        }
        return _instance.cachedSamlToken;
    }

    public static void setIdpNameForSAMLSession(String idpName){
        cachedIdpName = idpName;
        //If _instance is null, store the idpName in a static field and return
        //If _instance is not null, the idpName will be set to the private field.
        if (_instance == null) {
            return;
        }
        _instance.setIdpName(idpName);
    }

    public static String getIdpNameForSAMLSession(){
        //If _instance is null or holds no idpName, return the idpName from the static field
        //Otherwise, return the idpName from the private field.
        if (_instance == null || _instance.getIdpName() == null) {
            return cachedIdpName;
        }
        return _instance.getIdpName();
    }

    /**
     * Returns a fresh HashSet copy, because the set SharedPreferences returns must not be
     * modified. A missing key yields the HashSet default and so an empty copy.
     */
    public static Set<String> getStoredCookiesForSAML(Context context, String samlLoginName)
    {
        SharedPreferences prefs = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE);
        Set<String> storedCookies = prefs.getStringSet(samlLoginName + SAML_LOGIN_PERSISTED_COOKIES_KEY, new HashSet<String>());
        
        // Any set that is not a HashSet is replaced with an empty set rather than copied.
        if (storedCookies instanceof HashSet<?>)
        {
            storedCookies = new HashSet<String>(storedCookies);
        }
        else
        {
            storedCookies = new HashSet<String>();
        }
        return storedCookies;
    }
    
    
    /**
     * Replaces the instance first, because storeCookiesForDomainsToPersistentStorage reads
     * _instance.canSkipCache. A new instance has it false, so every non-null logout-domain cookie
     * string is also cached in memory here.
     */
    public static void cacheSamlCookies(@NonNull Context context, @NonNull List<String> samlLogoutDomains, String cookieDomain, String logoutDomain, IPEOrganization org)
    {
        _instance = new SamlSessionManager();
        CookieManager cm = CookieManager.getInstance();
        
        _instance._domainCookies.clear();

        storeCookiesForDomainsToPersistentStorage(context, samlLogoutDomains, org);
        
        // getCookie may return null; that null is stored and later skipped by logoutOfSaml. This
        // entry overwrites any entry for the same domain made by the loop above.
        String cookies = cm.getCookie(cookieDomain);
        _instance._domainCookies.put(cookieDomain, cookies);
        _instance._logoutDomain = logoutDomain;

    }


    
    public static void cacheExternalLogoutUrl(String urlFromLoginUrl) {
        String lowercase = urlFromLoginUrl.toLowerCase();
        int indexOfKey = lowercase.indexOf("/authentication/saml/login");
        _externalJumpLogoutUrl = lowercase.substring(0, indexOfKey) + "/Authentication/Saml/Logout";
    }

    public static void clearExternalLogoutUrl() { _externalJumpLogoutUrl = null; };

    public static String getExternalLogoutUrl() { return _externalJumpLogoutUrl; };




    /**
     * Each write replaces the whole set under the organization key. When several domains pass
     * getCookiesToPersist, only the last domain's cookies remain, and null or empty results leave
     * the stored set untouched.
     */
    private static void storeCookiesForDomainToPersistentStorage(@NonNull Context context, @NonNull IPEOrganization orgInfo, @NonNull String domain, @NonNull String strCookies)
    {
        ArrayList<String> cookies = getCookiesToPersist(orgInfo, domain, strCookies);
        if (cookies != null && cookies.size() > 0)
        {
            SharedPreferences.Editor prefs = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE).edit();
            
            prefs.putStringSet(orgInfo.getIdentifier() + SAML_LOGIN_PERSISTED_COOKIES_KEY, new HashSet<String>(cookies));
            // commit writes synchronously, so the set is on disk before the next domain is
            // processed.
            prefs.commit();
        }
    }
    
    /**
     * Expects _instance to be non-null, as cacheSamlCookies ensures before calling it. The old
     * persisted set is removed first, so a login whose domains no longer match leaves no stale
     * cookies behind.
     */
    public static void storeCookiesForDomainsToPersistentStorage(@NonNull Context context, @NonNull List<String> samlLogoutDomains, IPEOrganization org)
    {
        CookieManager cm = CookieManager.getInstance();
        
        SharedPreferences.Editor prefs = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE).edit();
        prefs.remove(org.getIdentifier() + SAML_LOGIN_PERSISTED_COOKIES_KEY);
        prefs.commit();
        
        for (String domain : samlLogoutDomains)
        {
            String strCookies = cm.getCookie(domain);
            if (strCookies == null)
            {
                continue;
            }
            else if (!_instance.canSkipCache)
            {
                // we are allowed to cache the session - logout will use the cached cookies we store in memory
                _instance._domainCookies.put(domain, strCookies);
            }
            
            IAuthenticationComponentHostingApplication.getInstance();
            //Save the cookies needed for later SAML logins
            storeCookiesForDomainToPersistentStorage(context, org, domain, strCookies);
        }
    }
    
    /**
     * Returns null when the organization names no persist domain, when the domain's host differs
     * from it (case-insensitive), or when no cookie names are wanted; otherwise it returns a list,
     * possibly empty. domain must be a full URL, since URI.create throws on bad syntax and getHost
     * needs a scheme. Example: "a=1; b=2; c" with names ["b","c"] splits into "a=1", " b=2" and "
     * c", whose trimmed names are a, b and c, giving ["b=2","c"].
     */
    public static ArrayList<String> getCookiesToPersist(@NonNull IPEOrganization orgInfo, @NonNull String domain, @NonNull String rawCookies)
    {
        String domainForPersisting = orgInfo.getSamlLoginDomainToUseForCookiesToPersist();
        if (StringUtils.isBlank(domainForPersisting))
        {
            return null;
        }
        else
        {
            final URI uri = URI.create(domain);
            String rawDomain = uri.getHost();
            if (!StringUtils.areEqualIgnoreCase(rawDomain, domainForPersisting))
            {
                return null;
            }
            else
            {
                // Only the cookies the organization asks for are kept for later SAML logins
                ArrayList<String> desiredCookies = orgInfo.getSamlLoginCookiesToPersist();
                if (desiredCookies == null || desiredCookies.isEmpty())
                {
                    return null;
                }
                else
                {
                    ArrayList<String> cookiesAfterFiltering = new ArrayList<>();

                    String[] cookies = rawCookies.split(";");
                    for (String cookie : cookies)
                    {
                        if (desiredCookies.contains(cookie.split("=")[0].trim()))
                        {
                            cookiesAfterFiltering.add(cookie.trim());
                        }
                    }
                    return cookiesAfterFiltering;
                }
            }
        }
    }
    
    /**
     * Example: logout domain set with canSkipCache false and no cached cookies gives false; the
     * same domain in skip-cache mode gives true.
     */
    public static boolean hasSessionToClear()
    {
        return _instance != null && !StringUtils.isBlank(_instance._logoutDomain) 
                && (_instance.canSkipCache || _instance._domainCookies.size() > 0);
    }
    
    private SamlSessionManager()
    {
        _domainCookies = new HashMap<String, String>();
        _logoutDomain = null;
        _webViewReference = null;
        _isCurrentlyLoggingOut = false;
        canSkipCache = false;
    }
    
    /**
     * A null listener leaves any earlier _listener in place. The blank-domain check runs after the
     * listener is stored, so fireListener can reach it.
     */
    private void logoutOfSaml(Context context, ISamlLogoutListener listener, boolean useHomeLogout)
    {
        if (listener != null)
        {
            _listener = new WeakReference<>(listener);
        }
        
        // _isCurrentlyLoggingOut stays true here, so this instance will not start another logout.
        if (StringUtils.isBlank(_logoutDomain))
        {
            // no session to end
            fireListener();
            return;
        }
        
        // Replays each cached cookie one at a time, because setCookie takes a single cookie
        // string. Pieces after the first keep the leading space left by the split.
        if (!canSkipCache)
        {
            CookieManager cm = CookieManager.getInstance();
            
            for (String domain : _domainCookies.keySet())
            {
                String cookieStr = _domainCookies.get(domain);
                if (cookieStr == null)
                {
                    continue;
                }
                String[] cookies = cookieStr.split(";");
                for (String cookie : cookies)
                {
                    cm.setCookie(domain, cookie);
                }
            }
        }
        
        
        WebSettings settings;
        // A new WebView is built for each logout; creating one needs a Context and the UI thread.
        _webViewReference = new WebView(context); 
        settings = _webViewReference.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);

        //Allow mixed content in the webview in compatibility mode
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // LOAD_NO_CACHE makes each logout request go to the network rather than the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        _webViewReference.setWebChromeClient(new WebChromeClient());
        _webViewReference.setWebViewClient(new WebViewClient()
        {
            // Example: ".../default.asp?action=Logout" gives lastPath "default.asp" and action
            // "Logout", so the result is true; both comparisons ignore case. A URL with no path
            // segments returns false.
            private boolean isFullyLoggedOut(@NonNull Uri fullUrl)
            {
                String lastPath = fullUrl.getLastPathSegment();
                if(StringUtils.isBlank(lastPath))
                {
                    return false;
                }
                String action = fullUrl.getQueryParameter(ACTION_KEY_IN_URL);
                boolean isLoggedOut;
                isLoggedOut = lastPath.equalsIgnoreCase(DEFAULT_PAGE) && ACTION_LOGOUT_VALUE.equalsIgnoreCase(action);
                return isLoggedOut;
            }
            
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Only navigations that reach shouldOverrideUrlLoading are checked, so the initial
                // loadUrl itself never ends the logout.
                if (isFullyLoggedOut(request.getUrl()))
                {
                    // Uses the listener captured at call time, not the weak reference; with a null
                    // listener, only the instance is cleared.
                    if (listener != null)
                    {
                        listener.onComplete();
                    }

                    //The SAML logout has finished here, so the session instance is cleared.
                    setInstance(null);
                }
                // Returns the default decision, so the WebView still loads the logout-complete
                // page itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        String baseSamlUrl = useHomeLogout ? _logoutDomain + HOME_LOGOUT_PATH : _logoutDomain + SAML_LOGOUT_PATH;
        _webViewReference.loadUrl(baseSamlUrl);
    }
    
    /**
     * Package-private. Passing null makes hasSessionToClear false, and logoutOfSamlSession then
     * completes at once.
     */
    static void setInstance(SamlSessionManager instance)
    {
        _instance = instance;
    }

    private void fireListener()
    {
        if (_listener != null)
        {
            ISamlLogoutListener listener = _listener.get();
            if (listener != null)
            {
                listener.onComplete();
            }
        }
    }
    
    /**
     * Runs at most one logout per instance. When no instance exists or one is already logging out,
     * the listener is completed immediately instead.
     */
    public static void logoutOfSamlSession(Context context, ISamlLogoutListener listener, boolean useHomeLogout)
    {
        if (_instance != null && !_instance._isCurrentlyLoggingOut)
        {
            _instance._isCurrentlyLoggingOut = true;
            _instance.logoutOfSaml(context, listener, useHomeLogout);
        }
        else if (listener != null)
        {
            listener.onComplete();
        }
    }

    /**
     * domainTriedLogin is static, so its entries outlive instance replacement and logout.
     */
    public static void addDomainTriedLogin(String domain)
    {
        domainTriedLogin.add(domain);
    }

    public static void removeDomainTriedLogin(String domain)
    {
        domainTriedLogin.remove(domain);
    }

    public static boolean domainDidTryLogin(String domain)
    {
        return domainTriedLogin.contains(domain);
    }


    /**
     * Discards any cached cookies and token held by the previous instance; only the logout URL and
     * skip-cache mode are kept.
     */
    public static void setLogoutDomainAndSkipCache(String customAuthDomain)
    {
        _instance = new SamlSessionManager();
        
        _instance._logoutDomain = customAuthDomain;
        _instance.canSkipCache = true;
    }

    private String getIdpName() {
        return _idpName;
    }

    private void setIdpName(String _idpName) {
        this._idpName = _idpName;
    }
}
