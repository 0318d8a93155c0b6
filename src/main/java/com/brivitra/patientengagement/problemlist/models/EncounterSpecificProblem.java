/*
 * Holds one encounter problem that Gson fills from the JSON keys named on its fields and that
 * Android carries between components as a Parcelable. The private Parcel constructor reads two
 * strings and three flags in the same order writeToParcel writes them, so the two methods must
 * change together. As an inline education source it offers its ID as the education ID under the
 * diagnoses type.
 */
package com.brivitra.patientengagement.problemlist.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider.InlineEducationType;
import com.google.gson.annotations.SerializedName;

/**
 * Contains information about an encounter specific problem.
 */
public class EncounterSpecificProblem implements Parcelable, IInlineEducationSource {
    public static final Creator<EncounterSpecificProblem> CREATOR = new Creator<EncounterSpecificProblem>() {
        @Override
        public EncounterSpecificProblem createFromParcel(Parcel in) {
            return new EncounterSpecificProblem(in);
        }

        @Override
        public EncounterSpecificProblem[] newArray(int size) {
            return new EncounterSpecificProblem[size];
        }
    };
    @SerializedName("ID")
    private final String problemId;
    @SerializedName("Name")
    private final String problemName;
    @SerializedName("IsPrincipal")
    private final boolean principal;
    @SerializedName("IsResolved")
    private final boolean resolved;
    @SerializedName("HasEducationSource")
    private final boolean hasEducationSource;

    /**
     * Each flag comes back true for any nonzero byte, matching the 1 or 0 that writeToParcel
     * stores.
     */
    private EncounterSpecificProblem(Parcel in) {
        problemId = in.readString();
        problemName = in.readString();
        principal = in.readByte() != 0;
        resolved = in.readByte() != 0;
        hasEducationSource = in.readByte() != 0;
    }

    @Override
    public boolean isEducationAvailable() {
        // Either test is enough: a problem without its own source still offers education while the
        // shared provider enables the diagnoses type.
        return InlineEducationContextProvider.getInstance().isEducationEnabled(getEducationType()) || hasEducationSource;
    }

    @Override
    public String getEducationId() {
        return problemId;
    }

    @Override
    public InlineEducationType getEducationType() {
        return InlineEducationType.DIAGNOSES;
    }

    @Override
    public String getSearchKeyword() {
        return "";
    }

    public boolean isPrincipal() {
        return principal;
    }

    public String getName() {
        return problemName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the contract the Parcel constructor reads back: ID, name, then the
        // three flags.
        dest.writeString(problemId);
        dest.writeString(problemName);
        dest.writeByte((byte) (principal ? 1 : 0));
        dest.writeByte((byte) (resolved ? 1 : 0));
        dest.writeByte((byte) (hasEducationSource ? 1 : 0));
    }
}
