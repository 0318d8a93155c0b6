/*
 * run takes no arguments and returns nothing, so the action must carry its own state.
 */
package epic.mychart.android.library.custominterfaces;

/**
 * An action to run later, once whatever it waits for is ready.
 */
public interface DeferredAction {
    void run();
}
