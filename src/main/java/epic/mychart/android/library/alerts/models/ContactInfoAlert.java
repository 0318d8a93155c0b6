/*
 * Lets callers read an alert's email and phone without knowing its concrete class.
 */
package epic.mychart.android.library.alerts.models;

/**
 * An alert that carries the contact details the user is asked to review.
 */
public interface ContactInfoAlert {

    String getEmail();

    String getPhoneNumber();
}
