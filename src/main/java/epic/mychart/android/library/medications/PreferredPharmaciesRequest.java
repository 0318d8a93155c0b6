/*
 * Prepares the preferred-pharmacies call in one of two forms, chosen by the PHARMACY_FILTERING
 * feature. With the feature, it uses the 2018 namespace, the "Medications/GetPreferredPharmacies"
 * path and an XML body listing order IDs. Without it, it uses the 2012 namespace, the
 * "preferredPharmacies" path and no body. All three methods check the same feature, so they agree
 * on the form.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask.Namespace;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class PreferredPharmaciesRequest {
    /**
     * Each entry is written as an OrderID inside its own MedicationForRefill element.
     */
    private ArrayList<String> pharmacyIds;

    public PreferredPharmaciesRequest(ArrayList<String> pharmacyIds) {
        this.pharmacyIds = pharmacyIds;
    }

    public Namespace getNamespace() {
        return ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.PHARMACY_FILTERING) ? Namespace.MyChart_2018_Service : Namespace.MyChart_2012_Service;
    }

    /**
     * Gets the relative URL to the function for getting the preferred pharmacies
     *
     * @return URL to the preferred pharmacies function
     */
    public String getPreferredPharmaciesPath() {
        return ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.PHARMACY_FILTERING) ? "Medications/GetPreferredPharmacies" : "preferredPharmacies";
    }

    /**
     * Builds the xml that we need to send with a preferred pharmacies request.
     * @return String of the XML request body
     */
    public String buildRequestXml() {
        // Null means no request body, which is what the older service form uses.
        if (getNamespace() != Namespace.MyChart_2018_Service) {
            return null;
        }

        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(Namespace.MyChart_2018_Service);
            builder.beginDocument();

            builder.openElement("PreferredPharmaciesRequest");
                builder.openElement("MedicationOrders");
                for (String orderId : pharmacyIds) {
                    // The inner elements use the 2011 namespace while the wrapper uses the 2018
                    // one; an empty ID list produces an empty MedicationOrders element.
                    builder.openElementWithNamespace("MedicationForRefill", Namespace.MyChart_2011_Service);
                        builder.addElement("OrderID", orderId, Namespace.MyChart_2011_Service);
                    builder.closeElementWithNamespace("MedicationForRefill", Namespace.MyChart_2011_Service);
                }
                builder.closeElement("MedicationOrders");
            builder.closeElement("PreferredPharmaciesRequest");

            builder.endDocument();

            return builder.toString();
        }
        catch (IOException e) {
            // A builder failure also yields null, the same as sending no body.
            return null;
        }
    }
}
