/*
 * Gson model of the phonebook service's JSON reply; Gson fills each field from the key named in
 * its SerializedName annotation, and the getters only read the fields. When a key is missing, the
 * booleans stay false and the other fields stay null.
 */
package epic.mychart.android.library.prelogin.phonebook;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * JSON answer of the phonebook service: the {@code <WebServer>} entries changed since the date the
 * app sent, as one XML string, or a note that the cached phonebook is still up to date.
 */
public class PhonebookResponse {

    @SerializedName("IsUpToDate")
    private boolean isUpToDate;

    @SerializedName("IsFullPhonebook")
    private boolean isFullPhonebook;

    /**
     * Kept as the raw string the server sent; no date parsing happens here.
     */
    @SerializedName("DateUpdated")
    private String dateUpdated;

    /**
     * The entries arrive as one XML text, to be parsed separately.
     */
    @SerializedName("Xml")
    private String xml;

    @SerializedName("AdditionalResponses")
    private Map<String, String> additionalResponses;

    public boolean isUpToDate() {
        return isUpToDate;
    }

    public boolean isFullPhonebook() {
        return isFullPhonebook;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public String getXml() {
        return xml;
    }

    public Map<String, String> getAdditionalResponses() {
        return additionalResponses;
    }
}
