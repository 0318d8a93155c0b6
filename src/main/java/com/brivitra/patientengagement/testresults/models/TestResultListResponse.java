/*
 * Holds one page of the test results response: the results, one paging tracker per organization, a
 * link and a visibility value, all filled by Gson. Two fields lie outside the JSON: a loading flag
 * and a list of organizations set by the caller. Only the four JSON fields are parceled, so an
 * instance rebuilt from a parcel has loading false and organizations null.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.webservice.IH2GEnabledWebResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TestResultListResponse implements Parcelable, IH2GEnabledWebResponse<PEOrganizationInfo> {
    @SerializedName("TestList")
    private final TestResult[] testResults;

    @SerializedName("nextLabMap")
    private final IncrementalLoadingTracker[] incrementalLoadingTrackers;

    @SerializedName("NextLabLink")
    private final String nextLabLink;

    @SerializedName("ResultVisibility")
    private final String resultVisibility;

    /**
     * Not parceled, so it resets to false whenever the object is rebuilt from a parcel.
     */
    private boolean loading = false;

    /**
     * Supplied through setOrganizations. It stays null until then and is not parceled.
     */
    private List<PEOrganizationInfo> organizations;

    private TestResultListResponse(Parcel in) {
        // Reads must follow the write order in writeToParcel: results, trackers, link, visibility.
        testResults = in.createTypedArray(TestResult.CREATOR);
        incrementalLoadingTrackers = in.createTypedArray(IncrementalLoadingTracker.CREATOR);
        nextLabLink = in.readString();
        resultVisibility = in.readString();
    }

    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    public static final Creator<TestResultListResponse> CREATOR = new Creator<TestResultListResponse>() {
        @Override
        public TestResultListResponse createFromParcel(Parcel in) {
            return new TestResultListResponse(in);
        }

        @Override
        public TestResultListResponse[] newArray(int size) {
            return new TestResultListResponse[size];
        }
    };

    public String getNextLabLinkValue() {
        return nextLabLink;
    }

    /**
     * Each tracker tells whether one organization has more items and which ID to request next.
     */
    public IncrementalLoadingTracker[] getIncrementalLoadingTrackers() {
        return incrementalLoadingTrackers;
    }

    public TestResult[] getTestResults() {
        return testResults;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setOrganizations(List<PEOrganizationInfo> organizations) {
        this.organizations = organizations;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(testResults, flags);
        dest.writeTypedArray(incrementalLoadingTrackers, flags);
        dest.writeString(nextLabLink);
        dest.writeString(resultVisibility);
    }
}
