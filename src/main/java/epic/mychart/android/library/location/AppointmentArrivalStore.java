package epic.mychart.android.library.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivitra.patientengagement.core.utilities.EncryptionUtil;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides APIs for saving / loading {@link MonitoredForArrivalAppointment} objects
 * in {@link SharedPreferences}.
 */
public class AppointmentArrivalStore
{
    /**
     * One instance is created eagerly; the class stores no state beyond SharedPreferences.
     */
    private static final AppointmentArrivalStore instance = new AppointmentArrivalStore();

    private List<MonitoredForArrivalAppointment> loadAppointments(Context context,
                                                                  boolean shouldClear)
    {
        // The preferences file is named after this class, so every key in it is taken to be an
        // appointment entry.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppointmentArrivalStore.class.getName(), Context.MODE_PRIVATE);
        Set<String> keys = prefs.getAll().keySet();
        List<MonitoredForArrivalAppointment> appointments = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            // The key set came from a snapshot, so contains guards against keys removed since
            // then.
            if(prefs.contains(key)) {
                String appointmentData = prefs.getString(key, null);
                if(!StringUtil.isNullOrEmpty(appointmentData)) {
                    // An entry with a null or empty value is skipped but is still removed when
                    // shouldClear is set.
                    appointments.add(new MonitoredForArrivalAppointment(appointmentData));
                }
                if(shouldClear) {
                    editor.remove(key);
                    // apply is called per key; each call commits the same editor's edits so far,
                    // asynchronously.
                    editor.apply();
                }
            }
        }
        return appointments;
    }

    public static AppointmentArrivalStore getInstance() {
        return instance;
    }

    /**
     * Loads up the list of arrival appointments stored in Shared Preferences.
     *
     * @param context The calling context.
     * @return A list of {@link MonitoredForArrivalAppointment} objects stored inside the preferences.
     */
    public List<MonitoredForArrivalAppointment> getAppointments(Context context) {
        return loadAppointments(context, false);
    }

    /**
     * Loads up the list of arrival appointments stored in Shared Preferences
     * and then removes them from Shared Preferences
     *
     * @param context The calling context.
     * @return A list of {@link MonitoredForArrivalAppointment} objects stored inside the preferences.
     */

    public List<MonitoredForArrivalAppointment> getAndClearAppointments(Context context) {
        return loadAppointments(context, true);
    }

    /**
     * Loads up a specific arrival appointment located in shared preferences
     *
     * @param context The calling context.
     * @param id The id of the appointment to load
     * @param isEncryptedKey Whether or not the id is already encrypted.
     * @return A {@link MonitoredForArrivalAppointment} object stored inside the preferences.
     */
    public MonitoredForArrivalAppointment getAppointment(Context context, String id, boolean isEncryptedKey) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppointmentArrivalStore.class.getName(), Context.MODE_PRIVATE);
        // Plain IDs are encrypted into the stored key form; this assumes getStoreKey produces that
        // same form so both lookups match.
        String key = !isEncryptedKey ? EncryptionUtil.encrypt(id, EncryptionUtil.DEFAULT_KEY) : id;
        if (prefs.contains(key)) {
            String appointmentData = prefs.getString(key, null);
            if (!StringUtil.isNullOrEmpty(appointmentData)) {
                return new MonitoredForArrivalAppointment(appointmentData);
            }
        }
        return null;
    }

    /**
     *  Removes the appointment from shared preferences.
     *
     * @param context Context of the call
     * @param appointment Appointment to remove
     */
    void removeAppointment(Context context, MonitoredForArrivalAppointment appointment) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppointmentArrivalStore.class.getName(), Context.MODE_PRIVATE);
        String key = appointment.getStoreKey();
        SharedPreferences.Editor editor = prefs.edit();
        if(prefs.contains(key)) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Save an appointment to shared preferences, replacing any appointment stored under the same key.
     *
     * @param context Context of the call
     * @param appointment Appointment to save
     */
    void saveAppointment(Context context, MonitoredForArrivalAppointment appointment) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppointmentArrivalStore.class.getName(), Context.MODE_PRIVATE);

        String key = appointment.getStoreKey();
        SharedPreferences.Editor editor = prefs.edit();
        // The remove is not needed, because putString on the same key replaces the value anyway.
        if(prefs.contains(key)) {
            editor.remove(key);
        }
        editor.putString(key, appointment.toEncryptedString());
        editor.apply();
    }
}
