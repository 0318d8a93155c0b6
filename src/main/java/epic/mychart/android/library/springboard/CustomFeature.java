/*
 * Models one configurable springboard tile that points at an external app, a web page, an in-app
 * screen, a web-mode jump, a deep link, or an FDI link resolved by the server. A feature is filled
 * either by parseFromXml or by the static factories, can be copied through a Parcel, and is shown
 * only when isValid and isAvailable accept it. Launching goes through resolveAndLaunch:
 * CustomFeatureService fetches the extensible link, the response sets resolvedType, launch mode,
 * URI, package or hosts, and getLaunchIntent turns that state into an Intent. The Intent is then
 * started directly or behind a confirmation dialog, and results reach an optional LaunchCallback.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkFeatures;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A custom feature. This feature may hold values for Intents, FDI, or an app
 */
public class CustomFeature extends AbstractSpringboardItem implements IParcelable, FeatureTile, ImageRequest
{
    /**
     * Implementation of the Parcelable creator for a CustomFeature
     */
    public final static Parcelable.Creator<CustomFeature> CREATOR = new Parcelable.Creator<CustomFeature>()
    {
        @Override
        public CustomFeature createFromParcel(Parcel source)
        {
            // Delegates to the Parcel constructor, which reads fields in exactly the order
            // writeToParcel writes them; changing one side without the other corrupts every later
            // field.
            return new CustomFeature(source);
        }

        @Override
        public CustomFeature[] newArray(int size)
        {
            return new CustomFeature[size];
        }
    };

    /**
     * An enum of possible types of features
     */
    public enum WPFeatureType
    {
        /**
         * The numbers are the values found in the XML "type" element and are mapped back by
         * getEnum; UNKNOWN (-1) is the fallback for any number not listed.
         */
        APP(0), WEB(1), STANDARD(2), INTERNAL(3), FDI(4), CONTEXTUAL_FDI(5), WEB_MODE_JUMP(6), EPIC_HTTP_JUMP(7), UNKNOWN(-1);

        private int mValue;

        WPFeatureType(int value)
        {
            mValue = value;
        }

        /**
         * @return The int value of this enum
         */
        public int getValue()
        {
            return mValue;
        }

        /**
         * convert the int to the enum
         * @param value An int to be converted
         * @return The enum value corresponding to the int
         */
        public static WPFeatureType getEnum(int value)
        {
            // Linear scan over all constants: getEnum(4) returns FDI, while getEnum(9) matches
            // nothing and returns UNKNOWN.
            WPFeatureType featureType = WPFeatureType.UNKNOWN;
            for (WPFeatureType type : values())
            {
                if (type.getValue() == value)
                {
                    return type;
                }
            }
            return featureType;
        }
    }

    /**
     * Target used by WEB, APP custom-scheme and EPIC_HTTP_JUMP launches; resolveAndLaunch
     * overwrites it with the URL from the server response.
     */
    private String uri;
    private WPFeatureType featureType = WPFeatureType.UNKNOWN;
    private String packageName = "";
    private String className = "";

    /**
     * Filled by addSecurityPoints from comma-separated XML text; entries whose lower-cased text
     * contains "deny" act as deny rules in isAvailable, all others as grant rules.
     */
    private final ArrayList<String> securityPoints;
    /**
     * Hosts the embedded web view may load; grows from the XML "allowedhosts" element, the
     * server's domain list and the resolved URL itself.
     */
    private ArrayList<String> allowedHosts = new ArrayList<>();
    /**
     * Lazily built and cached by getIcon; stays null until a bitmap or an app icon is found.
     */
    private Drawable icon = null;
    private Bitmap bitmap = null;
    private boolean webRtc;
    private boolean showPopupWarning;
    private int imageVersion;
    private String imageUrl;
    private String details;
    private String imageLabel;
    private String tileTitle;
    private String tileSubtitle;
    private String subtitle;
    private String category;
    private boolean hidden;
    private String fdiId;
    private boolean fdiEnabled;
    private String displayName;
    private String webMode;
    private BaseFeatureType baseFeatureType;
    private String appStoreUrl;

    /**
     * Set only while a launch is being resolved, and read by getLaunchIntent for FDI and
     * CONTEXTUAL_FDI features; resolveAndLaunch resets it to UNKNOWN once the intent is built.
     */
    private WPFeatureType resolvedType = WPFeatureType.UNKNOWN;
    /**
     * Defaults to Internal, so a web link opens in the in-app web view unless the server response
     * says External or Popup.
     */
    private GetExtensibleLinkResponse.LaunchMode launchMode = GetExtensibleLinkResponse.LaunchMode.Internal;
    /**
     * Intent extras taken from the key=value pairs of a "package=" URL; cleared each time
     * parsePackageUrl runs.
     */
    private HashMap<String, String> extras = new HashMap<>();

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The parent writes its own fields first; the order of every write below must match the
        // reads in the Parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(uri);
        parcel.writeString(featureType.name());
        parcel.writeString(packageName);
        parcel.writeString(className);

        parcel.writeStringList(securityPoints);
        parcel.writeStringList(allowedHosts);

        parcel.writeInt(imageVersion);
        parcel.writeString(imageUrl);

        parcel.writeString(details);
        parcel.writeString(imageLabel);

        parcel.writeString(webMode);

        // A missing base feature type is written as an empty string, which the constructor reads
        // back as null.
        if (baseFeatureType != null)
        {
            parcel.writeString(baseFeatureType.name());
        }
        else
        {
            parcel.writeString("");
        }

        parcel.writeByte((byte) (hidden ? 1 : 0));

        parcel.writeString(fdiId);
        // Written as a one-element array because the constructor reads it back with
        // readBooleanArray into a boolean[1].
        parcel.writeBooleanArray(new boolean[] {fdiEnabled});

        parcel.writeString(resolvedType.name());
        // A null launch mode is written as Internal so that valueOf on the read side always gets a
        // constant name.
        parcel.writeString((launchMode != null ? launchMode : GetExtensibleLinkResponse.LaunchMode.Internal).name());
        // Written as one Serializable object; the constructor casts it back to HashMap<String,
        // String>.
        parcel.writeSerializable(extras);

        parcel.writeString(displayName);
        parcel.writeString(subtitle);
        parcel.writeString(category);
        parcel.writeString(appStoreUrl);

        parcel.writeString(tileTitle);
        parcel.writeString(tileSubtitle);
    }

    protected CustomFeature(Parcel in)
    {
        super(in);
        uri = in.readString();
        // Enum names are read back with valueOf, which throws IllegalArgumentException if the
        // string is not a constant of the enum.
        featureType = WPFeatureType.valueOf(in.readString());
        packageName = in.readString();
        className = in.readString();
        securityPoints = in.createStringArrayList();
        allowedHosts = in.createStringArrayList();
        imageVersion = in.readInt();
        imageUrl = in.readString();
        details = in.readString();
        imageLabel = in.readString();
        webMode = in.readString();
        String baseFeatureStr = in.readString();
        // A blank string marks a missing value, so baseFeatureType stays null.
        if (!StringUtils.isBlank(baseFeatureStr))
        {
            baseFeatureType = BaseFeatureType.valueOf(baseFeatureStr);
        }
        hidden = in.readByte() != 0;
        fdiId = in.readString();
        boolean[] fdi = new boolean[1];
        in.readBooleanArray(fdi);
        fdiEnabled = fdi[0];
        resolvedType = WPFeatureType.valueOf(in.readString());
        launchMode = GetExtensibleLinkResponse.LaunchMode.valueOf(in.readString());
        //noinspection unchecked
        extras = (HashMap<String, String>)in.readSerializable();
        displayName = in.readString();
        subtitle = in.readString();
        category = in.readString();
        appStoreUrl = in.readString();
        tileTitle = in.readString();
        tileSubtitle = in.readString();
    }

    /**
     * Constructor for a CustomFeature
     */
    public CustomFeature()
    {
        // Starts with an empty title and empty security-point and allowed-host lists; parseFromXml
        // or the static factories fill in the rest.
        super("", 0);
        securityPoints = new ArrayList<>(0);
        allowedHosts = new ArrayList<>(0);
    }

    ///////////////////////PARSE METHODS/////////////////////////
    private void setAppStoreUrl(String appStoreUrl)
    {
        this.appStoreUrl = appStoreUrl;
    }

    private void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    private void setImageVersion(int imageVersion)
    {
        this.imageVersion = imageVersion;
    }

    private void setLaunchMode(GetExtensibleLinkResponse.LaunchMode launchMode)
    {
        this.launchMode = launchMode;
    }

    private void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    private void addSecurityPoints(String securityPoints)
    {
        // Example: " A, ,DenyB" splits into three parts, the blank one is skipped, and "A" and
        // "DenyB" are added trimmed.
        String[] splitStrings = securityPoints.split(",");
        for (String splitString : splitStrings)
        {
            if (!StringUtils.isBlank(splitString))
            {
                this.securityPoints.add(splitString.trim());
            }
        }
    }

    private void parseAllowedHosts(String allowedHosts)
    {
        // Passes the whole resolved URL to UrlUtil.addHostToList, which adds its host to this
        // feature's allowedHosts list.
        UrlUtil.addHostToList(allowedHosts, this.allowedHosts);
    }

    private void setResolvedType(WPFeatureType type)
    {
        this.resolvedType = type;
    }

    private void resetResolvedType()
    {
        // Called after each resolution so a later launch cannot reuse the APP or WEB decision from
        // an earlier server response.
        this.resolvedType = WPFeatureType.UNKNOWN;
    }

    //get base feature type from class name of custom feature
    private static BaseFeatureType findBaseFeatureType(String className)
    {
        // Looks the class name up in BaseFeatureType's custom feature map; a blank name or an
        // entry missing from the map yields null, which makes a STANDARD feature invalid.
        if (!StringUtils.isBlank(className))
        {
            Map<String, BaseFeatureType> customFeatureMap = BaseFeatureType.getAllCustomFeatureMap();

            BaseFeatureType type = customFeatureMap.get(className);
            if(type != null)
            {
                return type;
            }
        }

        return null;
    }

    /**
     * Shows the open-in-browser dialog; only the positive button starts the intent, finishing the
     * activity, and reports onLaunched.
     */
    private void showConfirmationDialog(final Activity activity, final Intent intent, final CustomFeature feature, final LaunchCallback callback)
    {
        // Anonymous listeners can only capture final variables, so a mutable holder records
        // whether the positive button was pressed.
        final AtomicBoolean clicked = new AtomicBoolean(false);
        MyChartWebViewFragment.showOpenInBrowserDialog(activity, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The flag is set before the intent starts because the dismiss listener also runs
                // after a positive click and checks it.
                clicked.set(true);
                feature.startIntent(activity, intent, true);
                if (callback != null)
                {
                    callback.onLaunched();
                }
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        }, new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Dismissal through the negative button, back or outside tap reports
                // onLaunchFailed(false), meaning a user cancellation with no error shown.
                if (callback != null && !clicked.get())
                {
                    callback.onLaunchFailed(false);
                }
            }
        });
    }

    //////////////////START OF PUBLIC METHODS//////////////////

    public static CustomFeature createBasic(String fdiId, boolean isContextual)
    {
        // Creates an FDI feature with only an id and the contextual flag; every text field stays
        // null.
        return createWithDisplayName(fdiId, isContextual, null, null, null);
    }

    public static CustomFeature createWithSubtitle(String fdiId, boolean isContextual, String subtitle)
    {
        // The subtitle argument is stored in the tileSubtitle field through createFeature; the
        // subtitle field itself stays null.
        return createFeature(fdiId, isContextual, null, null, null, null, subtitle);
    }

    public static CustomFeature createWithDisplayName(String fdiId, boolean isContextual, String displayName, String primaryAction, String secondaryAction)
    {
        return createWithTileTitle(fdiId, isContextual, displayName, primaryAction, secondaryAction, null);
    }

    public static CustomFeature createWithTileTitle(String fdiId, boolean isContextual, String displayName, String primaryAction, String secondaryAction, String tileTitle)
    {
        return createFeature(fdiId, isContextual, displayName, primaryAction, secondaryAction, tileTitle, null);
    }

    /**
     * Every factory ends here; the feature type is always FDI, primaryAction goes into subtitle
     * and secondaryAction into category.
     */
    private static CustomFeature createFeature (String fdiId, boolean isContextual, String displayName, String primaryAction, String secondaryAction, String tileTitle, String tileSubtitle)
    {
        CustomFeature feature = new CustomFeature();
        feature.setFdi(fdiId, isContextual);
        feature.setFeatureType(WPFeatureType.FDI);
        feature.displayName = displayName;
        feature.subtitle = primaryAction;
        feature.category = secondaryAction;
        feature.tileTitle = tileTitle;
        feature.tileSubtitle = tileSubtitle;
        return feature;
    }

    public static List<CustomFeature> filterVisible(List<CustomFeature> allFeatures)
    {
        // Null or empty input yields a new empty list rather than the argument.
        if (allFeatures == null || allFeatures.isEmpty())
        {
            return new ArrayList<>();
        }
        // Branded apps keep every feature, including INTERNAL ones, but still get a fresh copy of
        // the list.
        if (MyChartManager.isBrandedApp())
        {
            return new ArrayList<>(allFeatures);
        }
        List<CustomFeature> nonInternalFeatures = new ArrayList<>();
        for (CustomFeature feature : allFeatures)
        {
            if (feature.getFeatureType() != WPFeatureType.INTERNAL)
            {
                nonInternalFeatures.add(feature);
            }
        }
        return nonInternalFeatures;
    }
    /**
     * Decides visibility from security points: with none the feature is always available;
     * otherwise at least one grant point must match an access key, unless there are no grant
     * points, and any matching deny point overrides that.
     */
    @Override
    public boolean isAvailable(IWPPatient patient)
    {
        // if empty list return true
        if (securityPoints.isEmpty())
        {
            return true;
        }

        ArrayList<String> grantPoints = new ArrayList<>();
        ArrayList<String> denyPoints = new ArrayList<>();
        for (String el : securityPoints)
        {
            // Classification is by substring, case-insensitive: "DenyBilling" and "CANDENY" both
            // count as deny points.
            if (el.toLowerCase().contains("deny"))
            {
                denyPoints.add(el);
            }
            else
            {
                grantPoints.add(el);
            }
        }

        boolean allowedAccess = true;

        // check if user has access(key) to any of the grant points
        boolean hasGrantAccess = grantPoints.size() == 0;
        // The loop stops at the first grant point the patient holds a key for; with no grant
        // points hasGrantAccess is already true.
        for (String grantPoint : grantPoints)
        {
            // Each point is turned into an account key before the SessionStore lookup.
            String key = StringUtil.toAccountKey(grantPoint);
            if (SessionStore.hasAccessKeyForPatient(key, patient))
            {
                hasGrantAccess = true;
                break;
            }
        }
        //If there is at least one grant claim satisfied then allow access
        if (hasGrantAccess)
        {
            allowedAccess = true;
        }
        else
        {
            allowedAccess = false;
        }

        // check if user has access(key) to any of the deny points
        for (String denyPoint : denyPoints)
        {
            // Example: points ["A", "DenyB"] where the patient holds keys for A and B gives grant
            // access, then B denies it, so the result is false.
            String key = StringUtil.toAccountKey(denyPoint);
            if (SessionStore.hasAccessKeyForPatient(key, patient))
            {
                allowedAccess = false;
                break;
            }
        }

        return allowedAccess;
    }


    /**
     * The contextual flag is stored as fdiEnabled, which isFdiEnabled returns.
     */
    public void setFdi(String fdiId, boolean isContextual)
    {
        this.fdiId = fdiId;
        this.fdiEnabled = isContextual;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public void setWebRtc(boolean webRtc)
    {
        this.webRtc = webRtc;
    }

    public void setShowPopupWarning(boolean showPopupWarning)
    {
        this.showPopupWarning = showPopupWarning;
    }

    public void setFeatureType(WPFeatureType type)
    {
        featureType = type;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    /**
     * Launch this feature from the specified activity
     *
     * @param activity         The activity launching this feature
     * @param fdiParameterList The list of FDI parameters used when launching with FDI
     * @param org              The organization information
     */

    public void launch(@NonNull final Activity activity, @Nullable final List<FdiParameter> fdiParameterList, @Nullable final OrganizationInfo org)
    {
        // Without a callback, a server failure shows a toast and a direct launch does not finish
        // the calling activity.
        launchWithCallback(activity, fdiParameterList, org, null); //call launchWithCallback with null callback
    }


    public void launchWithCallback(final @NonNull Activity activity,
                                   @Nullable final List<FdiParameter> fdiParameterList,
                                   @Nullable final OrganizationInfo org,
                                   final @Nullable LaunchCallback callback)
    {
        // Always a non-contextual launch, so no confirmation dialog is shown.
        resolveAndLaunch(activity, fdiParameterList, org, callback, false);
    }

    /**
     * Interface definition for a callback to be invoked when a CustomFeature launch was attempted.
     */
    public interface LaunchCallback {
        /**
         * Called when the CustomFeature was launched.
         */
        void onLaunched();

        /**
         * Called when an error or cancellation has occurred launching a CustomFeature.
         * @param shouldShowError {@code true} if a user visible error should be displayed to the user, {@code false} if this is a user initiated cancellation
         */
        void onLaunchFailed(boolean shouldShowError);
    }

    private Intent buildAppIntent(@NonNull Context currentContext)
    {
        Intent intent;
        // With a package name the intent targets that package and optional class and carries the
        // parsed extras.
        if (!StringUtils.isBlank(packageName))
        {
            intent = SessionUtil.createPackageIntent(currentContext, packageName, className);
            for (Map.Entry<String, String> extra : extras.entrySet())
            {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        else
        {
            // Without a package the URI is opened as ACTION_VIEW, which is how custom-scheme app
            // links are launched.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        return intent;
    }

    private Intent buildWebIntent(@NonNull Context currentContext)
    {
        Intent intent;
        // External and Popup modes hand the URI to another app; any other mode, including the
        // default Internal, opens the in-app titled web view.
        if (launchMode == GetExtensibleLinkResponse.LaunchMode.External ||
                launchMode == GetExtensibleLinkResponse.LaunchMode.Popup)
        {
            // Launch external link via Intent
            intent = IntentUtil.createViewIntent(uri);
            // A view intent started outside the app's own activity flow is given its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            // Launch TitledWebView
            intent = TitledWebViewActivity.createIntent(currentContext, uri, allowedHosts);
            // The web view is limited to this app's package and receives the allowed hosts, plus
            // WebRTC flags under literal extra keys the receiving activity must read by the same
            // strings.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setPackage(currentContext.getPackageName());
            intent.putExtra("is WebRTC", webRtc);
            intent.putExtra("show popup warning for embedded WebRTC", showPopupWarning);
        }
        return intent;
    }

    private Intent buildWebModeJumpIntent(@NonNull Context currentContext)
    {
        // Passes the tile title and the webMode value from the XML "webmode" element to
        // CustomWebModeJumpActivity.
        return CustomWebModeJumpActivity.createIntent(currentContext, this.getTitle(), this.webMode);
    }

    /**
     * Creates the intent based on the feature type
     *
     * @return The built intent, or null if no such built intent could be created
     */
    @Override
    public Intent getLaunchIntent(@NonNull Context currentContext)
    {
        // Chooses the builder by the configured featureType; STANDARD, UNKNOWN and unresolved FDI
        // features produce null, which resolveAndLaunch reports as a failed launch.
        Intent intent = null;
        switch (featureType)
        {
            case APP:
                intent = buildAppIntent(currentContext);
                break;
            case WEB:
                intent = buildWebIntent(currentContext);
                break;
            case INTERNAL:
                try
                {
                    // The activity class is found by reflection from package and class name:
                    // "com.a" and "Foo" give "com.a.Foo"; a missing class yields a null intent
                    // instead of an exception.
                    intent = new Intent(currentContext, Class.forName(this.packageName + "." + className));
                }
                catch (ClassNotFoundException e)
                {
                    // If we can't find the class, we can't launch the Activity
                    intent = null;
                }
                break;
            case WEB_MODE_JUMP:
                intent = buildWebModeJumpIntent(currentContext);
                break;
            case FDI:
            case CONTEXTUAL_FDI:
                // FDI features rely on resolvedType set by resolveAndLaunch; when it is still
                // UNKNOWN neither branch runs and the intent stays null.
                if (resolvedType == CustomFeature.WPFeatureType.WEB)
                {
                    intent = buildWebIntent(currentContext);
                }
                else if (resolvedType == CustomFeature.WPFeatureType.APP)
                {
                    intent = buildAppIntent(currentContext);
                }
                break;
            case EPIC_HTTP_JUMP:
                // The base feature is looked up from the plain URI first; then the tile title is
                // appended as a "title" query parameter and stored back into uri before the deep
                // link is built.
                BaseFeatureType featureType = DeepLinkFeatures.featureFromUrl(uri);
                uri = uri + "&title=" + this.getTitle();
                DeepLink deepLink = new DeepLink(uri);
                intent = DeepLinkRouter.createIntent(currentContext, featureType, deepLink);
                break;
            default:
                intent = null;
        }
        return intent;
    }

    private boolean isCustomSchemeUrl(String uri)
    {
        String normalizedUri = StringUtil.normalize(uri);
        if (StringUtils.isBlank(normalizedUri))
        {
            return false;
        }
        else if (normalizedUri.startsWith("http://") || normalizedUri.startsWith("https://"))
        {
            return false;
        }
        else
        {
            // The pattern is matched on the original string, so the scheme must start with a
            // letter and may then hold letters, digits, "+", "-" or ".".
            return uri.matches("[a-zA-Z]([a-zA-Z]|\\d|\\+|-|\\.)*://.*");
        }
    }

    public void resolveAndLaunch(final Activity activity,
                                 final @Nullable List<FdiParameter> fdiParameterList,
                                 final @Nullable OrganizationInfo org,
                                 final @Nullable LaunchCallback launchCallback,
                                 final boolean contextualLaunch)
    {
        final CustomFeature feature = this;
        // Asks the server for the feature's extensible link; the listener then resolves the
        // response into this feature's state, builds the intent and starts it, shows the dialog,
        // or reports failure.
        CustomFeatureService.fetchExtensibleLink(activity,
                feature,
                new CustomFeatureService.ExtensibleLinkListener()
                {
                    @Override
                    public void onGetExtensibleLink(GetExtensibleLinkResponse response)
                    {
                        String extUri = response.getUrl();
                        String normalizedUri = StringUtil.normalize(extUri);
                        // "package=..." responses name an installed app and are parsed into
                        // package, class and extras, which also sets resolvedType to APP.
                        if (normalizedUri.startsWith("package="))
                        {
                            feature.parsePackageUrl(extUri);
                        }
                        else if (isCustomSchemeUrl(extUri))
                        {
                            // Custom-scheme URLs are launched as APP links, and the app store URL
                            // is kept so startIntent can pass it along when starting the intent.
                            feature.setUri(extUri);
                            feature.setAppStoreUrl(response.getAppStoreUrl());
                            feature.setResolvedType(CustomFeature.WPFeatureType.APP);
                        }
                        else
                        {
                            // If it's not a package, try a URL
                            String url = UrlUtil.formatUrl(normalizedUri);
                            // Anything else is treated as a web link; the launch mode, WebRTC flag
                            // and server-whitelisted domains all come from the response.
                            feature.setResolvedType(CustomFeature.WPFeatureType.WEB);
                            feature.setLaunchMode(response.getLaunchMode());

                            // The stored URI is formatted from the original text, while the host
                            // added to allowedHosts below comes from the normalized form.
                            feature.setUri(UrlUtil.formatUrl(extUri));
                            feature.addAllAllowedHosts(response.getWhitelistedDomains());

                            // Check if there are allowable hosts that should be used later.
                            feature.parseAllowedHosts(url);

                            feature.setWebRtc(response.isWebRtc());
                        }

                        // Must run before resetResolvedType, because FDI intents are chosen from
                        // resolvedType.
                        Intent intent = feature.getLaunchIntent(activity);

                        boolean shouldDisplayConfirmationDialog = contextualLaunch;
                        // Contextual launches normally confirm first, but FDI links that resolved
                        // to web pages opening inside the app skip the dialog.
                        if (shouldDisplayConfirmationDialog &&
                                feature.featureType == CustomFeature.WPFeatureType.FDI &&
                                feature.resolvedType == CustomFeature.WPFeatureType.WEB &&
                                feature.launchMode == GetExtensibleLinkResponse.LaunchMode.Internal)
                        {
                            // Don't show a dialog for in-app FDI links
                            shouldDisplayConfirmationDialog = false;
                        }
                        // The launch-mode and type checks above already read resolvedType, so it
                        // can be cleared now.
                        feature.resetResolvedType();
                        if (intent != null)
                        {
                            // INTERNAL features never show the dialog, even for a contextual
                            // launch.
                            if (shouldDisplayConfirmationDialog && feature.featureType != CustomFeature.WPFeatureType.INTERNAL)
                            {
                                showConfirmationDialog(activity, intent, feature, launchCallback);
                            }
                            else
                            {
                                // When a callback is given, the calling activity is finished after
                                // the intent starts.
                                boolean finishActivity = false;
                                if(launchCallback != null)
                                {
                                    finishActivity = true;
                                }
                                feature.startIntent(activity, intent, finishActivity);
                                if (launchCallback != null)
                                {
                                    launchCallback.onLaunched();
                                }
                            }
                        }
                        else if (launchCallback != null) // no intent could be built
                        {
                            // A null intent means no target could be built, so the callback gets
                            // an error to show.
                            launchCallback.onLaunchFailed(true);
                        }
                    }

                    @Override
                    public void onFailGetExtensibleLink(ServiceError errorDetail)
                    {
                        // Without a callback the user sees a short generic server-error toast;
                        // with one, the caller decides how to show the error.
                        if (launchCallback == null)
                        {
                            Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            launchCallback.onLaunchFailed(true);
                        }
                    }
                },
                fdiParameterList,
                org
        );
    }

    public String getDetails()
    {
        return details;
    }

    @Override
    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getFdiId()
    {
        return fdiId;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    @Override
    public Drawable getIcon(@NonNull Context context)
    {

        // The icon is built once and cached; a bitmap set through setBitmap wins over the
        // installed app's icon.
        if (icon == null)
        {
            PackageManager pm = context.getPackageManager();

            if (bitmap != null)
            {
                icon = new BitmapDrawable(context.getResources(), bitmap);
            }

            if (icon == null)
            {
                if (featureType == WPFeatureType.APP)
                {
                    try
                    {
                        // Only APP features fall back to the installed app's icon; any failure is
                        // ignored and leaves icon null, so a later call tries again.
                        icon = pm.getApplicationIcon(packageName);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        return icon;
    }

    public BaseFeatureType getBaseFeatureType()
    {
        return baseFeatureType;
    }

    public String getImageLabel()
    {
        return imageLabel;
    }

    public String getTileTitle()
    {
        return tileTitle;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getCategory()
    {
        return category;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException
    {
        // Reads child elements until XmlUtil reports the parser has left the current element;
        // unrecognized element names are skipped.
        int currentEvent = parser.next();

        while (XmlUtil.isWithinElement(parser, currentEvent, namespace))
        {
            // Element names are normalized before matching, so the case labels are written in
            // lower case.
            String elementName = StringUtil.normalize(XmlUtil.getElementName(parser));
            switch (elementName)
            {
                case "name":
                case "featurename":
                    this.setTitle(parser.nextText().trim());
                    break;
                case "activity":
                    // The activity name is used only to find a BaseFeatureType; it does not set
                    // className.
                    String className = parser.nextText().trim();
                    if (!className.isEmpty())
                    {
                        String normalizedClassName = StringUtil.normalize(className);
                        baseFeatureType = CustomFeature.findBaseFeatureType(normalizedClassName);
                    }
                    break;
                case "imageurl":
                case "featureimage":
                    setImageUrl(parser.nextText().trim());
                    break;
                case "imagelabel":
                    this.imageLabel = parser.nextText().trim();
                    break;
                case "details":
                    this.details = parser.nextText().trim();
                    break;
                case "imageversion":
                    String strImageVersion = parser.nextText().trim();
                    // An empty image version becomes 0; non-numeric text makes Integer.valueOf
                    // throw NumberFormatException.
                    setImageVersion(StringUtil.isNullOrEmpty(strImageVersion)? 0 : Integer.valueOf(strImageVersion));
                    break;
                case "type":
                    // Don't override an existing type
                    if (this.featureType == WPFeatureType.UNKNOWN)
                    {
                        // Only the first type element or a preset type counts; a type set
                        // beforehand, for example by "hide", is kept.
                        setFeatureType(WPFeatureType.getEnum(Integer.valueOf(parser.nextText().trim())));
                    }
                    break;
                case "uri":
                    this.setUri(parser.nextText().trim());
                    break;
                case "allowedhosts":
                    this.addAllowedHosts(parser.nextText().trim());
                    break;
                case "securitypoints":
                    this.addSecurityPoints(parser.nextText().trim());
                    break;
                case "alert":
                    // Non-numeric text here makes Integer.valueOf throw NumberFormatException,
                    // which ends parsing.
                    this.setPriority(Integer.valueOf(parser.nextText().trim()));
                    break;
                case "hide":
                    // Only the exact text "1" hides the feature, and a hidden feature is forced to
                    // STANDARD whatever type was read before.
                    hidden = parser.nextText().trim().equals("1");
                    if (hidden)
                    {
                        this.featureType = WPFeatureType.STANDARD;
                    }
                    break;
                case "classname":
                    this.className = parser.nextText().trim();
                    break;
                case "package":
                    this.setPackageName(parser.nextText().trim());
                    break;
                case "fdiid":
                    this.fdiId = parser.nextText().trim();
                    break;
                case "webmode":
                    this.webMode = parser.nextText().trim();
                    break;
                case "appstoreurl":
                    this.appStoreUrl = parser.nextText().trim();
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Adds a parsed list of allowed hosts to allowed hosts list.
     *
     * @param allowedHosts comma delimited list of allowed hosts
     */
    private void addAllowedHosts(String allowedHosts)
    {
        // Example: "a.com, ,b.com" adds "a.com" and "b.com"; blank entries are skipped and
        // duplicates are not removed.
        for (String splitVal : allowedHosts.split(","))
        {
            if (!StringUtils.isBlank(splitVal))
            {
                this.allowedHosts.add(splitVal.trim());
            }
        }
    }

    public String getTileSubtitle()
    {
        return tileSubtitle;
    }

    public WPFeatureType getFeatureType()
    {
        return featureType;
    }

    public boolean isFdiEnabled()
    {
        return fdiEnabled;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * @return Whether this feature holds enough data to be shown and launched
     */
    public boolean isValid()
    {
        // Every non-STANDARD feature needs both a title and an image URL before its type-specific
        // data is checked.
        if (getFeatureType() != WPFeatureType.STANDARD && (StringUtils.isBlank(getTitle()) || StringUtils.isBlank(getImageUrl())))
        {
            return false;
        }
        switch (featureType)
        {
            case WEB:
            case EPIC_HTTP_JUMP:
                return !StringUtil.isNullOrEmpty(uri);
            case APP:
                // An APP feature is launchable from a package name or, failing that, from a
                // custom-scheme URI.
                return !StringUtil.isNullOrEmpty(packageName) || isCustomSchemeUrl(uri);
            case INTERNAL:
                return !StringUtil.isNullOrEmpty(packageName) && !StringUtil.isNullOrEmpty(className);
            case FDI:
                return !StringUtil.isNullOrEmpty(fdiId);
            case WEB_MODE_JUMP:
                return !StringUtil.isNullOrEmpty(webMode);
            case STANDARD:
                return baseFeatureType != null;
            // CONTEXTUAL_FDI and UNKNOWN features always fail this check.
            default:
                return false;
        }
    }

    /**
     * Launches an intent from the specified activity
     *
     * @param activity The activity launching this feature
     * @param intent   The intent to launch
     */
    public void launchIntent(Activity activity, Intent intent)
    {
        // Starts the intent without finishing the calling activity.
        startIntent(activity, intent, false);
    }

    private void addAllAllowedHosts(List<String> allowedHosts)
    {
        // A null server domain list is ignored; entries are appended as given.
        if (allowedHosts != null)
        {
            this.allowedHosts.addAll(allowedHosts);
        }
    }

    private void startIntent(Activity activity, Intent intent, boolean shouldFinishActivity)
    {
        // With no activity there is nothing to launch from, so the call does nothing.
        if (activity == null)
        {
            return;
        }

        // Passes the tile title, feature type, finish flag and app store URL to
        // SessionUtil.launchActivity, which starts the intent.
        SessionUtil.launchActivity(activity, intent, getTitle(), false, 423, getFeatureType(), shouldFinishActivity, appStoreUrl);
    }

    private void parsePackageUrl(String uri)
    {
        // Clears earlier class and extras first, so a new package URL never inherits values from a
        // previous resolution.
        className = "";
        extras.clear();
        if (StringUtils.isBlank(uri))
        {
            throw new AssertionError("Invalid URL as a package.");
        }

        // Example: "package=com.x&class=Main&k=v" splits into three parts giving package "com.x",
        // class "Main" and extras {k=v}.
        String[] urlParts = uri.split("&");

        if (urlParts.length == 0)
        {
            throw new AssertionError("The Package is missing in the URL.");
        }

        // Check the first URL part for package=<packageName>
        String[] pair = urlParts[0].split("=");
        // The first part must be exactly one "name=value" pair whose normalized name is "package";
        // "package=" or a value containing "=" throws AssertionError.
        if (pair.length != 2 || !StringUtil.normalize(pair[0]).equals("package"))
        {
            throw new AssertionError("The URL for package is not in a correct format.");
        }
        this.packageName = pair[1];
        // A parsed package always resolves the feature as an APP launch.
        resolvedType = WPFeatureType.APP;

        if (urlParts.length == 1)
        {
            return;
        }

        // An optional class name?
        int index = 1;
        // Only the part directly after the package may name the class; a "class=" part appearing
        // later is treated as an ordinary extra.
        if (StringUtil.normalize(urlParts[index]).startsWith("class="))
        {
            pair = urlParts[index].split("=");
            if (pair.length != 2)
            {
                throw new AssertionError("The URL for package is not in a correct format.");
            }
            this.className = pair[1];
            index++;
        }

        // Parse the extras data (must be left over in the array).
        for (int i = index; i < urlParts.length; ++i)
        {
            // Extras that are not a single key=value pair, such as "flag" or "a=b=c", are skipped
            // silently.
            pair = urlParts[i].split("=");
            if (pair.length == 2)
            {
                extras.put(pair[0], pair[1]);
            }
        }
    }
}
