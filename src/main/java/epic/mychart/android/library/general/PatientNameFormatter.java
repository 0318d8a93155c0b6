package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Centralizes formatting of proxy/patient names.
 */
public final class PatientNameFormatter {

    /**
     * Returns the legal name if it is present, otherwise the regular display name.
     */
    public static String getDisplayName(PatientAccess patient) {
        // A blank legal name, meaning null, empty or whitespace, falls back to getName.
        String legalName = patient.getLegalName();
        if (!StringUtils.isBlank(legalName)) {
            return legalName;
        }
        return patient.getName();
    }

    /**
     * Returns the name followed by the legal name, or just the name when there is no differing
     * legal name. Uses the nickname as the name when useNickname is set.
     */
    public static String formatComplexName(Context context, PatientAccess patient, boolean useNickname) {
        String name = useNickname ? patient.getNickname() : patient.getName();
        if (!patient.showsComplexName()) {
            return name;
        }
        return context.getString(R.string.wp_patient_complex_name, name, patient.getLegalName());
    }

    /**
     * Returns the confirmation-of-refusal message for a proxy request, or an empty string if the
     * patient has no allowed service areas. Uses the nickname when pullNamesFromCobalt is set,
     * otherwise the legal name if present, else the name.
     *
     * @param context The context.
     * @param patient The proxy being requested.
     * @param pullNamesFromCobalt Whether to use the patient's nickname.
     */
    public static String getRefusalMessage(Context context, PatientAccess patient, boolean pullNamesFromCobalt) {
        // If there are no allowed service areas, an empty string is returned instead of a message.
        if (!patient.hasAllowedServiceAreas()) {
            return "";
        }
        String patientName;
        if (pullNamesFromCobalt) {
            // The nickname is used as is, with no blank check or fallback.
            patientName = patient.getNickname();
        } else {
            patientName = !StringUtils.isBlank(patient.getLegalName()) ? patient.getLegalName() : patient.getName();
        }
        String accessLabel = SessionUtil.getAccessLabel(context, patient);
        return context.getString(R.string.wp_patient_refusal_name, patientName, accessLabel);
    }
}
