/*
 * Three scheduling modes, UNALLOWED, NATIVE and WEB, with no data or behavior attached to them.
 */
package epic.mychart.android.library.appointments.Models;

/**
 * How the patient may schedule appointments.
 */
public enum SchedulingType {
    UNALLOWED,
    NATIVE,
    WEB
}
