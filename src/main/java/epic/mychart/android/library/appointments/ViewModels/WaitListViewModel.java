/*
 * Builds the view state for a wait list entry's active offer. Two observables hold view models for
 * the offered appointment and the currently scheduled one, and the text getters produce the expiry
 * prompt and date. Values come from the constructor or from each onAppointmentEvent, both through
 * setWaitListEntry, which rewrites both observables every time. Only an offer whose status is
 * Active counts; any other status is treated as no offer. Accept and decline taps are passed with
 * the entry to the WaitListListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

/**
 * A wait list offer for an earlier time of an appointment the patient already has: the offered
 * appointment beside the scheduled one, with actions to take the offer or keep the current time.
 */
public class WaitListViewModel implements ListItemViewModel, ViewModelBinder {

    public interface WaitListListener {
        void onAccept(WaitListEntry waitListEntry);
        void onDecline(WaitListEntry waitListEntry);
    }

    /**
     * Null unless the entry has an active offer that carries an appointment.
     */
    public final PEChangeObservable<AutoWaitListItemViewModel> offerAppointment = new PEChangeObservable<>(null);
    /**
     * Null unless the entry has a current appointment; this does not depend on the offer.
     */
    public final PEChangeObservable<AutoWaitListItemViewModel> waitListAppointment = new PEChangeObservable<>(null);

    private WaitListEntry waitListEntry;
    private WaitListListener listener;

    /**
     * Leaves both observables null, with no entry, until onAppointmentEvent runs.
     */
    public WaitListViewModel() {
    }

    public WaitListViewModel(@NonNull WaitListEntry waitListEntry, WaitListListener listener) {
        this.listener = listener;
        setWaitListEntry(waitListEntry);
    }

    /**
     * False for a binding with no appointment, an appointment with no wait list entry, or an entry
     * whose best offer is missing or not Active.
     */
    public static boolean shouldDisplaySection(AppointmentBinding binding) {
        if (binding.appointment == null) {
            return false;
        }
        Offer offer = getActiveOffer(binding.appointment.getWaitListEntry());
        return offer != null;
    }

    @Nullable
    private static Offer getActiveOffer(@Nullable WaitListEntry waitListEntry) {
        if (waitListEntry == null) {
            return null;
        }
        Offer offer = waitListEntry.getBestOffer();
        if (offer == null || offer.getStatus() != Offer.OfferStatus.Active) {
            return null;
        }
        return offer;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    /**
     * A null entry clears both observables. Example: an entry with an Active offer but no current
     * appointment fills offerAppointment and sets waitListAppointment to null.
     */
    private void setWaitListEntry(@Nullable WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
        Offer offer = getActiveOffer(waitListEntry);
        if (offer == null || offer.getOfferedAppointment() == null) {
            offerAppointment.setValue(null);
        } else {
            offerAppointment.setValue(new AutoWaitListItemViewModel(offer.getOfferedAppointment(), false));
        }
        if (waitListEntry == null || waitListEntry.getCurrentAppointment() == null) {
            waitListAppointment.setValue(null);
        } else {
            waitListAppointment.setValue(new AutoWaitListItemViewModel(waitListEntry.getCurrentAppointment(), true));
        }
    }

    /**
     * The offer is looked up again on each call, so the text follows whatever the entry's best
     * offer is at that moment; with no active offer this returns null, while getText returns an
     * empty string.
     */
    public CharSequence getSpannedText(Context context) {
        Offer offer = getActiveOffer(waitListEntry);
        return offer == null ? null : AppointmentDisplayUtils.getFastPassOfferPrompt(context, offer.getExpirationInstantUtc(), true);
    }

    public String getText(Context context) {
        Offer offer = getActiveOffer(waitListEntry);
        return offer == null ? "" : AppointmentDisplayUtils.getOfferExpiryText(context, offer.getExpirationInstantUtc());
    }

    /**
     * Taps that come before an entry is set, or when there is no listener, are dropped.
     */
    public void onOfferAccept() {
        if (listener != null && waitListEntry != null) {
            listener.onAccept(waitListEntry);
        }
    }

    public void onOfferDecline() {
        if (listener != null && waitListEntry != null) {
            listener.onDecline(waitListEntry);
        }
    }

    /**
     * Only a WaitListListener is taken; other objects are ignored.
     */
    @Override
    public void setListener(Object listener) {
        if (listener instanceof WaitListListener) {
            this.listener = (WaitListListener) listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        // An event without an appointment clears the entry and both observables, unlike
        // ProviderDepartmentViewModel, which keeps its values in that case.
        setWaitListEntry(appointmentBinding.appointment == null ? null : appointmentBinding.appointment.getWaitListEntry());
    }
}
