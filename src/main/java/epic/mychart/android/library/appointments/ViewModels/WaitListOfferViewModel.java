/*
 * Wraps one wait list entry and one of its offers for display. It produces the expiry texts and a
 * view model for the offered appointment, and passes accept and decline taps to an OfferListener
 * along with the entry. The entry and offer are fixed at construction, while the texts are
 * computed on each call.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

/**
 * A wait list offer for a new appointment, shown on its own with accept and decline actions.
 */
public class WaitListOfferViewModel implements ListItemViewModel {

    public interface OfferListener {
        void onOfferAccepted(@NonNull WaitListEntry waitListEntry);
        void onOfferDeclined(@NonNull WaitListEntry waitListEntry);
    }

    private final WaitListEntry waitListEntry;
    private final Offer offer;
    private final OfferListener listener;

    public WaitListOfferViewModel(@NonNull WaitListEntry waitListEntry, @NonNull Offer offer, OfferListener listener) {
        this.waitListEntry = waitListEntry;
        this.offer = offer;
        this.listener = listener;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    /**
     * Both texts come from the offer's expiration instant; this prompt passes false, where
     * WaitListViewModel passes true for the same prompt.
     */
    public CharSequence getOfferTimeText(Context context) {
        return AppointmentDisplayUtils.getFastPassOfferPrompt(context, offer.getExpirationInstantUtc(), false);
    }

    public String getOfferDateText(Context context) {
        return AppointmentDisplayUtils.getOfferExpiryText(context, offer.getExpirationInstantUtc());
    }

    /**
     * Returns null when the offer carries no appointment; otherwise it builds a new view model on
     * each call, with the flag true when the entry already has a current appointment.
     */
    public AutoWaitListItemViewModel getAppointmentViewModel() {
        if (offer.getOfferedAppointment() == null) {
            return null;
        }
        return new AutoWaitListItemViewModel(offer.getOfferedAppointment(), waitListEntry.getCurrentAppointment() != null);
    }

    /**
     * Without a listener the tap is dropped; the listener gets the entry, not the offer.
     */
    public void onAccept() {
        if (listener != null) {
            listener.onOfferAccepted(waitListEntry);
        }
    }

    public void onDecline() {
        if (listener != null) {
            listener.onOfferDeclined(waitListEntry);
        }
    }
}
