/*
 * Holds deserialized inpatient instructions: a provider list, procedure education entries, and the
 * instructions as HTML and as plain text. The has* methods tell callers whether each part has
 * content before they read it, and getUniqueProviders drops providers whose IDs repeat.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class InpatientInstructions {

    @SerializedName("Providers")
    private ArrayList<ProviderInfo> providers;

    @SerializedName("Procedures")
    private ArrayList<ProcedureEducation> procedures;

    @SerializedName("InstructionsHTML")
    private String htmlInstructions;

    @SerializedName("InstructionsPlainText")
    private String plainTextInstructions;

    public String getPlainTextInstructions() {
        return plainTextInstructions;
    }

    public String getHtmlInstructions() {
        return htmlInstructions;
    }

    public ArrayList<ProcedureEducation> getProcedures() {
        return procedures;
    }

    /**
     * Keeps the first entry for each trimmed provider ID and preserves list order: IDs "7", " 7",
     * "9" yield the first and third entries. The loop needs a non-null providers list, which
     * hasProviders checks.
     */
    public ArrayList<ProviderInfo> getUniqueProviders() {
        ArrayList<ProviderInfo> deduped = new ArrayList<>();
        HashSet<String> seenIds = new HashSet<>();
        for (ProviderInfo info : providers) {
            if (!seenIds.contains(info.getProviderID())) {
                seenIds.add(info.getProviderID());
                deduped.add(info);
            }
        }
        return deduped;
    }

    public Boolean hasInstructions() {
        return !StringUtils.isBlank(plainTextInstructions) ||
                !StringUtils.isBlank(htmlInstructions);
    }

    /**
     * A null list, as when the JSON omits the key, counts as having no procedures.
     */
    public Boolean hasProcedures() {
        if (procedures != null) {
            return procedures.size() > 0;
        } else {
            return false;
        }
    }

    public Boolean hasProviders() {
        if (providers != null) {
            return providers.size() > 0;
        } else {
            return false;
        }
    }
}
