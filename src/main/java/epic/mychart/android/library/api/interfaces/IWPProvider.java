/*
 * A care provider with its ID, name, primary care flag and type, and photo URL, plus a nullable
 * date until which it cannot be contacted. It also gives the organization that messages for the
 * provider go to. isIdEncrypted says whether the ID is sent encrypted, and getEncryptedId returns
 * that encrypted value separately.
 */
package epic.mychart.android.library.api.interfaces;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.Date;

/**
 * A provider of the patient's care.
 */
public interface IWPProvider {
    String getId();

    String getName();

    boolean isPcp();

    String getPcpType();

    /**
     * @return the date until which the provider cannot be contacted, or null
     */
    Date getOutOfContactEndDate();

    String getPhotoUrl();

    /**
     * @return true when the provider's ID is sent encrypted
     */
    boolean isIdEncrypted();

    String getEncryptedId();

    /**
     * @return the organization to send messages for the provider to
     */
    PEOrganizationInfo getPEOrganizationForMessage();
}
