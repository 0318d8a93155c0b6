/*
 * An alert for a password that will expire; it exposes the expiration as a formatted date.
 */
package epic.mychart.android.library.api.alerts;

/**
 * The password will expire.
 */
public interface IWPPasswordExpireAlert extends IWPAlert {
    IWPFormattedDate getExpirationDate();
}
