package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

/**
 * Base ViewModel for a detail item with a title, detail text, a button and a display state.
 */
public abstract class FutureDetailItemViewModel {

    //display states
    public enum State {
        /**
         * The button is shown only in this state.
         */
        DISPLAYING_BUTTON,
        LOADING,
        ACTION_COMPLETE
    }

    private final PEChangeObservable<LocalizedText> titleText;
    private final PEChangeObservable<LocalizedText> detailText;
    private final PEChangeObservable<ButtonViewModel> buttonObservable;
    private final PEChangeObservable<State> stateObservable;
    /**
     * Read by restoreState. Set by markActionComplete and cleared by reset and showButtonState.
     */
    private boolean actionCompleted;
    /**
     * Set by showLoading and cleared only by restoreState. While it is true, showButtonState keeps
     * the LOADING state.
     */
    private boolean loading;

    public FutureDetailItemViewModel(){
        titleText = new PEChangeObservable<LocalizedText>(null);
        detailText = new PEChangeObservable<LocalizedText>(null);
        buttonObservable = new PEChangeObservable<ButtonViewModel>(null);
        // The state starts as DISPLAYING_BUTTON, while title, detail and button start as null.
        stateObservable = new PEChangeObservable<State>(State.DISPLAYING_BUTTON);
        actionCompleted = false;
        loading = false;
    }

    /**
     * Resets the viewModel to a basic state, setting the state to LOADING and clearing detail and title text.
     */
    public void reset(){
        // The button is not cleared here, so it keeps its last value until setButton is called.
        setTitleText(null);
        setDetailText(null);
        // Sets LOADING but does not set the loading flag, so a following restoreState or
        // showButtonState moves straight to DISPLAYING_BUTTON.
        setState(State.LOADING);
        actionCompleted = false;
    }

    public PEChangeObservable<ButtonViewModel> getButton() {
        return buttonObservable;
    }
    public PEChangeObservable<LocalizedText> getDetailText() {
        return detailText;
    }
    public PEChangeObservable<LocalizedText> getTitleText() {
        return titleText;
    }
    public PEChangeObservable<State> getState(){
        return stateObservable;
    }

    /**
     * Shows the action is complete and no button.
     */
    public void markActionComplete(){
        setState(State.ACTION_COMPLETE);
        actionCompleted = true;
    }

    /**
     * Shows the button view, or the loading state while loading.
     */
    public void showButtonState(){
        // While a load is pending, this keeps LOADING but still records that the action is not
        // complete.
        setState(loading ? State.LOADING : State.DISPLAYING_BUTTON);
        actionCompleted = false;
    }

    /**
     * Shows the loading state.
     */
    public void showLoading(){
        setState(State.LOADING);
        loading = true;
    }

    /**
     * Restores the completed or button state and clears loading.
     */
    public void restoreState(){
        // Call this after reset to show a freshly loaded item. It reads actionCompleted as it is
        // at call time.
        setState(actionCompleted ? State.ACTION_COMPLETE : State.DISPLAYING_BUTTON);
        loading = false;
    }

    public void setButton(ButtonViewModel btn) {
        buttonObservable.setValue(btn);
    }
    public void setDetailText(LocalizedText val) {
        detailText.setValue(val);
    }
    public void setTitleText(LocalizedText val) {
        titleText.setValue(val);
    }
    public void setState(State state){
        stateObservable.setValue(state);
    }

}
