/*
 * Shows a small centered info icon that, on request, fetches an education link for a patient or
 * encounter item from a web service and opens it. One of the two bind methods must run first: it
 * stores the source, contexts and exactly one host (a fragment or an activity), tints the icon and
 * sets its accessibility text. openEducationLink shows the shared loading dialog with this view as
 * its listener, builds a context dictionary from the source, and calls the encounter or patient
 * endpoint. The loading flag links the dialog and the web callbacks: dismissing or cancelling the
 * dialog clears it, and responses that arrive after that are dropped. A valid URL opens in a
 * custom tab, or, for external app links, through a jump dialog whose listener starts the app.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.GeneratedInlineEducationWebServiceAPI;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InlineEducationView extends FrameLayout implements LoadingDialog.LoadingDialogListener {
    public InlineEducationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    private ImageView infoButton;
    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private IComponentHost componentHost;
    private Fragment parentFragment;
    private IInlineEducationSource educationSource;
    private FragmentActivity parentActivity;
    private boolean loading;
    /**
     * Returns the fragment's manager if a fragment is bound, otherwise the activity's support
     * manager, and null before any bind.
     */
    private FragmentManager getFragmentManager(){
        if(parentFragment != null){
            return parentFragment.getFragmentManager();
        }
        else if(parentActivity != null){
            return parentActivity.getSupportFragmentManager();
        }
        return null;
    }
    private PackageManager getPackageManager(){
        if(parentFragment != null && parentFragment.getActivity() != null){
            return parentFragment.getActivity().getPackageManager();
        }
        else if(parentActivity != null){
            return parentActivity.getPackageManager();
        }
        return null;
    }
    /**
     * The toast uses whichever host is bound. If neither is bound, nothing is shown.
     */
    private void showServerError(){
        if(parentFragment != null){
            Toast.makeText(parentFragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
        else if(parentActivity != null){
            Toast.makeText(parentActivity,R.string.wp_generic_servererror,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * A non-null encounter context selects the encounter endpoint, which also sends the encounter
     * identifier and UCI. Otherwise the patient-level endpoint is called with only the education
     * type and the context items.
     */
    private void requestEducationUrl(PatientContext patientContext, EncounterContext encounterContext, ContextDictionary contextDictionary, OnWebServiceCompleteListener<WebUrl> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
        if (encounterContext != null) {
            GeneratedInlineEducationWebServiceAPI.getInstance().getEncounterInlineEducationUrl(encounterContext)
                    .addParameter("InlineEducationType", educationSource.getEducationType().getValue())
                    .addParameter("ContextDictionary", contextDictionary.getItems())
                    .addParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier())
                    .addParameter("NowEncounterUCI", encounterContext.getEncounter().getUci())
                    .setCompleteListener(onWebServiceCompleteListener)
                    .setErrorListener(onWebServiceErrorListener)
                    .run();
        } else {
            GeneratedInlineEducationWebServiceAPI.getInstance().getPatientInlineEducationUrl(patientContext)
                    .addParameter("InlineEducationType", educationSource.getEducationType().getValue())
                    .addParameter("ContextDictionary", contextDictionary.getItems())
                    .setCompleteListener(onWebServiceCompleteListener)
                    .setErrorListener(onWebServiceErrorListener)
                    .run();
        }
    }
    /**
     * Builds the list of typed name/value items sent as the ContextDictionary parameter. The
     * SerializedName fields set the JSON keys Type, Name and Value.
     */
    private class ContextDictionary {
        private class ContextItem {
            @SerializedName("Type")
            private String type;
            @SerializedName("Name")
            private String name;
            @SerializedName("Value")
            private String value;

            private ContextItem(String type, String name, String value) {
                this.type = type;
                this.name = name;
                this.value = value;
            }
        }

        private void addItem(String name, String value) {
            // Every item is added with type "1".
            items.add(new ContextItem("1", name, value));
        }

        private void addSearchKeyword(String searchKeyword) {
            addItem("EducationSearchKeyword", searchKeyword);
        }

        private void addKeyIni(String ini, String keywordValue) {
            // The name combines a fixed prefix with the ini. For example, an ini of ABC gives
            // EducationKeyINI^ABC.
            addItem("EducationKeyINI^" + ini, keywordValue);
        }

        private List<ContextItem> getItems() {
            return items;
        }

        private final List<ContextItem> items = new ArrayList<>();
    }

    private void updateContentDescription() {
        String contentDescription = null;
        // Education types not listed here leave the description null.
        switch(educationSource.getEducationType()){
            case LAB_RESULTS:
            case KEYWORD_LAB_RESULTS:
                contentDescription = getContext().getString(R.string.wp_inline_education_view_test_result);
                break;
            case MEDICATIONS:
                contentDescription = getContext().getString(R.string.wp_inline_education_view_medication);
                break;
            case ALLERGIES:
                contentDescription = getContext().getString(R.string.wp_inline_education_view_allergy);
                break;
            case IMMUNIZATIONS:
                contentDescription = getContext().getString(R.string.wp_inline_education_view_immunization);
                break;
            case PROCEDURES:
                contentDescription = getContext().getString(R.string.wp_inline_education_view_procedure);
                break;
            case DIAGNOSES:
            case KEYWORD_DIAGNOSES:
                contentDescription = getContext().getString(R.string.wp_inline_education_view_diagnosis);
                break;
        }
        infoButton.setContentDescription(contentDescription);
    }

    private void setupView(Context context) {
        // A 25dp square icon, centered in the frame.
        int width = (int) UiUtil.dipToPixels(context, 25);
        LayoutParams layoutParams = new LayoutParams(width, width);
        layoutParams.gravity = Gravity.CENTER;
        infoButton = new ImageView(context);
        infoButton.setLayoutParams(layoutParams);
        infoButton.setImageResource(R.drawable.info_button);
        this.addView(infoButton);
    }

    /**
     * The dialog from showWithListener is built with createDefault, which adds no buttons, so this
     * click handler and onNegativeClicked are not reached from it.
     */
    @Override
    public void onPositiveClicked() {

    }
    @Override
    public void onDismissed() {
        // Dismissing or cancelling the loading dialog clears loading, so a web response that
        // arrives later is ignored.
        loading = false;
    }
    @Override
    public void onCancelled() {
        loading = false;
    }

    @Override
    public void onNegativeClicked() {

    }

    public String getAccessibilityText(){
        return this.infoButton.getContentDescription().toString();
    }

    public FragmentActivity getParentActivity() {
        return parentActivity;
    }

    public Fragment getParentFragment() {
        return parentFragment;
    }


    /**
     * Holds the view only weakly, so a jump dialog that outlives the view does not keep it in
     * memory. If the view has been collected, a confirmed action does nothing.
     */
    private static class InlineEducationViewDiaglogListener implements ExternalJumpDialogFragment.Listener{
        InlineEducationViewDiaglogListener(InlineEducationView view){
            viewRef = new WeakReference<>(view);
        }
        private final WeakReference<InlineEducationView> viewRef;
        @Override
        public void onActionConfirmed(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs args) {
            InlineEducationView view = viewRef.get();
            if (view == null) {
                return;
            }
            Fragment parentFragment = view.getParentFragment();
            Activity parentActivity = view.getParentActivity();
                // A URI is needed, plus at least one way to reach a host.
                if(uri != null && (parentFragment != null || view.getFragmentManager() != null ||
                        parentActivity != null || view.getPackageManager() != null)){
                    Intent mediaIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the intent start from either host's context. The grant flags
                    // pass read and write access to the URI on to the app that handles it.
                    mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // The fragment's activity is preferred. The bound activity is used only
                        // when no such fragment activity exists.
                        if(parentFragment != null && parentFragment.getActivity() != null){
                            parentFragment.getActivity().startActivity(mediaIntent);
                        }
                        else if (parentActivity != null){
                            parentActivity.startActivity(mediaIntent);
                        }
                    } catch (Exception e) {
                        //The link could not be opened, so notify the user that no application is available.
                        if(parentFragment != null && parentFragment.getActivity() != null){
                            Toast.makeText(parentFragment.getActivity(), R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        }

        @Override
        public void onActionDeclined(Uri uri) {

        }
    }

    /**
     * Requests the education link and opens it, either directly or through a dialog with the url to follow
     */
    public void openEducationLink() {
        // The education type's INI and the source's education id form the key item of the context
        // dictionary.
        String iniKey = educationSource.getEducationType().getINI();
        String iniKeyword = educationSource.getEducationId();
        // An encounter context with no encounter cannot supply the encounter identifiers, so the
        // request is not sent and a server error is shown.
        if(encounterContext != null && encounterContext.getEncounter() == null) {
            showServerError();
            return;
        }
        final FragmentManager manager;
        // With no usable fragment manager and no activity, the method returns without showing
        // anything or making a request.
        if(parentFragment != null && parentFragment.getFragmentManager() != null){
            manager = parentFragment.getFragmentManager();
        }
        else if(parentActivity != null){
            manager = parentActivity.getSupportFragmentManager();
        }
        else{
            return;
        }
        // The dialog is shown before loading is set. Any earlier tagged dialog is dismissed by
        // showWithListener first, so only one is open at a time.
        LoadingDialog.showWithListener(manager, this);
        loading = true;
        final InlineEducationView view = this;
        ContextDictionary contextDictionary = new ContextDictionary();
        contextDictionary.addKeyIni(iniKey, iniKeyword);
        // The search keyword item is added only when the source has a non-blank keyword.
        if (!StringUtils.isBlank(educationSource.getSearchKeyword())) {
            contextDictionary.addSearchKeyword(educationSource.getSearchKeyword());
        }
        requestEducationUrl(patientContext, encounterContext, contextDictionary,
                new OnWebServiceCompleteListener<WebUrl>() {
                    @Override
                    public void onWebServiceComplete(WebUrl result) {
                        // A false flag means the dialog was already dismissed or cancelled, so
                        // this late result is dropped.
                        if(!loading) return;
                        // Dismissing the dialog also triggers onDismissed, which clears loading
                        // for any later callback.
                        LoadingDialog.dismissFromManager(manager);
                        if (result.isValid()) {
                            // Links that are not external app links open in a custom tab. External
                            // app links go through the jump dialog, which uses the result's app
                            // URL.
                            if (!WebUtil.isExternalAppLink(result.getUrl(), result.getLinkType())) {
                                WebUtil.openCustomTab(getContext(), result.getUrl(), null);
                            } else {
                                ExternalJumpDialogFragment dialog = ExternalJumpDialogFragment.newInstance(ExternalJumpDialogFragment.Action.LAUNCH_APP, result.getAppUrl(), null);
                                dialog.setListener(new InlineEducationView.InlineEducationViewDiaglogListener(view));
                                if(view.getParentFragment() != null){
                                    // Setting the target fragment ties the jump dialog to the
                                    // bound fragment. With an activity host no target is set.
                                    dialog.setTargetFragment(view.getParentFragment(), 0);
                                }
                                // If no fragment manager is available, the jump dialog is created
                                // but never shown.
                                if (view.getFragmentManager() != null) {
                                    dialog.show(view.getFragmentManager(), null);
                                }
                            }
                        } else {
                            showServerError();
                        }
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        // Errors that arrive after the dialog has closed are ignored, the same as
                        // late successes.
                        if(!loading) return;
                        LoadingDialog.dismissFromManager(manager);
                        showServerError();
                    }
                });
    }

    /**
     * Resets the theme color
     */
    public void applyThemeColor() {
        // Without an organization or theme the icon is tinted gray; otherwise it uses the theme's
        // branded link color.
        if (patientContext.getOrganization() == null || patientContext.getOrganization().getTheme() == null) {
            infoButton.setColorFilter(Color.GRAY);
        } else {
            infoButton.setColorFilter(patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
        }
    }

    /**
     * Binds a IInlineEducationSource
     *
     * @param educationSource        the IInlineEducationSource to bind
     * @param componentHost         the service locator object for use in the view
     * @param patientContext        the context for the patient
     * @param encounterContext      the context for a specific patient encounter. If null, an patient level request will be sent instead
     * @param parentFragment        the parent fragment for this view
     */
    public boolean bindSource(IInlineEducationSource educationSource, IComponentHost componentHost, PatientContext patientContext, EncounterContext encounterContext, Fragment parentFragment) {
        // An unsupported type returns false and leaves all earlier bound state unchanged. On
        // success the activity is cleared, so only the fragment acts as host.
        if (!InlineEducationContextProvider.isEducationTypeSupported(educationSource.getEducationType(), patientContext.getPatient())) {
            return false;
        }
        this.educationSource = educationSource;
        this.componentHost = componentHost;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.parentFragment = parentFragment;
        this.parentActivity = null;
        applyThemeColor();
        updateContentDescription();
        return true;
    }
    /**
     * Binds the same way as bindSource, but with an activity as the only host and no fragment.
     */
    public boolean bindSourceWithActivity(IInlineEducationSource educationSource, IComponentHost componentHost, PatientContext patientContext, EncounterContext encounterContext, FragmentActivity parentActivity) {
        if (!InlineEducationContextProvider.isEducationTypeSupported(educationSource.getEducationType(), patientContext.getPatient())) {
            return false;
        }
        this.educationSource = educationSource;
        this.componentHost = componentHost;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.parentActivity = parentActivity;
        this.parentFragment = null;
        applyThemeColor();
        updateContentDescription();
        return true;
    }



}
