package epic.mychart.android.library.webapp;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A response to a Get Login Token request.
 */
public class GetLoginTokenResponse implements IParcelable, LoginTokenManager.LoginTokenResult {

    private final List<String> allowedHosts = new ArrayList<>();
    private boolean ssoPost;
    private String myChartUrl = "";
    private final List<Parameter> ssoParams = new ArrayList<>();
    private OrganizationInfo organizationInfo;

    /**
     * Creates a new instance of GetLoginTokenResponse.
     */
    public GetLoginTokenResponse() {
        super();
    }

    /**
     * Gets an OrganizationInfo object that is populated when the response from the server has the OrganizationInfo attribute.
     * Organization may be null.
     *
     * @return an OrganizationInfo object
     */
    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Gets the url that should be loaded in the web view.
     *
     * @return the url to be loaded
     */
    public String getUrl() {
        return myChartUrl;
    }

    /**
     * Sets the url to be loaded in the web view.
     *
     * @param url the url to be loaded
     */
    private void setMyChartUrl(String url) {
        myChartUrl = url;
    }

    /**
     * Gets the list of single sign on parameters.
     *
     * @return the list of sso parameters
     */
    public List<Parameter> getSsoParams() {
        return ssoParams;
    }

    /**
     * Sets the list of single sign on parameters.
     *
     * @param ssoParams the list of sso parameters
     */
    private void setSsoParams(List<Parameter> ssoParams) {
        this.ssoParams.clear();
        this.ssoParams.addAll(ssoParams);
    }

    @Override
    public boolean isSsoPost() {
        return ssoPost;
    }

    @Override
    public List<String> getAllowedHosts() {
      return allowedHosts;
    }

    @Override
    public String getMyChartUrl() {
        return myChartUrl;
    }

    @Override
    public String getUriEncodedSsoPostData() {
        return Parameter.toQueryString(getSsoParams());
    }

    private void setSsoPost(boolean isSsoPost) {
        ssoPost = isSsoPost;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String startTag)
            throws XmlPullParserException, IOException {
        int event = xpp.next();
        // Reads child elements until the end of startTag. Tag names are matched without regard to
        // case, and unknown tags are skipped.
        while (XmlUtil.isInsideElement(xpp, event, startTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (XmlUtil.getLocalName(xpp).toLowerCase(Locale.US)) {
                    case "ssoparams":
                        // A later SSOParams element replaces the list in place rather than adding
                        // to it, so the same list object stays with getSsoParams callers.
                        setSsoParams(XmlUtil.parseCustomObjectListFromParser(xpp, "Parameter", "SSOParams", Parameter.class).getList());
                        break;
                    case "isssopost":
                        String isSsoPost = xpp.nextText();
                        // An empty or blank value means false; any text other than "true", in any
                        // case, also parses as false.
                        setSsoPost(StringUtil.isNullOrWhiteSpace(isSsoPost) ? false : Boolean.valueOf(isSsoPost));
                        break;
                    case "redirecturl":
                        String url = xpp.nextText();
                        // A blank URL is stored as "", so getUrl and getMyChartUrl never return
                        // null from parsing.
                        setMyChartUrl(StringUtil.isNullOrWhiteSpace(url) ? "" : url);
                        break;
                    case "organizationinfo":
                        OrganizationInfo info = new OrganizationInfo();
                        info.parseFromXml(xpp, "OrganizationInfo");
                        this.organizationInfo = info;
                        break;
                    case "allowedhosts" :
                        // Clears first so a repeated AllowedHosts element replaces the list rather
                        // than adding to it.
                        allowedHosts.clear();
                        XmlUtil.collectStrings(xpp,event, allowedHosts ,"AllowedHosts");
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GetLoginTokenResponse> CREATOR = new Parcelable.Creator<GetLoginTokenResponse>() {
        @Override
        public GetLoginTokenResponse createFromParcel(Parcel parcel) {
            return new GetLoginTokenResponse(parcel);
        }

        @Override
        public GetLoginTokenResponse[] newArray(int size) {
            return new GetLoginTokenResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly. organizationInfo is not
        // written, so it is null after unparceling.
        dest.writeStringList(allowedHosts);
        // The boolean is written as a one-item array to match the readBooleanArray call, which
        // expects the same length.
        dest.writeBooleanArray(new boolean[]{ssoPost});
        dest.writeString(myChartUrl);
        dest.writeList(ssoParams);
    }

    public GetLoginTokenResponse(Parcel parcel) {
        parcel.readStringList(allowedHosts);
        boolean[] bools = new boolean[1];
        parcel.readBooleanArray(bools);
        ssoPost = bools[0];
        myChartUrl = parcel.readString();
        // Reads back into the final ssoParams list; the Parameter class loader is needed to
        // rebuild Parameter items.
        parcel.readList(ssoParams, Parameter.class.getClassLoader());
    }
}
