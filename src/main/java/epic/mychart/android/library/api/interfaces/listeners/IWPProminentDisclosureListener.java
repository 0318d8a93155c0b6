package epic.mychart.android.library.api.interfaces.listeners;

/**
 * Set by the host app to be told about the prominent disclosures the library shows.
 */
public interface IWPProminentDisclosureListener {
}
