/*
 * Row view model exposing an integer counter as an observable that views can bind to and update.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

public class CounterViewModel implements ListItemViewModel {

    public PEChangeObservable<Integer> counter;

    public CounterViewModel(int startValue){
        counter = new PEChangeObservable<>(0);
        counter.setValue(startValue);
    }
}
