/*
 * Holds the Success flag Gson reads from the server's reply; a reply without that field leaves
 * success false.
 */
package epic.mychart.android.library.personalize;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to saving personal preferences.
 */
public class PersonalizeUpdateResponse {
    @SerializedName("Success")
    private boolean success;

    public boolean isSuccessful() {
        return success;
    }
}
