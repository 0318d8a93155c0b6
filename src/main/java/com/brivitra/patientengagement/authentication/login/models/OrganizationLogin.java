/*
 * Holds an organization's login screen setup: theme, logo and background URLs, field labels, info
 * banner, and lists of login features, methods and support features, plus per-session state for
 * the chosen phonebook entry. getInstance takes the copy cached by OrganizationLoginHelper for the
 * org and language, or an empty instance when there is none. It then attaches the phonebook entry,
 * resets the transient state and calls ensureFullyLoaded, which passes the object to
 * OrganizationLoginHelper.loadLoginData to be filled through the setters and add methods.
 * Gson-annotated fields are the ones that persist, while transient fields are rebuilt on every
 * getInstance call. Getters turn the stored strings into UI values, falling back to string
 * resources or local images when a field is blank.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class OrganizationLogin {

    //region Enums
    public enum LoginAttemptType {
        UsernamePassword,
        Biometric,
        Passcode,
        Token,
        OAuthToken,
        Other
    }
    //endregion

    //region Serialized Members
    @SerializedName("LoginTheme")
    private LoginTheme _loginTheme = new LoginTheme();
    @SerializedName("OrgLoginLogoUrl")
    private String _orgLoginLogoUrl;
    @SerializedName("BackgroundImageUrl")
    private String _backgroundImageUrl;
    @SerializedName("UsernameText")
    private String _usernameText;
    @SerializedName("PasswordText")
    private String _passwordText;
    @SerializedName("ShortText")
    private String _shortText;
    @SerializedName("LongText")
    private String _longText;
    @SerializedName("LongTextHtml")
    private boolean _longTextHtml;
    @SerializedName("BannerFeature")
    private LoginFeature _bannerFeature;
    @SerializedName("BannerType")
    private Banner.BannerType _bannerType;
    @SerializedName("Features")
    private final List<LoginFeature> _features = new ArrayList<>();
    @SerializedName("Methods")
    private final List<LoginMethod> _loginMethods = new ArrayList<>();
    @SerializedName("SupportFeatures")
    private final List<LoginFeature> _supportFeatures = new ArrayList<>();
    @SerializedName("HasConfigData")
    private boolean _hasConfigData = false;
    @SerializedName("HasBrandingData")
    private boolean _hasBrandingData = false;
    //endregion

    //region Members
    private transient IAuthenticationComponentAPI.IPhonebookEntry _phonebook;
    private transient LiveModel _preloginCovidLiveModel;
    /**
     * Language of the last load request; null means no request has been made since getInstance.
     */
    private transient String _loadedDataForLanguage = null;
    private transient LoginAttemptType _lastAttemptType = LoginAttemptType.Other;
    //endregion

    //region Factory methods
    private OrganizationLogin(){
    }

    public static OrganizationLogin getInstance(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, String language, final OrganizationLoginHelper.IOrganizationUpdateListener organizationUpdateListener){
        // A null result means nothing is cached for this org and language, so an empty instance is
        // used and all content comes from the load triggered below.
        OrganizationLogin orgLogin = OrganizationLoginHelper.getDataFromCache(context, phonebookEntry.getOrgId(), language);
        if (orgLogin == null) {
            orgLogin = new OrganizationLogin();
        }
        orgLogin._phonebook = phonebookEntry;
        // Cleared so the language check in ensureFullyLoaded cannot skip the request; the request
        // is still skipped when the org is not favorited.
        orgLogin._loadedDataForLanguage = null; //reset this on load
        orgLogin._lastAttemptType = LoginAttemptType.Other;
        orgLogin.ensureFullyLoaded(context, language, organizationUpdateListener);
        return orgLogin;
    }
    //endregion

    public void addLoginFeature(LoginFeature loginFeature){
        _features.add(loginFeature);
    }
    public void addLoginMethod(LoginMethod loginMethod){
        _loginMethods.add(loginMethod);
    }
    public void addSupportFeature(LoginFeature supportFeature){
        _supportFeatures.add(supportFeature);
    }

    /**
     * True when at least one custom login method has been added or loaded.
     */
    public boolean areCustomLoginMethodsAvailable(){
        return getLoginMethods().size() > 0;
    }

    /**
     * Checks if either secondary or custom login options are available
     * @param context
     * @return
     */
    public boolean areOtherLoginMethodsAvailable(Context context){
        return areSecondaryLoginMethodsAvailable(context) || areCustomLoginMethodsAvailable();
    }

    /**
     * Checks if Passcode and Biometric login options are available
     * @param context
     * @return
     */
    public boolean areSecondaryLoginMethodsAvailable(Context context){
        // True when the entry can be opened with this context, or failing that when it is pinned;
        // both checks call into the phonebook entry, so one must already be attached.
        if (getPhonebookEntry().canOpen(context)) {
            return true;
        }else{
            if (getPhonebookEntry().isPinned()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The banner type and the HTML flag of the long text keep their values.
     */
    public void clearInfoBanner(){
        _shortText = null;
        _longText = null;
        _bannerFeature = null;
    }

    public void clearLoginFeatures(){
        _features.clear();
    }
    public void clearLoginMethods(){
        _loginMethods.clear();
    }
    /**
     * Empties the banner texts, the banner feature and all three lists; theme, images, labels,
     * banner type and the config and branding flags are left unchanged.
     */
    public void clearOutAllInfo(){
        clearInfoBanner();
        clearLoginFeatures();
        clearLoginMethods();
        clearSupportFeatures();
    }
    public void clearSupportFeatures(){
        _supportFeatures.clear();
    }

    public boolean disableSecondaryLoginMethodForLastAttempt(Context context){
        // With no phonebook entry nothing can be disabled, so the method reports false.
        if(_phonebook == null) return false;

        //if the last login was on one of these then they are having problems and we should disable that login buttons to try to force them to one that might work.
        switch(_lastAttemptType){
            case Biometric:
                _phonebook.disableBiometricLogin(context);
                return true;
            case Passcode:
                _phonebook.disablePasscode(context);
                return true;
        }
        // UsernamePassword, Token, OAuthToken and Other leave every login option enabled and
        // return false.
        return false;
    }

    /**
     * Makes sure we have asked for data from the web server for the given language.
     * Skips it if the org is not favorited or the language is already loaded.
     * @param context
     * @param language the language to load
     * @param organizationUpdateListener
     */
    public void ensureFullyLoaded(Context context, String language, OrganizationLoginHelper.IOrganizationUpdateListener organizationUpdateListener){
        // A favorite order of -1 means the org is not among the favorites, so nothing is requested
        // and _loadedDataForLanguage is left as it was.
        if(context == null || OrganizationLoginHelper.getFavoriteOrder(context, this) == -1)
        {
            //not favorited if we do not know about it.
            return;
        }
        if (_loadedDataForLanguage == null || _loadedDataForLanguage != language) {
            // The language is recorded before the request is made, so a later call for the same
            // language does not start another load.
            _loadedDataForLanguage = language;
            OrganizationLoginHelper.loadLoginData(context, this, _phonebook, language, organizationUpdateListener);
        }
    }

    //region Getters
    public ICacheableImageDataSource getBackgroundImage() {
        if (StringUtils.isBlank(_backgroundImageUrl)) {
            return null;
        } else {
            // The anonymous source reads _backgroundImageUrl each time getImageURL is called, so a
            // later setBackgroundImageUrl is seen by sources already handed out; a blank URL at
            // call time yields null instead.
            return new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return _backgroundImageUrl;
                }
            };
        }
    }

    public String getInfoBannerText(Context context){
        // Short text longer than 100 characters is cut to its first 100 and formatted into
        // wp_ellipsize_long_banner; for example, a 130-character text passes characters 0 to 99 as
        // the argument. Null text, or text of 100 characters or fewer, is returned as is.
        if(_shortText != null && _shortText.length() > 100) {
            return context.getResources().getString(R.string.wp_ellipsize_long_banner, _shortText.substring(0, 100));
        } else {
            return _shortText;
        }
    }
    public LoginAttemptType getLastAttemptType(){
        return _lastAttemptType;
    }
    public List<LoginFeature> getLoginFeatures(){
        return _features;
    }
    public List<LoginMethod> getLoginMethods(){
        return _loginMethods;
    }
    public IPETheme getLoginTheme(){
        return _loginTheme;
    }

    /**
     * @return an epichttp://feature deeplink URI to launch the more information of this login
     */
    public String getMoreInfoEpicHttp(){
        // In the banner feature, use the web feature if available
        if (_bannerFeature != null && !StringUtils.isBlank(_bannerFeature.getUri())){
            return _bannerFeature.getUri();
        }
        // If there's a Long Text string provided, use the Epic-provided LongTextFeature
        else if(!StringUtils.isBlank(_longText)) {
            try {
                // The result is EpicHttpPrefix, then the feature name, then "?",
                // LongStringFeatureParameter, "=" and the long text URL-encoded as UTF-8, so the
                // whole text travels as one query value; the HTML feature is chosen when the long
                // text was set as HTML.
                String orgNameEncoded = URLEncoder.encode(_longText, "UTF-8");
                String webFeatureName;
                if(_longTextHtml) {
                    webFeatureName = PreloginDeeplinkManager.LongStringHtmlFeature;
                } else {
                    webFeatureName = PreloginDeeplinkManager.LongStringFeature;
                }
                return PreloginDeeplinkManager.EpicHttpPrefix
                        + webFeatureName
                        + "?" + PreloginDeeplinkManager.LongStringFeatureParameter
                        + "=" + orgNameEncoded;
            } catch (Exception e) {
                // If encoding throws, the stack trace is printed and control falls through to the
                // empty-string return.
                e.printStackTrace();
            }
        }
        //Shouldn't get here, but if we do, return empty
        return "";

    }
    public String getOrgId() {
        //TODO make non-null?
        return _phonebook.getOrgId();
    }
    public IImageDataSource getOrgLogo(Context context){
        IApplicationComponentAPI appComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // The logo is chosen in this order: the bundled branding_login_banner when analytics is
        // enabled, the org id equals the installation id and no logo URL is set; then the
        // phonebook entry's bitmap when no URL is set and the entry has one; otherwise a remote
        // source for _orgLoginLogoUrl, which may itself be blank.
        if(appComponentApi != null && appComponentApi.isAnalyticsEnabled() && getOrgId().equals(appComponentApi.getInstallationId(context)) && StringUtils.isBlank(_orgLoginLogoUrl)){
            //use the custom default logo for Installation org.
            return new LocalImageDataSource(context, R.drawable.branding_login_banner);
        }else if(_phonebook != null && StringUtils.isBlank(_orgLoginLogoUrl) && _phonebook.getLogo() != null){
            //use the MCO hosted logo
            return new LocalImageDataSource(new BitmapDrawable(_phonebook.getLogo()));
        }

        //Use the login info from the WP.
        return new ICacheableImageDataSource() {
            @Override
            public String getImageURL() {
                return _orgLoginLogoUrl;
            }
        };
    }
    public String getPasswordText(Context context){
        // Falls back to the wp_login_password resource when no label was loaded or the label is
        // blank.
        return StringUtils.isBlank(_passwordText) ? context.getResources().getString(R.string.wp_login_password) : _passwordText;
    }
    public IAuthenticationComponentAPI.IPhonebookEntry getPhonebookEntry(){
        return _phonebook;
    }

    public LiveModel getPreloginCovidLiveModel() {
        return _preloginCovidLiveModel;
    }

    public List<LoginFeature> getSupportFeatures(){
        return _supportFeatures;
    }
    public String getUsernameText(Context context){
        // Uses the same fallback as getPasswordText, here with wp_login_username.
        return StringUtils.isBlank(_usernameText) ? context.getResources().getString(R.string.wp_login_username) : _usernameText;
    }
    //endregion

    //region Checkers
    /**
     * @return true if we have gotten branding data for this org
     */
    public boolean hasBrandingData(){
        return _hasBrandingData;
    }

    /**
     * @return true if we have gotten config data for this org
     */
    public boolean hasConfigData(){
        return _hasConfigData;
    }
    public boolean hasInfoBanner(){
        // Only the short text decides this; a long text or a banner feature on its own does not
        // count as a banner.
        return !StringUtils.isBlank(_shortText);
    }
    public boolean hasMoreInfo() {
        // Also true when a banner feature with a blank URI is set and there is no long text, in
        // which case getMoreInfoEpicHttp returns an empty string.
        return !StringUtils.isBlank(_longText) || _bannerFeature != null;
    }
    public boolean hasSupportOptions(){
        // A favorited phonebook entry counts as having support options even when the support
        // feature list is empty.
        return getSupportFeatures().size() > 0 || getPhonebookEntry().isFavorited();
    }
    public boolean isBannerWarning() {
        // False when no banner type was loaded, since a null field never equals WARNING.
        return _bannerType == Banner.BannerType.WARNING;
    }
    //endregion

    //region Setters
    public void setBackgroundImageUrl(String backgroundImageUrl) {
        _backgroundImageUrl = backgroundImageUrl;
    }
    public void setBannerType(Banner.BannerType bannerType) {
        _bannerType = bannerType;
    }
    public void setHasBrandingData(boolean hasData){
        _hasBrandingData = hasData;
    }
    public void setHasConfigData(boolean hasData){
        _hasConfigData = hasData;
    }
    public void setInfoBannerFeature(LoginFeature bannerFeature){
        _bannerFeature = bannerFeature;
    }
    public void setInfoBannerLongText(String longText, boolean isHtml){
        // The HTML flag decides which long-text feature getMoreInfoEpicHttp links to.
        _longText = longText;
        _longTextHtml = isHtml;
   }
    public void setInfoBannerShortText(String shortText){
        _shortText = shortText;
    }
    public void setLastAttemptType(LoginAttemptType attemptType){
        _lastAttemptType = attemptType;
    }
    public void setLoginTheme(LoginTheme loginTheme){
        _loginTheme = loginTheme;
    }
    public void setOrgLoginLogo(String url){
        _orgLoginLogoUrl = url;
    }
    public void setPasswordText(String passwordText){
        _passwordText = passwordText;
    }
    public void setPreloginCovidLiveModel(LiveModel preloginCovidLiveModel) {
        _preloginCovidLiveModel = preloginCovidLiveModel;
    }
    public void setUsernameText(String usernameText){
        _usernameText = usernameText;
    }
    //endregion
}
