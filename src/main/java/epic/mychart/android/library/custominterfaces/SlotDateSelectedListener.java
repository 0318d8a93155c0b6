/*
 * Receives the picked slot date as a plain Object, which the receiver must cast to the type it
 * expects.
 */
package epic.mychart.android.library.custominterfaces;

public interface SlotDateSelectedListener {
    void onSlotDateSelected(Object slotDateObj);
}
