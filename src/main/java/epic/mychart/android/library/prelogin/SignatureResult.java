/*
 * Declares a final class with no members, state or behavior.
 */
package epic.mychart.android.library.prelogin;

public final class SignatureResult
{
}
