/*
 * Builds the list of custom feature links shown for an appointment. onVisitStatus first checks
 * that links apply. It then creates a FeatureLinkViewModel for each additional action that maps to
 * a configured feature other than the appointment's own, and publishes the list through links.
 * Taps come back from each row through onFeatureSelected and are forwarded to the
 * FeatureSelectionListener received earlier through onUpdate.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiParameter;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A ViewModel for displaying links to custom features in the Appointment Feature
 */
public class FeatureLinksViewModel implements VisitStateListener, FeatureLinkViewModel.FeatureLinkListener {

    public interface FeatureSelectionListener {
        void onFeatureSelected(CustomFeature feature, List<FdiParameter> params);
    }

    private FeatureSelectionListener listener;

    public final PEChangeObservable<ArrayList<FeatureLinkViewModel>> links = new PEChangeObservable<>(new ArrayList<FeatureLinkViewModel>());

    /**
     * Returns both the CSN and DAT parameters or null; for example, a blank DAT yields null rather
     * than a list holding only the CSN.
     */
    static List<FdiParameter> buildFeatureParams(@NonNull Appointment appointment){
        if(!StringUtils.isBlank(appointment.getCsn()) && !StringUtils.isBlank(appointment.getDat())) {
            List<FdiParameter> retVal = new ArrayList<>(2);
            retVal.add(new FdiParameter("1", AppointmentViewModelConstants.CONTEXTUAL_FDI_CSN_KEY, appointment.getCsn()));
            retVal.add(new FdiParameter("1", AppointmentViewModelConstants.CONTEXTUAL_FDI_DAT_KEY, appointment.getDat()));
            return retVal;
        }
        return null;
    }

    /**
     * Rejects appointments with organization info, sessions without the 2017 appointment links
     * feature, sessions with no configured links, and appointments with no additional actions.
     * After that it needs at least one action that maps to a configured feature and differs from
     * the appointment's FDI id, so an action list holding only that id returns false.
     */
    public static boolean shouldShowFeatureLinks(@NonNull AppointmentData data){
        Appointment appointment = data.appointment;
        //don't show for appointments with organization info
        if(appointment.isOrganizationInfoEnabled()){
            return false;
        }
        //Check feature support for the feature contextual fdis
        if(!SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS)){
            return false;
        }
        HashMap<String, CustomFeature> cFeatures = SessionStore.getUpcomingApptLinks();
        if(cFeatures == null || cFeatures.size() == 0){
            return false;
        }

        List<String> actions = appointment.getAdditionalActions();
        if(actions.size() == 0){
            return false;
        }

        String fdiid = appointment.getFdiid();
        for(String actionId : actions){
            //if there are valid visits besides the appointment one, return true
            if(cFeatures.get(actionId) != null && !fdiid.equals(actionId)){
                return true;
            }
        }

        return false;
    }

    @Override
    public void onVisitStatus(AppointmentData data) {
        Appointment appointment = data.appointment;
        // Every early exit publishes an empty list, so links from a previous appointment
        // disappear.
        if(!shouldShowFeatureLinks(data)){
            links.setValue(new ArrayList<FeatureLinkViewModel>());
            return;
        }

        HashMap<String, CustomFeature> cFeatures = SessionStore.getUpcomingApptLinks();
        if(cFeatures == null || cFeatures.size() == 0){
            links.setValue(new ArrayList<FeatureLinkViewModel>());
            return;
        }

        List<String> actions = appointment.getAdditionalActions();
        if(actions.size() == 0){
            links.setValue(new ArrayList<FeatureLinkViewModel>());
            return;
        }

        ArrayList<FeatureLinkViewModel> links = new ArrayList<>();
        String fdiid = appointment.getFdiid();
        for(String actionId : actions){
            CustomFeature custom = cFeatures.get(actionId);
            if(custom != null && !actionId.equals(fdiid)){
                // The type is set on the CustomFeature object taken from the session's link map
                // before the row is built around it.
                custom.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
                links.add(new FeatureLinkViewModel(appointment, custom, this));
            }
        }
        this.links.setValue(links);
    }

    @Override
    public void onUpdate(Object updateItem) {
        // Any other object passed here is ignored, and the previous listener stays in place.
        if(updateItem instanceof FeatureSelectionListener){
            listener = (FeatureSelectionListener) updateItem;
        }
    }

    @Override
    public void onFeatureSelected(CustomFeature selectedFeature, List<FdiParameter> params) {
        if(listener != null){
            listener.onFeatureSelected(selectedFeature, params);
        }
    }

}
