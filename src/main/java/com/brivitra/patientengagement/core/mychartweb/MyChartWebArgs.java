/*
 * Carries the user, patient, optional encounter, page path, request parameters and organization
 * info for one MyChart web view, and lets them travel between Android components as a Parcelable.
 * The three shorter constructors all funnel into the six-argument one, filling in a null
 * encounter, a new PEOrganizationInfo, or both. writeToParcel and the private Parcel constructor
 * must handle fields in the same order: user, patient, encounter, path, parameter list,
 * organization info. The parameter list is returned directly by getParameters, so callers and
 * addParameter all work on one shared list.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * arguments for a single MyChart web view
 */

public class MyChartWebArgs implements Parcelable{
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private final String path;
    /**
     * Never null: both the public and the Parcel constructor replace a missing list with an empty
     * ArrayList.
     */
    private final List<Parameter> parameters;
    private final PEOrganizationInfo organizationInfo;

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String path, @Nullable List<Parameter> parameters)
    {
        // Uses a null encounter and a freshly built default PEOrganizationInfo.
        this(userContext, patientContext, null, path, parameters, new PEOrganizationInfo());
    }

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext, String path, @Nullable List<Parameter> parameters)
    {
        this(userContext, patientContext, encounterContext, path, parameters, new PEOrganizationInfo());
    }

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String path, @Nullable List<Parameter> parameters, PEOrganizationInfo orgInfo)
    {
        this(userContext, patientContext, null, path, parameters, orgInfo);
    }

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext, String path, @Nullable List<Parameter> parameters, PEOrganizationInfo organizationInfo)
    {
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.path = path;
        // A supplied list is stored by reference, not copied, so later addParameter calls also
        // change the caller's list.
        if (parameters != null) {
            this.parameters = parameters;
        } else {
            this.parameters = new ArrayList<>();
        }
        this.organizationInfo = organizationInfo;
    }

    /**
     * Package-private, so only classes in this package can add parameters after construction.
     */
    void addParameter(Parameter parameter)
    {
        this.parameters.add(parameter);
    }

    public EncounterContext getEncounterContext()
    {
        return this.encounterContext;
    }

    public String getPath()
    {
        return this.path;
    }

    public PEOrganizationInfo getOrganizationInfo()
    {
        return this.organizationInfo;
    }

    public List<Parameter> getParameters()
    {
        return this.parameters;
    }

    public PatientContext getPatientContext()
    {
        return this.patientContext;
    }

    public UserContext getUserContext()
    {
        return this.userContext;
    }

    //region Parcelable implemetation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor; encounterContext may be
        // null here when a constructor without an encounter was used.
        dest.writeParcelable(this.userContext, flags);
        dest.writeParcelable(this.patientContext, flags);
        dest.writeParcelable(this.encounterContext, flags);
        dest.writeString(this.path);
        // Each Parameter is flattened through its own Parcelable implementation and rebuilt with
        // Parameter.CREATOR on the read side.
        dest.writeTypedList(this.parameters);
        dest.writeParcelable(this.organizationInfo, flags);
    }

    private MyChartWebArgs(Parcel in) {
        this.userContext = in.readParcelable(UserContext.class.getClassLoader());
        this.patientContext = in.readParcelable(PatientContext.class.getClassLoader());
        this.encounterContext = in.readParcelable(EncounterContext.class.getClassLoader());
        this.path = in.readString();
        ArrayList<Parameter> parameters = new ArrayList<>();
        in.readTypedList(parameters, Parameter.CREATOR);
        // Both branches yield an empty or filled ArrayList, so a restored instance always holds a
        // list that accepts addParameter.
        if (!parameters.isEmpty()) {
            this.parameters = parameters;
        } else {
            this.parameters = new ArrayList<>();
        }
        this.organizationInfo = in.readParcelable(PEOrganizationInfo.class.getClassLoader());
    }

    /**
     * Android uses this CREATOR to rebuild instances, for example from Bundle extras or saved
     * fragment state.
     */
    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel source) {
            return new MyChartWebArgs(source);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
    //endregion
}
