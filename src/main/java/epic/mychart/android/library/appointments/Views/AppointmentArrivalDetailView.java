package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.GeoMonitoredHelloViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

/**
 * Custom subclass of FutureDetailItemView that forwards its button clicks to an arrival view model.
 */
public class AppointmentArrivalDetailView extends FutureDetailItemView {

    /**
     * Stays null until a GeoMonitoredHelloViewModel is given. A later view model of another type
     * does not replace or clear the one held here.
     */
    private GeoMonitoredHelloViewModel m_arrivalModel;

    @Keep
    public AppointmentArrivalDetailView(Context context) {
        super(context);
    }

    public AppointmentArrivalDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppointmentArrivalDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Handles button clicks by notifying the arrival view model, if one is set.
     */
    @Override
    protected void onButtonClick() {
        // Clicks that arrive before a matching view model has been set do nothing.
        if(m_arrivalModel != null){
            m_arrivalModel.notifyDisabled();
        }
    }

    /**
     * Sets the view model whose properties are used to populate the UI.
     *
     * @param viewModel The view model for this View.
     */
    @Override
    public void setViewModel(VisitStateListener viewModel) {
        // The superclass receives every view model, whether or not it has the arrival type.
        super.setViewModel(viewModel);
        if(viewModel instanceof GeoMonitoredHelloViewModel){
            this.m_arrivalModel = (GeoMonitoredHelloViewModel)viewModel;
        }
    }
}
