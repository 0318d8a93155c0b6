/*
 * Applies the framework length limit and shows a short toast whenever that limit changes the typed
 * or pasted text.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Keeps a field within a maximum length, and tells the user with a toast when input is cut off.
 */
public class MaxLengthInputFilter extends InputFilter.LengthFilter {
    private final Context mContext;
    private final String mWarningMessage;

    public MaxLengthInputFilter(Context context, int maxLength, String warningMessage) {
        super(maxLength);
        mContext = context;
        mWarningMessage = warningMessage;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The base filter returns null when the input fits as is, and a shortened or empty
        // sequence when it cut the input.
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        // The toast appears only when input was cut, and is skipped when no context was given.
        if (result != null && mContext != null) {
            Toast.makeText(mContext, mWarningMessage, Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
