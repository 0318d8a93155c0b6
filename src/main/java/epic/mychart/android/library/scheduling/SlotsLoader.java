/*
 * Builds a SlotsRequest XML for a single day, posts it, and parses the returned slots into that
 * day's SlotDate. The reason, teams and providers are fixed at construction, while the day is set
 * with setSlotDate before each loadSlots call. requestGeneration is the shared counter: loadSlots
 * captures it, cancel raises it, and the callbacks notify the listener only while it still
 * matches, so answers to searches started before a cancel are not reported.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;

import epic.mychart.android.library.custominterfaces.SlotDateSelectedListener;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Searches the open times of one day for the chosen reason for visit and providers.
 */
public class SlotsLoader {

    /**
     * Sent as the ReasonForVisitIndex element.
     */
    private final long reasonIndex;
    private final List<String> teamIds;
    private final boolean useTeams;
    /**
     * Maps each provider id to its department ids; each key becomes one SlotRequestProvider
     * element.
     */
    private final HashMap<String, ArrayList<String>> providerIds;
    private SlotDate slotDate;
    /**
     * Raised by cancel and compared with the value each loadSlots call captured.
     */
    private int requestGeneration = 0;

    public SlotsLoader(long reasonIndex, List<String> teamIds, boolean useTeams, HashMap<String, ArrayList<String>> providerIds) {
        this.reasonIndex = reasonIndex;
        this.teamIds = teamIds;
        this.useTeams = useTeams;
        this.providerIds = providerIds;
    }

    public SlotDate getSlotDate() {
        return slotDate;
    }

    public void setSlotDate(SlotDate slotDate) {
        this.slotDate = slotDate;
    }

    /**
     * Drops the answers of the searches already started.
     */
    public void cancel() {
        requestGeneration++;
    }

    /**
     * Searches the open times of the current day; the listener is given the day once its times are
     * known.
     */
    public void loadSlots(Context context, final SlotDateSelectedListener listener) {
        // Captured so a later setSlotDate does not send this request's answer to a different day.
        final SlotDate date = slotDate;
        // For example, loadSlots captures 0, cancel raises the counter to 1, and the answer then
        // compares 0 with 1 and does not call the listener.
        final int generation = requestGeneration;
        CustomAsyncTask<String> task = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) throws Throwable {
                // Runs whether or not the search was cancelled, so the SlotDate always takes the
                // answer's slots and status; only the listener call is guarded.
                date.getSlots().clear();
                XmlPullParser parser = XmlUtil.createPullParser(response);
                // Collects the Slot elements inside Slots into the day's list.
                date.getSlots().addAll(XmlUtil.parseCustomObjectListFromParser(parser, "Slot", "Slots", Slot.class).getItems());
                // No slots marks the day Unavailable, which dims it in the date strip; otherwise
                // it is Available.
                date.setStatus(date.getSlots().isEmpty() ? SlotDate.SlotStatus.Unavailable : SlotDate.SlotStatus.Available);
                if (generation == requestGeneration) {
                    listener.onSlotDateSelected(date);
                }
            }

            @Override
            public void onError(ServiceError error) {
                // A failed search resets the status to Unknown and leaves the existing slots as
                // they were.
                date.setStatus(SlotDate.SlotStatus.Unknown);
                if (generation == requestGeneration) {
                    listener.onSlotDateSelected(date);
                }
            }
        });
        // The search runs without a progress dialog.
        task.setShowDialog(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        task.postWithTimeout("scheduling/slots", buildRequest(date), ServiceLocator.getLocalUserIndex());
    }

    private String buildRequest(SlotDate date) {
        StringBuilder xml = new StringBuilder();
        xml.append(XmlUtil.openTagWithNamespace("SlotsRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));
        xml.append(XmlUtil.createElement("ReasonForVisitIndex", Long.toString(reasonIndex)));
        xml.append(XmlUtil.createElement("UseTeams", Boolean.toString(useTeams)));
        // The Teams element is written only when useTeams is true and the list is non-null;
        // UseTeams itself is always sent.
        if (useTeams && teamIds != null) {
            xml.append(XmlUtil.openTag("Teams"));
            for (String teamId : teamIds) {
                xml.append(XmlUtil.createElement("ID", teamId));
            }
            xml.append(XmlUtil.closingTag("Teams"));
        }
        // ProviderDepartments is always written, and it is empty when providerIds is null.
        xml.append(XmlUtil.openTag("ProviderDepartments"));
        if (providerIds != null) {
            for (String providerId : providerIds.keySet()) {
                xml.append(XmlUtil.openTag("SlotRequestProvider"));
                xml.append(XmlUtil.createElement("ProviderID", providerId));
                xml.append(XmlUtil.openTag("Departments"));
                // Each provider key must map to a non-null list; a null department list throws
                // NullPointerException here.
                for (String departmentId : providerIds.get(providerId)) {
                    xml.append(XmlUtil.openTag("SlotDepartment"));
                    xml.append(XmlUtil.createElement("ID", departmentId));
                    // The department name is always sent as an empty string; only the id is
                    // filled.
                    xml.append(XmlUtil.createElement("Name", ""));
                    xml.append(XmlUtil.closingTag("SlotDepartment"));
                }
                xml.append(XmlUtil.closingTag("Departments"));
                xml.append(XmlUtil.closingTag("SlotRequestProvider"));
            }
        }
        xml.append(XmlUtil.closingTag("ProviderDepartments"));
        // Formats the day as a four-digit year, two-digit month and two-digit day in the default
        // time zone; Locale.US keeps the digits ASCII whatever the device locale is.
        xml.append(XmlUtil.createElement("Date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getDate())));
        xml.append(XmlUtil.closingTag("SlotsRequest"));
        return xml.toString();
    }
}
