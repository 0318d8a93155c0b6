/*
 * Models a feed card that pairs an offered appointment with an existing one, read from JSON by
 * Gson, and handles the patient's accept or decline reply. respondToOffer marks the item in flight
 * and sends the reply URI through an IFastPassDataProvider. On completion,
 * handleSuccessfulPostRequest copies annotated fields from the response's item into this instance;
 * on error, the item rewrites its own header and details to error texts. Both paths clear the
 * in-flight flag, record a response status and notify an IFeedCellPostResponseListener that is
 * held only weakly. shouldForceYear caches whether the appointment dates need their year shown.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.StackedDateView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ItemFeedWebServiceAPI;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.RespondToOfferResponse;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class FastPassFeedItem extends FeedItem {

    /*
     * Client-side state. These fields carry no @SerializedName annotation, so they
     * are not copied over from the item returned by a post response.
     */
    private RespondToOfferResponse.ResponseStatus _postResponseStatus = RespondToOfferResponse.ResponseStatus.UNKNOWN;
    /**
     * Set true before a reply is dispatched and false in both callbacks; the person-based overload
     * leaves it untouched when the person is not a patient.
     */
    private boolean _postRequestInFlight = false;
    /**
     * Sticky cache for shouldForceYear: once set it is never cleared, so later changes to the
     * appointments cannot turn the year off again.
     */
    private boolean _shouldForceYear;


    public enum RequestType {
        UNKNOWN(0),
        ACCEPT(1),
        DECLINE(2);

        private final int _value;

        RequestType(int value) {
            this._value = value;
        }

        /**
         * Scans the constants in order; any unmatched integer, such as 7, yields UNKNOWN rather
         * than null.
         */
        public static RequestType getEnumForValue(int value) {
            for (RequestType type : RequestType.values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public enum OfferStatus {
        UNKNOWN(-1),
        ACTIVE(0),
        ACCEPTED(1),
        DECLINED(2),
        EXPIRED(3),
        UNAVAILABLE(4),
        DELETED(5);

        private final int _value;

        OfferStatus(int value) {
            this._value = value;
        }

        /**
         * Package-level access to the raw integer behind a status, e.g. EXPIRED gives 3.
         */
        static int getValue(OfferStatus status) {
            return status._value;
        }

        /**
         * Both -1 and any unmatched value, such as 9, map to UNKNOWN.
         */
        public static OfferStatus getEnumForValue(int value) {
            for (OfferStatus status : OfferStatus.values()) {
                if (status._value == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Raw status integer converted on each read by getOfferStatus; it is overwritten whenever a
     * response's item is copied in.
     */
    @SerializedName("Status")
    private int _offerStatus;

    @SerializedName("HeaderDisplayText")
    private String _headerDisplayText;

    @SerializedName("NewHeaderDisplayText")
    private String _newHeaderDisplayText;

    @SerializedName("ExistingHeaderDisplayText")
    private String _existingHeaderDisplayText;

    @SerializedName("DetailsDisplayText")
    private String _detailsDisplayText;

    @SerializedName("OfferedAppointment")
    private VisitDisplayDetails _offeredAppointment;

    @SerializedName("ExistingAppointment")
    private VisitDisplayDetails _existingAppointment;

    @SerializedName("ExistingAccessibleText")
    private String _existingAccessibleText;

    @SerializedName("NewAccessibleText")
    private String _newAccessibleText;

    @SerializedName("ExistingAppointmentCsn")
    private String _existingAppointmentCsn;


    /**
     * Applies a completed reply. It clears the in-flight flag, stores the response status, and may
     * copy server fields onto this instance rather than replacing it, so holders of this object
     * see the new values. It then notifies the listener whether or not anything was copied.
     */
    private void handleSuccessfulPostRequest(RespondToOfferResponse response, IFeedCellPostResponseListener listener) {
        _postRequestInFlight = false;
        _postResponseStatus = response.getResponseStatus();
        FastPassFeedItem updatedItem = response.getFeedItem();
        // Copying is skipped in two cases: a FAILURE whose returned item is still ACTIVE, and a
        // SUCCESS for a DECLINE request. Every other combination, e.g. SUCCESS for ACCEPT, copies.
        // The returned item's status is read only when the response status is FAILURE.
        if ((response.getResponseStatus() != RespondToOfferResponse.ResponseStatus.FAILURE || updatedItem.getOfferStatus() != OfferStatus.ACTIVE)
                && (response.getResponseStatus() != RespondToOfferResponse.ResponseStatus.SUCCESS || response.getRequestType() != RequestType.DECLINE)) {

            // Gathers the fields declared directly on this class and on FeedItem; fields of any
            // other class in the hierarchy are not considered.
            ArrayList<Field> fastPassFields = new ArrayList<>();
            Collections.addAll(fastPassFields, FastPassFeedItem.class.getDeclaredFields());
            Collections.addAll(fastPassFields, FeedItem.class.getDeclaredFields());


            for (Field field : fastPassFields) {
                // Only @SerializedName fields are copied. This item keeps its own
                // existing-appointment Csn and new accessible text, and for an ACCEPT it also
                // keeps its own offered appointment. Every other annotated field takes the
                // response item's value, nulls included.
                if (field.isAnnotationPresent(SerializedName.class) &&
                        (response.getRequestType() != RequestType.ACCEPT || !(field.getName().equals("_offeredAppointment")))
                        && !(field.getName().equals("_existingAppointmentCsn"))
                        && !(field.getName().equals("_postResponseStatus"))
                        && !(field.getName().equals("_newAccessibleText"))) {
                    try {
                        // Required because the fields are private; without it, field.get and
                        // field.set throw IllegalAccessException.
                        field.setAccessible(true);
                        field.set(this, field.get(updatedItem));
                    } catch (IllegalAccessException e) {
                        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                        if (api != null && api.isSessionExpired()) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        }

        // Null when the weak reference has been cleared; the item is still updated, but no one is
        // told.
        if (listener != null) {
            listener.handlePostResponse(response, this);
        }
    }

    /**
     * Callbacks for a reply: handlePostResponse gets the raw response and the updated item, and
     * handlePostFailure gets only the item, after its error texts are set.
     */
    public interface IFeedCellPostResponseListener {
        void handlePostResponse(Object response, AbstractFeedItem feedItem);

        void handlePostFailure(AbstractFeedItem feedItem);
    }

    /**
     * Sends the reply for respondToOffer, which falls back to DefaultFastPassDataProvider when
     * none is passed; the two listeners it receives are the ones that update this item.
     */
    public interface IFastPassDataProvider {
        void respondToOffer(PatientContext context,
                            String uriString,
                            OnWebServiceCompleteListener<RespondToOfferResponse> wlListener,
                            OnWebServiceErrorListener weListener);
    }

    private static class DefaultFastPassDataProvider implements IFastPassDataProvider {

        @Override
        public void respondToOffer(PatientContext context, String uriString, OnWebServiceCompleteListener<RespondToOfferResponse> wlListener, OnWebServiceErrorListener weListener) {
            // Strips the 11-character scheme prefix checked on this line to leave the identifier;
            // a URI without that prefix sends an empty string instead.
            String decryptedCncId = uriString.startsWith("epichttp://") ? uriString.substring(11) : "";
            // Builds the web service call, attaches both listeners, and starts it with run().
            ItemFeedWebServiceAPI.getInstance().respondToOffer(context, decryptedCncId).setCompleteListener(wlListener).setErrorListener(weListener).run();
        }
    }

    public String getDetailsDisplayText() {
        return _detailsDisplayText;
    }

    public String getExistingAccessibleText() {
        return _existingAccessibleText;
    }

    public VisitDisplayDetails getExistingAppointment() {
        return _existingAppointment;
    }

    public String getExistingAppointmentCsn() {
        return _existingAppointmentCsn;
    }

    public String getExistingHeaderDisplayText() {
        return _existingHeaderDisplayText;
    }

    public String getHeaderDisplayText() {
        return _headerDisplayText;
    }

    public String getNewAccessibleText() {
        return _newAccessibleText;
    }

    public String getNewHeaderDisplayText() {
        return _newHeaderDisplayText;
    }

    public OfferStatus getOfferStatus() {
        // An unrecognized raw value comes back as OfferStatus.UNKNOWN.
        return OfferStatus.getEnumForValue(_offerStatus);
    }

    public VisitDisplayDetails getOfferedAppointment() {
        return _offeredAppointment;
    }

    public RespondToOfferResponse.ResponseStatus getPostResponseStatus() {
        return _postResponseStatus;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_fast_pass;
    }

    public boolean isPostRequestInFlight() {
        return _postRequestInFlight;
    }

    /**
     * Convenience overload that uses the default data provider.
     */
    public void respondToOffer(Context context, IPEPerson person, String uriString, IFeedCellPostResponseListener listener) {
        respondToOffer(context, person, uriString, listener, null);
    }

    /**
     * True if forced earlier, or if both appointments exist and either their years differ or
     * StackedDateView wants the year shown on either date. A missing appointment gives false
     * unless the year was already forced.
     */
    public boolean shouldForceYear() {
        if (_shouldForceYear) {
            return true;
        }
        if (getOfferedAppointment() != null && getExistingAppointment() != null) {
            if (getOfferedAppointment().getYear() != getExistingAppointment().getYear()) {
                _shouldForceYear = true;
                return true;
            } else if (StackedDateView.shouldShowYear(getOfferedAppointment().getDate(), false)
                    || StackedDateView.shouldShowYear(getExistingAppointment().getDate(), false)) {
                _shouldForceYear = true;
                return true;
            }

        }
        return false;
    }

    /**
     * Acts only when the person is an IPEPatient, building a patient context from the organization
     * context's organization and first user. For any other person nothing is sent and the listener
     * is never called.
     */
    public void respondToOffer(Context context, IPEPerson p, String uriString, IFeedCellPostResponseListener listener, IFastPassDataProvider provider) {
        if (p instanceof IPEPatient) {
            // get(0) requires the organization context to have at least one user; otherwise the
            // list access throws.
            respondToOffer(context, ContextProvider.getInstance().createPatientContext(ContextProvider.getInstance().createOrganizationContext().getOrganization(), (IPEUser) ContextProvider.getInstance().createOrganizationContext().getUsers().get(0), (IPEPatient) p), uriString, listener, provider);
        }
    }

    public void respondToOffer(final Context context, PatientContext patientContext, String uriString, IFeedCellPostResponseListener listener, IFastPassDataProvider provider) {
        // Set before dispatch, so a provider that answers synchronously still ends with the flag
        // cleared by its callback.
        _postRequestInFlight = true;
        IFastPassDataProvider dataProvider
                = provider == null ? new DefaultFastPassDataProvider() : provider;

        // Held weakly so a pending request does not keep the listener alive; each callback reads
        // the reference once and skips notification if it has been cleared.
        final WeakReference<IFeedCellPostResponseListener> listenerRef = new WeakReference<>(listener);

        dataProvider.respondToOffer(patientContext, uriString, new OnWebServiceCompleteListener<RespondToOfferResponse>() {
            @Override
            public void onWebServiceComplete(RespondToOfferResponse result) {
                handleSuccessfulPostRequest(result, listenerRef.get());
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsException) {
                // Error path: clears the flag, makes the item visible again, and replaces header
                // and details with generic error strings so the item's own texts describe the
                // failure.
                _postRequestInFlight = false;

                setHidden(false);

                _headerDisplayText = context.getResources().getString(R.string.wp_core_permissions_error_title);
                _detailsDisplayText = context.getResources().getString(R.string.wp_generic_servererror);
                _postResponseStatus = RespondToOfferResponse.ResponseStatus.FAILURE;
                IFeedCellPostResponseListener listener = listenerRef.get();
                if (listener != null) {
                    listener.handlePostFailure(FastPassFeedItem.this);
                }
            }
        });
    }
}
