/*
 * Gathers the library's alert helpers. Every OK alert goes through showAlertWithListener and every
 * yes/no question goes through showYesNo, so the overloads differ only in how their texts are
 * found. A resource ID of 0 means no text and is turned into null by text. A null or empty title
 * leaves the dialog untitled. A null OK text, or a 0 yes or no button ID, falls back to the
 * generic label. Listeners may be null in every method, and each callback is checked before it is
 * called.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Shows the library's simple alerts: a message with OK, or a yes/no question.
 */
public final class AlertDialogs {

    /**
     * Told when an alert with one button is confirmed or goes away.
     */
    public interface OkListener {
        /**
         * Called when the one button is pressed. onDismiss follows whenever the dialog closes,
         * including after that press.
         */
        void onPositiveClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /**
     * Told which answer the user gave to a yes/no question, and when it goes away.
     */
    public interface YesNoListener {
        /**
         * onDismiss is called after either answer and also when the dialog is cancelled.
         */
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    private AlertDialogs() {
    }

    private static String text(Context context, int resId) {
        // 0 is never a valid resource ID, so it is used to mean no text and yields null.
        return resId == 0 ? null : context.getString(resId);
    }

    //region OK alerts
    public static void showAlertWithListener(Context context, String title, String message, String buttonText, final OkListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        // A null or empty title is left unset, so the dialog shows no title area.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        // A null button text gets the generic OK label, while an empty one is kept as it is.
        String button = buttonText != null ? buttonText : context.getString(R.string.wp_generic_ok);
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositiveClick(dialog, which);
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
        // The built dialog is not returned, so callers of the OK alerts cannot dismiss it
        // themselves.
        builder.show();
    }

    public static void showMessageAlert(Context context, String title, String message) {
        showAlertWithListener(context, title, message, null, null);
    }

    public static void showAlert(Context context, String message) {
        showAlertWithListener(context, null, message, null, null);
    }

    public static void showMessage(Context context, String message) {
        showAlert(context, message);
    }

    public static void showAlert(Context context, int titleResId, int messageResId) {
        // Either ID may be 0: a 0 title shows no title, and a 0 message gives a null message.
        showAlertWithListener(context, text(context, titleResId), text(context, messageResId), null, null);
    }

    public static void showResourceMessage(Context context, int titleResId, int messageResId) {
        showAlert(context, titleResId, messageResId);
    }

    public static void showAlertFromResource(Context context, int messageResId) {
        // Passes 0 as the title, so text returns null and no title is shown.
        showAlert(context, 0, messageResId);
    }

    public static void showAlertFromResources(Context context, int titleResId, int messageResId, int buttonResId, OkListener listener) {
        // A 0 button ID gives a null text, which showAlertWithListener turns into the generic OK.
        showAlertWithListener(context, text(context, titleResId), text(context, messageResId), text(context, buttonResId), listener);
    }
    //endregion

    //region Yes/no questions
    public static AlertDialog showYesNoAlert(Context context, String title, String message, String positiveText, String negativeText, YesNoListener listener) {
        // This question is always cancelable, so the back key closes it and only onDismiss is
        // called.
        return showYesNo(context, title, message, positiveText, negativeText, true, listener);
    }

    public static void showYesNoFromResources(Context context, int titleResId, int messageResId, int positiveResId, int negativeResId, YesNoListener listener) {
        showYesNoFromResourcesCancelable(context, titleResId, messageResId, positiveResId, negativeResId, true, listener);
    }

    public static void showYesNoFromResourcesCancelable(Context context, int titleResId, int messageResId, int positiveResId, int negativeResId,
                                                        boolean cancelable, YesNoListener listener) {
        // A 0 button ID falls back to the generic Yes or No text, unlike the title and message,
        // which become null.
        showYesNo(context, text(context, titleResId), text(context, messageResId),
                positiveResId == 0 ? context.getString(R.string.wp_generic_yes) : context.getString(positiveResId),
                negativeResId == 0 ? context.getString(R.string.wp_generic_no) : context.getString(negativeResId),
                cancelable, listener);
    }

    private static AlertDialog showYesNo(Context context, String title, String message, String positiveText, String negativeText,
                                  boolean cancelable, final YesNoListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPositiveClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegativeClick(dialog, which);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDismiss(dialog);
                        }
                    }
                });
        // The title is set last, before show, with the same null-or-empty rule as the OK alerts.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        // show builds and displays the dialog in one step and returns it, so callers of
        // showYesNoAlert can dismiss it later.
        return builder.show();
    }
    //endregion
}
