package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.PostAppointmentResponse;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.messages.MaxLengthInputFilter;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that shows information about a selected slot for a user
 * to review before scheduling an appointment.
 */

public class SlotReviewActivity extends TitledMyChartActivity {
    private View contentView;
    private View loadingView;
    private CustomButton scheduleButton;
    private EditText commentsInput;
    private TextView warningsView;
    private TextView instructionsView;
    private TextView departmentView;
    private TextView phoneView;
    private TextView phoneButton;
    private TextView providerView;
    private TextView directionsView;
    private TextView directionsButton;
    private TextView visitTypeView;
    private TextView dateTimeView;

    private Slot slot;
    private long reasonIndex;
    private HashMap<String, ArrayList<String>> providerIds;
    private SlotReviewInfo slotReview;
    private PostAppointmentResponse scheduleResponse;
    private ScheduleStartActivity.Origin origin;

    private int iconSize;

    private String buildScheduleRequest(String comment) {
        //Build Xml that we'll pass up with the schedule request
        StringBuilder xml = new StringBuilder();
        xml.append(XmlUtil.openTagWithNamespace("PostAppointmentRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));
        appendSlotXml(xml);
        // The comment goes in a CDATA section, so any "]]>" the user typed is split as "]]&gt;" to
        // keep it from closing the section early; e.g. "a]]>b" is sent as "<![CDATA[a]]&gt;b]]>".
        xml.append(XmlUtil.createElement("Comments", "<![CDATA[" + comment.replace("]]>", "]]&gt;") + "]]>"));
        xml.append(XmlUtil.closingTag("PostAppointmentRequest"));

        return xml.toString();
    }

    private String buildSlotReviewRequest() {
        //Build Xml that we'll pass up with the slotreview request
        StringBuilder xml = new StringBuilder();
        xml.append(XmlUtil.openTagWithNamespace("SlotReviewRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));
        appendSlotXml(xml);
        xml.append(XmlUtil.closingTag("SlotReviewRequest"));

        return xml.toString();
    }
    
    /**
     * Shared by the slot review and schedule requests so both send the same reason,
     * provider/department set and slot; the server checks the slot against exactly what is posted
     * here.
     */
    private void appendSlotXml(StringBuilder xml) {
        xml.append(XmlUtil.createElement("ReasonForVisitIndex", Long.toString(reasonIndex)));
        xml.append(XmlUtil.createElement("UseTeams", "false"));

        //Add each provider
        xml.append(XmlUtil.openTag("ProviderDepartments"));
        // Order follows the HashMap's key order, which is not stable; each provider ID is sent
        // once with all of its department IDs nested under it.
        for (String providerId : providerIds.keySet()) {
            xml.append(XmlUtil.openTag("SlotRequestProvider"));
            xml.append(XmlUtil.createElement("ProviderID", providerId));

            //Add each department
            xml.append(XmlUtil.openTag("Departments"));
            // Every key is expected to map to a non-null list; a null list here would throw before
            // the request is sent.
            for (String departmentId : providerIds.get(providerId)) {
                xml.append(XmlUtil.openTag("SlotDepartment"));
                xml.append(XmlUtil.createElement("ID", departmentId));
                // Name is always sent empty, since only the department ID is filled in for these
                // requests.
                xml.append(XmlUtil.createElement("Name", ""));
                xml.append(XmlUtil.closingTag("SlotDepartment"));
            }
            xml.append(XmlUtil.closingTag("Departments"));

            xml.append(XmlUtil.closingTag("SlotRequestProvider"));
        }
        xml.append(XmlUtil.closingTag("ProviderDepartments"));

        // Slot fields come after the provider departments, so both requests carry them in the same
        // position.
        slot.appendXml(xml);
    }

    /**
     * Known warning codes are matched case-insensitively to localized text; any other code is
     * shown to the user as it came from the server.
     */
    private String getWarningText(String type) {
        if (type.equalsIgnoreCase("referralrequired")) {
            return getString(R.string.wp_slotreview_referralrequired);
        }
        else if (type.equalsIgnoreCase("servicenotcovered")) {
            return getString(R.string.wp_slotreview_servicenotcovered);
        }
        else if (type.equalsIgnoreCase("provoutofnetwork")) {
            return getString(R.string.wp_slotreview_provoutofnetwork);
        }
        return type;
    }

    /**
     * Returns true if the comment the patient entered is valid,
     * false otherwise.
     * The comment cannot be required and blank for the comment to be valid.
     */
    private boolean isCommentValid() {
        // A null review counts as invalid, so the Schedule button stays disabled until the review
        // data has loaded.
        return slotReview != null && !(slotReview.isCommentRequired() &&
                StringUtils.isBlank(commentsInput.getText().toString()));
    }

    /**
     * Shows the appointment's date and time
     */
    private void showDateTime() {
        //Only show the date and time if they both exist
        if (slotReview.getTime() != null && slotReview.getDate() != null) {
            String dateString = DateUtil.format(null, slotReview.getDate(),
                    DateUtil.DateFormatType.FULL);
            String timeString = DateUtil.format(null, slotReview.getTime(),
                    DateUtil.DateFormatType.TIME);
            String dateTimeString = getString(R.string.wp_slotreview_datetime, dateString, timeString);
            dateTimeView.setText(dateTimeString);
        }
        else {
            dateTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the appropriate message if there was an error getting the
     * slots.
     * An unrecognized error code is passed on as -1.
     */
    private void showSlotError() {
        String errorCode = slotReview.getErrorCode();
        int messageResId;

        // Error codes are compared case-insensitively; an unknown code falls through to -1 so
        // showFatalError shows its generic message.
        if (errorCode.equalsIgnoreCase("slottaken")) {
            messageResId = R.string.wp_slotreview_slottaken;
        }
        else if (errorCode.equalsIgnoreCase("duplicatevisit")) {
            messageResId = R.string.wp_slotreview_duplicatevisit;
        }
        else if (errorCode.equalsIgnoreCase("anotherappt")) {
            messageResId = R.string.wp_slotreview_anotherappt;
        }
        else {
            messageResId = -1;
        }
        showFatalError(messageResId);
    }

    /**
     * Displays instructions about what to bring to the appointment, etc.
     */
    private void showInstructions() {
        if (StringUtils.isBlank(slotReview.getInstructions())) {
            findViewById(R.id.SlotReview_InstructionsCard).setVisibility(View.GONE);
        }
        else {
            instructionsView.setText(slotReview.getInstructions());
        }
    }

    /**
     * Displays info about the Provider that this appointment was scheduled
     * with on the screen
     * @param provider the Provider that this Appointment was scheduled with
     */
    private void showProvider(Provider provider, ProviderImageView providerView) {
        //Show the provider name
        String providerName = provider.getName();
        // This is the activity's provider name TextView, not the photo parameter, which shadows
        // the field name inside this method.
        SessionUtil.setTextAndVisibility(this.providerView, providerName);

        //Check if the provider has an available photo, and if so, show it
        if(ProviderImageView.canLoad(provider)){
            //Show the picture
            providerView.setVisibility(View.VISIBLE);
            providerView.loadImage(provider, provider.getName());
        }
        else{
            //Don't show an image
            providerView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays information about the department that this appointment
     * was scheduled at on the screen.
     */
    private void showDepartment() {
        // With no department providers every location, provider and visit type row is hidden,
        // leaving only date, instructions and warnings.
        if (slotReview.getDepartmentProviders() == null || slotReview.getDepartmentProviders().size() <= 0) {
            //We don't have any values, so hide everything
            visitTypeView.setVisibility(View.GONE);
            departmentView.setVisibility(View.GONE);
            phoneView.setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
            directionsView.setVisibility(View.GONE);
            directionsButton.setVisibility(View.GONE);
            providerView.setVisibility(View.GONE);
        }
        else {
            // Only the first department is shown
            DepartmentProviderParser departmentProvider =
                    slotReview.getDepartmentProviders().get(0);
            Department department = departmentProvider.getDepartment();
            Provider provider = departmentProvider.getProvider();

            //Show the Visit Type at the top of the screen
            String visitTypeText = slotReview.getVisitType().getName();
            SessionUtil.setTextAndVisibility(visitTypeView, visitTypeText);

            //Department Name
            String departmentName = department.getName();
            SessionUtil.setTextAndVisibility(departmentView, departmentName);

            //Address
            String address = department.getAddress().toString();
            if (!StringUtils.isBlank(address)) {
                directionsView.setText(address);
                directionsView.setVisibility(View.VISIBLE);
                directionsButton.setVisibility(View.VISIBLE);
            }
            else {
                directionsView.setVisibility(View.GONE);
                directionsButton.setVisibility(View.GONE);
            }

            //Phone number
            String phoneNumber = department.getBestPhone();
            if (!StringUtils.isBlank(phoneNumber)) {
                phoneView.setText(phoneNumber);
                phoneView.setVisibility(View.VISIBLE);
                phoneButton.setVisibility(View.VISIBLE);
            }
            else {
                phoneView.setVisibility(View.GONE);
                phoneButton.setVisibility(View.GONE);
            }

            //Check to see if we have a provider. A slot does not need to have a provider
            ProviderImageView providerPhoto = (ProviderImageView) findViewById(R.id.SlotReview_Providerphoto);
            if (provider != null) {
                showProvider(provider, providerPhoto);
            } else {
                //Hide this, since there isn't a provider for this appointment
                providerView.setVisibility(View.GONE);
                providerPhoto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Displays warnings about the appt, if there are any
     */
    private void showWarnings() {
        // Each warning goes on its own line; trim removes the trailing newline before the list is
        // placed into the warning template.
        if (!slotReview.getWarnings().isEmpty()) {
            //Create the string with the warnings in it
            StringBuilder warningsString = new StringBuilder();
            for(String warning : slotReview.getWarnings()) {
                warningsString.append(getWarningText(warning));
                warningsString.append("\n");
            }

            //Show the text box with the warnings
            warningsView.setText(String.format(
                    getString(R.string.wp_slotreview_warning), warningsString.toString().trim()));
        }
        else {
            warningsView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets whether or not the schedule button is enabled, and makes it look different when it is
     * enabled and disabled.
     * @param enabled True to enable the schedule button, False to disable it
     */
    private void setScheduleEnabled(boolean enabled) {
        // The button stays clickable when pseudo-disabled, which is why schedulePressed checks the
        // comment again and shows a message instead of posting.
        scheduleButton.setPseudoEnabled(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get data from the intent
        Intent intent = getIntent();
        slot = intent.getParcelableExtra(INTENT_EXTRA_SLOT);
        // -1 marks a missing reason index and is sent to the server unchanged.
        reasonIndex = intent.getLongExtra(INTENT_EXTRA_REASON_INDEX, -1);
        origin = (ScheduleStartActivity.Origin)intent.getSerializableExtra(EXTRA_ORIGIN);
        // The cast is unchecked; the map is expected to be the provider-to-departments map that
        // createIntent put in.
        providerIds = (HashMap)intent.getSerializableExtra(INTENT_EXTRA_PROVIDER_IDS);
        iconSize = (int)getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected boolean handleRetainedState(Object savedInstanceState) {
        // A retained SlotReviewInfo lets a recreated activity skip the slot review request;
        // returning false makes the base class load again.
        slotReview = (SlotReviewInfo)savedInstanceState;

        return slotReview != null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_sch_slot_review;
    }

    @Override
    protected void initialize() {
        contentView = findViewById(R.id.SlotReview_Content);
        loadingView = findViewById(R.id.SlotReview_Loading);
        commentsInput = findViewById(R.id.SlotReview_Comments);
        scheduleButton = findViewById(R.id.SlotReview_Schedule);
        warningsView = findViewById(R.id.SlotReview_Warnings);
        instructionsView = findViewById(R.id.SlotReview_Instructions);
        departmentView = findViewById(R.id.SlotReview_Department);
        phoneView = findViewById(R.id.SlotReview_Phone_Text);
        phoneButton = findViewById(R.id.SlotReview_phoneTextButton);
        providerView = findViewById(R.id.SlotReview_Provider);
        directionsView = findViewById(R.id.SlotReview_Directions_Text);
        directionsButton = findViewById(R.id.SlotReview_MapTextButton);
        visitTypeView = findViewById(R.id.SlotReview_VisitType);
        dateTimeView = findViewById(R.id.SlotReview_DateTime);

        //Show loading screen while we get the data
        contentView.setVisibility(View.GONE);
        // Content stays hidden until showContent runs, so a failed or empty response leaves the
        // loading view showing.
        loadingView.setVisibility(View.VISIBLE);

        // The title is blank until the review arrives and it is replaced with the visit type name.
        setTitle("");

        //Apply branding
        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a theme the icons and colors keep their layout defaults.
        if (theme != null) {
            DensityUtil.setCompoundDrawable(this, phoneButton, 
                    R.drawable.wp_icon_call, iconSize, 
                    theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            DensityUtil.setCompoundDrawable(this, directionsButton, 
                    R.drawable.wp_icon_directions, iconSize, 
                    theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            findViewById(R.id.SlotReview_Container)
                    .setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            visitTypeView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            dateTimeView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        setUpListeners();
    }

    @Override
    protected Object getRetainedState() {
        return slotReview;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return slotReview != null;
    }

    @Override
    protected void saveState(Bundle outState) {}

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    @Override
    protected void showUnavailable() {}

    @Override
    protected void loadData() {
        //Get the info we'll need to do the specific slot verification
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // A blank response or one that fails to parse leaves slotReview null, so the
                // loading view stays up and nothing is shown.
                if (!StringUtils.isBlank(response)) {
                    slotReview = XmlUtil.parseSingleObject(
                            response, "SlotReviewInformation", SlotReviewInfo.class);

                    if (slotReview != null) {
                        showContent();
                    }
                }
            }

            @Override
            public void onError(ServiceError error) {
                // Passing true treats a failed review load as fatal for this screen, unlike a
                // failed schedule attempt.
                handleServiceError(error, true);
            }
        });
        task.setShowDialog(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        task.postWithTimeout("scheduling/slotReview", buildSlotReviewRequest(), SessionStore.getLocalUserIndex());
    }

    @Override
    protected void showContent() {
        // Any non-blank error code means the slot cannot be booked, so the details are never shown
        // in that case.
        if (!StringUtils.isBlank(slotReview.getErrorCode())) {
            //Something went wrong with the slot
            showSlotError();
        }
        else {
            //We got all the data back, show it and enable the ability to schedule
            setTitle(slotReview.getVisitType().getName());
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            // When a comment is required the button starts disabled and the text listeners enable
            // it once non-blank text is entered.
            if (!slotReview.isCommentRequired()) {
                setScheduleEnabled(true);
                commentsInput.setHint(R.string.wp_slotreview_comments);
            }
            else {
                setScheduleEnabled(false);
                commentsInput.setHint(R.string.wp_slotreview_commentsrequired);
            }

            //Show all of the information
            showDateTime();
            showDepartment();
            showInstructions();
            showWarnings();
        }
    }

    @Override
    public void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onAppBarOffsetChanged(appBarLayout, verticalOffset);
        if (contentView != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
            // The bottom margin follows the app bar offset so the content's bottom edge moves with
            // the collapsing bar; verticalOffset is 0 or negative, e.g. a 200px bar scrolled by 50
            // gives a 150px margin.
            layoutParams.setMargins(0, 0, 0,
                    verticalOffset + appBarLayout.getMeasuredHeight());

            contentView.requestLayout();
        }
    }

    public void phonePressed(View v) {
        DensityUtil.onViewPressed(v);
        //Call the department's phone number
        DepartmentProviderParser departmentProvider =
                slotReview.getDepartmentProviders().get(0);
        SessionUtil.callPhoneNumber(this, departmentProvider.getDepartment().getBestPhone());
    }

    public void directionsPressed(View v) {
        DensityUtil.onViewPressed(v);
        if (slotReview.getDepartmentProviders() != null && !slotReview.getDepartmentProviders().isEmpty()) {
            DepartmentProviderParser departmentProvider =
                    slotReview.getDepartmentProviders().get(0);
            String address = departmentProvider.getDepartment().getAddress().toString();
            //Send the address to a map
            SessionUtil.openMap(this, address, v);
        }
    }

    public void schedulePressed(View v) {
        // Needed because the button only looks disabled; a tap while the comment is invalid ends
        // here.
        if (!isCommentValid()) {
            //Comment box is empty, and we need one, make them fill in text
            showMessage(R.string.wp_slotreview_commentsrequired);
        }
        else {
            CustomAsyncTask task = new CustomAsyncTask<>(
                    this, getString(R.string.wp_slotreview_scheduling),
                    new ResponseCallback<String>() {
                        @Override
                        public void onSuccess(String response) throws Throwable {
                            // The response is kept in a field; isTimedOut is checked only after a
                            // non-success result.
                            scheduleResponse = new PostAppointmentResponse();
                            scheduleResponse.parseFromXml(XmlUtil.createPullParser(response), "PostAppointmentInformation");

                            if (scheduleResponse.isSuccess()) {
                                onScheduled(scheduleResponse.getAppointmentCsn());
                            }
                            else if (scheduleResponse.isTimedOut()) {
                                showMessage(R.string.wp_slotreview_didtimeout);
                            }
                            else {
                                showMessage(R.string.wp_slotreview_schedulefailed);
                            }
                        }

                        @Override
                        public void onError(ServiceError error) {
                            // Passing false keeps the screen open after a failed schedule attempt,
                            // so the user can try again.
                            handleServiceError(error, false);
                        }
                    }
            );

            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.postWithTimeout("scheduling/post",
                    buildScheduleRequest(commentsInput.getText().toString()), SessionStore.getLocalUserIndex());


        }
    }

    /**
     * Shows a Toast notifying user that they appointment was scheduled, and then
     * redirects the user to the appropriate screen.
     * @param upcomingAppointmentCSN the CSN for the appointment, in order to find that appointment
     */
    private void onScheduled(final String upcomingAppointmentCSN) {
        Toast.makeText(this, getString(R.string.wp_slotreview_scheduled), Toast.LENGTH_LONG).show();

        AppointmentLocationManager.setCheckInStarted(false);
        Intent resultIntent = null;
        // An origin outside these cases leaves resultIntent null, so the activity only finishes.
        switch(origin) {
            case APPOINTMENTS_ACTIVITY :
                //Redirect the user to the Appointments Activity in order to see appointments
                resultIntent = AppointmentsFragment.makeIntent(this, upcomingAppointmentCSN, null);
                break;
            case MAIN_ACTIVITY :
                //Take the user to the main activity
                resultIntent = MyChartManager.getMainActivityIntentInternal(this);
                break;
            case LIBRARY :
                //Return to the first screen of auto scheduler
                resultIntent = epic.mychart.android.library.scheduling.ScheduleStartActivity.createCompleteIntent(this, upcomingAppointmentCSN, origin);
                break;
        }

        if (resultIntent != null) {
            //Clear the activities above the target from the stack
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(resultIntent);
        }
        else {
            //Just close this activity
            finish();
        }
    }

    /**
     * Sets up the listeners for the various buttons involved in comments.
     * This is what grays out and ungrays out the Schedule button when a comment is typed in or when
     * it is removed. It also handles filters for the input.
     */
    private void setUpListeners() {
        // The key listener also covers hardware key presses; returning false lets the key still
        // reach the EditText.
        commentsInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                setScheduleEnabled(isCommentValid());

                return false;
            }
        });

        //When the comment text changes, we need to enable or disable the Schedule button
        commentsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                setScheduleEnabled(isCommentValid());
                // Typing counts as user activity, so the idle session timer is reset on every text
                // change.
                IdleTimeoutManager.resetTimer();
            }
        });

        //Limit the length and the character set of the Comments box
        commentsInput.setFilters(new InputFilter[]{
                new MaxLengthInputFilter(this, 100,
                getString(R.string.wp_slotreview_maxcommentslength, String.valueOf(100))),
                new CharacterSetInputFilter(this)
        });

        //If the phone number or address or its button is clicked, then take user to an activity
        //associated with that action.
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phonePressed(v);
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phonePressed(v);
            }
        });

        directionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directionsPressed(v);
            }
        });

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directionsPressed(v);
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schedulePressed(v);
            }
        });
    }

    //************ INTENTS ************//
    private static final String INTENT_EXTRA_SLOT = "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_slot";
    private static final String INTENT_EXTRA_REASON_INDEX = "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_reason_index";
    private static final String INTENT_EXTRA_PROVIDER_IDS= "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_provider_ids";
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.SlotReviewActivity.EXTRA_ORIGIN";

    public static Intent createIntent(Context context, Slot selectedSlot, long reason,
            HashMap<String, ArrayList<String>> providerIds, ScheduleStartActivity.Origin origin) {
        //All that the screen will need
        final Intent intent = new Intent(context, SlotReviewActivity.class);
        intent.putExtra(INTENT_EXTRA_SLOT, selectedSlot);
        intent.putExtra(INTENT_EXTRA_REASON_INDEX, reason);
        intent.putExtra(INTENT_EXTRA_PROVIDER_IDS, providerIds);
        intent.putExtra(EXTRA_ORIGIN, origin);

        return intent;
    }
}
