package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.google.gson.annotations.SerializedName;

/**
 * ProcedureEducation links a Procedure (as represented by an ID) to its educational information.
 * Education counts as available when the education context provider supports procedures or
 * the server reports an educational source.
 */
public class ProcedureEducation implements IInlineEducationSource {

    @SerializedName("ProcedureID")
    private String procedureId;

    @SerializedName("Name")
    private String name;

    // Whether the server provided an educational source, used to set `isEducationAvailable`
    @SerializedName("HasEducationSource")
    private boolean hasEducationSource;

    @Override
    public boolean isEducationAvailable() {
        // Provider support for procedure education is checked first; the server flag alone is
        // enough when the provider has no context for procedures.
        return InlineEducationContextProvider.getInstance().isEducationEnabled(getEducationType()) || hasEducationSource;
    }

    @Override
    public String getSearchKeyword() {
        // Procedures carry no subtitle, so an empty string is returned, never null.
        return "";
    }

    @Override
    public String getEducationId() {
        return procedureId;
    }

    @Override
    public InlineEducationContextProvider.InlineEducationType getEducationType() {
        return InlineEducationContextProvider.InlineEducationType.PROCEDURES;
    }

    public String getName() {
        return name;
    }
}
