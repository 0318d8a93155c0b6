/*
 * One row linking an appointment to a custom feature. The constructor fills the title, detail and
 * button from the feature's text and bitmap. launchFeature builds the contextual parameters for
 * the appointment and passes the feature and parameters to the listener, which
 * FeatureLinksViewModel supplies as itself.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiParameter;

import java.util.List;

public class FeatureLinkViewModel extends FutureDetailItemViewModel{

    private final CustomFeature feature;
    private FeatureLinkListener listener;
    private final Appointment appointment;

    public interface FeatureLinkListener{
        /**
         * Used to notify listeners when a feature of CustomFeature has been selected
         * @param selectedFeature the feature the user selected
         */
        void onFeatureSelected(CustomFeature selectedFeature, List<FdiParameter> params);
    }

    FeatureLinkViewModel(@NonNull Appointment appointment, @NonNull CustomFeature feature, @Nullable FeatureLinkListener listener){
        this.listener = listener;
        this.appointment = appointment;
        this.feature = feature;
        setTitleText(new LocalizedText.PlainText(feature.getTitle()));
        setDetailText(new LocalizedText.PlainText(feature.getDetails()));
        setButton(new ButtonViewModel(new LocalizedText.PlainText(feature.getImageLabel()), feature.getBitmap()));
    }

    public void launchFeature(){
        // The parameters are rebuilt on each launch and are null when the appointment lacks a CSN
        // or DAT value; the listener receives them as they are. With no listener the tap does
        // nothing.
        List<FdiParameter> params = FeatureLinksViewModel.buildFeatureParams(appointment);
        if(listener != null){
            listener.onFeatureSelected(feature, params);
        }
    }
}
