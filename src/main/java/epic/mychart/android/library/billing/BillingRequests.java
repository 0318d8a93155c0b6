/*
 * Builds and posts the billing service calls: loading one bill's details, reading paperless signup
 * settings, changing paperless status, and marking a statement as viewed. Each static method wraps
 * the caller's callback in a ResponseCallback and configures a CustomAsyncTask with the same
 * service namespace. Where a SOAP body is needed, it is built with SoapRequestBuilder before the
 * task is started. The ResponseCallback turns the reply into a typed object through XmlUtil, or
 * the task parses it directly, and then hands it to one of the callback interfaces declared at the
 * bottom. No state is shared between calls, because each method creates its own task.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

public class BillingRequests {

    /**
     * Get detail for a bill
     */
    static void fetchBillDetails(final BillDetailCallback callback, boolean showDialog, String accountId,
                                 int accountType, String encryptedAccountId, String encryptedAccountType) {
        // Starts empty. If the builder throws IOException below, this empty string is what gets
        // posted.
        String request = "";

        // Every use of the callback is null-checked, so a caller may pass null to send the request
        // without listening for the result.
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                // Parses the reply whose root element is BillingAccountDetailsResponse. When
                // parsing yields null, neither callback method runs, so the caller hears nothing
                // for that reply.
                BillDetail billDetail = XmlUtil.parseSingleObject(response, "BillingAccountDetailsResponse",
                        BillDetail.class);
                if (callback != null && billDetail != null) {
                    callback.onBillLoaded(billDetail);
                }
            }
        });

        task.setShowDialog(showDialog);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2012_Service);
            builder.startDocument();
            builder.startElement("BillingAccountDetailsRequest");

            builder.addElement("BillingAccountId", accountId);
            builder.addElement("BillingAccountType", Integer.toString(accountType));
            // Proxy users send an empty index. Otherwise the local user's index is sent as text,
            // so index 2 becomes "2". The other request builders follow the same rule.
            builder.addElement("BillingPatientIndex",
                    ServiceLocator.isUserProxy() ? "" : Integer.toString(ServiceLocator.getLocalUserIndex()));
            builder.addElement("EncryptedBillingAccountId", encryptedAccountId);
            builder.addElement("EncryptedBillingAccountType", encryptedAccountType);
            
            builder.endElement("BillingAccountDetailsRequest");
            builder.endDocument();

            request = builder.toString();
        } catch (IOException e) {
            // The request stays empty
        }

        task.postDefault("billing/accountdetails", request);
    }

    /**
     * Gets the paperless billing signup settings
     */
    static void fetchPaperlessSettings(final PaperlessSettingsCallback callback) {
        // Unlike fetchBillDetails, this method uses the callback without a null check, so a
        // non-null callback is required.
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<PaperlessBillingSignupSettings>() {
            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(PaperlessBillingSignupSettings response) {
                callback.onSettingsLoaded(response);
            }
        });

        task.setShowDialog(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // The task fetches and parses the reply itself. It sends no parameters and reads the
        // object under the PaperlessBillingSignupSettings element, so onSuccess already receives
        // typed settings instead of raw XML.
        task.getObjectWithTimeout(
                "billing/paperless/signupsettings",
                null,
                PaperlessBillingSignupSettings.class,
                "PaperlessBillingSignupSettings",
                -1
        );
    }


    /**
     * Updates the paperless billing status with the given request.
     */
    static void updatePaperlessStatus(String request, final PaperlessStatusCallback callback) {
        // The caller builds the request body; this method only posts it and interprets the reply.
        // The callback must not be null.
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String response) {
                UpdatePaperlessStatusResponse statusResponse = XmlUtil.parseSingleObject(response,
                        "UpdatePaperlessStatusResponse", UpdatePaperlessStatusResponse.class);
                if (statusResponse != null) {
                    callback.onStatusUpdated(statusResponse);
                } else {
                    // A reply that cannot be parsed is reported as an error with a null
                    // ServiceError, so onError implementations must accept null.
                    callback.onError(null);
                }
            }
        });

        // Shows a progress dialog during the update, while the settings fetch turns the dialog
        // off.
        task.setShowDialog(true);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        task.postWithTimeout("billing/paperless/updatestatus", request, -1);
    }

    /**
     * Generates and sends the request to mark a statement as viewed
     */
    static void markStatementViewed(Statement statement, final StatementViewedCallback callback) {
        String request = "";
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                callback.onFailed();
            }

            @Override
            public void onSuccess(String response) {
                StatementViewedStatusResponse statusResponse = XmlUtil.parseSingleObject(response,
                        "UpdateStatementViewedStatusResponse", StatementViewedStatusResponse.class);
                // Only a parsed reply whose status equals 1 counts as viewed; a null reply or any
                // other status reports failure. A task error also ends in onFailed, so the
                // callback never receives error details.
                if (statusResponse != null && statusResponse.getStatus() == 1) {
                    callback.onViewed();
                } else {
                    callback.onFailed();
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);

        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2012_Service);
            builder.startDocument();
            builder.startElement("UpdateStatementViewedStatusRequest");
            
            builder.addElement("BillingAccountId", statement.getAccountId());
            builder.addElement("StatementRecordId", statement.getBillNumber());
            // The account type is sent as its enum ordinal, so the first BillingAccountType
            // constant is sent as "0". Reordering that enum would change what the server receives.
            builder.addElement("BillingAccountType", Integer.toString(statement.getAccountType().ordinal()));
            builder.addElement("BillingPatientIndex",
                    ServiceLocator.isUserProxy() ? "" : Integer.toString(ServiceLocator.getLocalUserIndex()));
            
            builder.endElement("UpdateStatementViewedStatusRequest");
            builder.endDocument();

            request = builder.toString();
        } catch (IOException e) {
            // The request stays empty and is not sent
        }

        // If the body could not be built, nothing is posted and neither onViewed nor onFailed is
        // called.
        if (!StringUtil.isNullOrEmpty(request)) {
            task.postWithTimeout("billing/statement/updateviewedstatus", request, -1);
        }
    }

    public interface StatementViewedCallback {
        void onViewed();
        void onFailed();
    }

    /**
     * onError may receive null when the update reply cannot be parsed.
     */
    public interface PaperlessStatusCallback {
        void onError(ServiceError error);
        void onStatusUpdated(UpdatePaperlessStatusResponse response);
    }

    public interface PaperlessSettingsCallback {
        void onSettingsLoaded(PaperlessBillingSignupSettings settings);
        void onError(ServiceError error);
    }

    /**
     * fetchBillDetails calls onBillLoaded only with a non-null parsed detail.
     */
    public interface BillDetailCallback {
        void onError(ServiceError error);
        void onBillLoaded(BillDetail details);
    }
}
