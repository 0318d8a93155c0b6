/*
 * Two callbacks, one for each answer the patient can give to the sync prompt.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * Receives the patient's answer to the prompt to sync readings from Google Fit.
 */
public interface SyncPromptListener {
    void onConfirm();

    void onCancel();
}
