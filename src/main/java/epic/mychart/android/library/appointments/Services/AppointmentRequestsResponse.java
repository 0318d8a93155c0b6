/*
 * Holds the appointment requests and the count that Gson reads from JSON, matched on the key names
 * in the annotations.
 */
package epic.mychart.android.library.appointments.Services;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.appointments.Models.AppointmentRequest;

import java.util.List;

/**
 * The patient's appointment requests, as deserialized by Gson, with the count of open requests.
 */
public class AppointmentRequestsResponse {
    /**
     * If the key is missing, Gson leaves this field null, so getRequests can return null; Count
     * then stays 0.
     */
    @SerializedName("AppointmentRequests")
    private List<AppointmentRequest> requests;

    @SerializedName("Count")
    private int count;

    public List<AppointmentRequest> getRequests() {
        return requests;
    }

    public int getCount() {
        return count;
    }
}
