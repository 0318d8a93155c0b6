/*
 * Callback a person's row uses to report preference edits and to ask for the photo editor or the
 * shortcuts screen.
 */
package epic.mychart.android.library.personalize;

/**
 * Receives the edits made on a person's row of the personalize screen.
 */
public interface PersonalPreferenceListener {
    void onPreferencesChanged();

    void onPhotoEditRequested(EditablePerson person);

    void onShortcutsRequested(EditablePerson person);
}
