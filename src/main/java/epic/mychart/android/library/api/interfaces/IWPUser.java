package epic.mychart.android.library.api.interfaces;

/**
 * The logged-in user.
 */
public interface IWPUser extends IWPPerson {
}
