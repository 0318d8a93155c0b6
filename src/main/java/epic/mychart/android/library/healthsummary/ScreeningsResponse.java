/*
 * Gson wrapper for the screenings list. When the key is absent, getScreenings returns a fresh
 * empty list that is not stored, so it never returns null.
 */
package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's screenings as the screenings web service returns them.
 */
public class ScreeningsResponse {

    @SerializedName("Screenings")
    private List<Screening> screenings;

    public List<Screening> getScreenings() {
        return screenings == null ? new ArrayList<>() : screenings;
    }
}
