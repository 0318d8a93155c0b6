/*
 * Called once an operation finishes, with nothing passed back.
 */
package epic.mychart.android.library.custominterfaces;

public interface CompletionListener {
    void onComplete();
}
