/*
 * Starts a web messaging page inside this activity and picks the page from the message type in the
 * launching intent. The static create and put methods write extras. onCreate reads them once,
 * builds a patient context from the session, turns the type into a mode string and the other
 * extras into request parameters, then adds one web fragment. If no patient context can be built,
 * the activity finishes without showing anything.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;

/**
 * Writes a new message or a reply through the portal's messaging pages: medical advice, customer
 * service, or a reply to a conversation.
 */
public class ComposeActivity extends AppCompatActivity {

    /**
     * Extra keys shared by the static builders, which write them, and getMessagingMode and
     * buildParameters, which read them in onCreate.
     */
    private static final String EXTRA_MESSAGE_TYPE = "extras_messagetype";
    private static final String EXTRA_FROM_ACTIVITY = "fromActivity";
    private static final String EXTRA_SUBJECT = "extras_subject";
    private static final String EXTRA_ORIGINAL = "extras_original";
    private static final String EXTRA_ORGANIZATION = "extras_msgOrganization";
    private static final String EXTRA_PROVIDER_ID = "extras_provider_id";
    private static final String EXTRA_PROVIDER_ID_ENCRYPTED = "extras_provider_id_encrypted";
    private static final String EXTRA_ENCRYPTED_MESSAGE_INFO = "extras_encmsginfo";
    private static final String TAG_WEB_FRAGMENT = ".messages.ComposeActivity#TAG_WEB_FRAGMENT";

    /**
     * True when the current session holds the MEDICALADVICE access key.
     */
    public static boolean isMedicalAdviceEnabled() {
        return SessionStore.hasAccessKey("MEDICALADVICE");
    }

    public static Intent createTypedIntent(Context context, Message.MessageType messageType) {
        Intent intent = new Intent(context, ComposeActivity.class);
        // The type is stored as its toString text, and getMessageType turns it back with valueOf,
        // so the two must produce the same constant name.
        intent.putExtra(EXTRA_MESSAGE_TYPE, messageType.toString());
        return intent;
    }

    /**
     * buildParameters sends the organization only when it is external and has a non-empty id, so
     * an internal organization adds no org parameter.
     */
    public static Intent createOrganizationIntent(Context context, Message.MessageType messageType, OrganizationInfo organization) {
        Intent intent = createTypedIntent(context, messageType);
        intent.putExtra(EXTRA_ORGANIZATION, organization);
        return intent;
    }

    public static Intent createProviderIntent(Context context, Provider provider) {
        // A message to a provider always opens the medical advice page.
        Intent intent = createTypedIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        putProviderExtras(intent, provider);
        return intent;
    }

    public static Intent createIntent(Context context, TestResultDetail testResultDetail) {
        Intent intent = createTypedIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        // The subject is the result name placed in a string resource, and 2 is stored as the
        // from-activity value.
        putMedicalAdviceExtras(intent, context.getString(R.string.wp_testdetail_composesubject, testResultDetail.getName()), 2);
        // Only an external organization is attached, so results from the patient's own
        // organization send no org parameter.
        if (testResultDetail.getOrganization() != null && testResultDetail.getOrganization().isExternal()) {
            intent.putExtra(EXTRA_ORGANIZATION, testResultDetail.getOrganization());
        }
        return intent;
    }

    public static void putProviderExtras(Intent intent, Provider provider) {
        // The encrypted flag is stored with the id; buildParameters reads the flag only when the
        // id is non-empty.
        intent.putExtra(EXTRA_PROVIDER_ID, provider.getId());
        intent.putExtra(EXTRA_PROVIDER_ID_ENCRYPTED, provider.isIdEncrypted());
        if (provider.getPEOrganizationForMessage() != null && provider.getPEOrganizationForMessage().isExternal()) {
            // A new OrganizationInfo is built from the organization id alone, so the org parameter
            // later carries just that id.
            intent.putExtra(EXTRA_ORGANIZATION, new OrganizationInfo(provider.getPEOrganizationForMessage().getOrganizationID(), null, true));
        }
    }

    public static void putMedicalAdviceExtras(Intent intent, String subject, int fromActivity) {
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_FROM_ACTIVITY, fromActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_general_fragment_container);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the web fragment, and adding
        // another would stack a second page over it.
        if (fragmentManager.findFragmentByTag(TAG_WEB_FRAGMENT) != null) {
            return;
        }

        // The patient is the one at the session's current local user index.
        PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(),
                SessionStore.getUser(), SessionStore.getPatientAccess(SessionStore.getLocalUserIndex()));
        if (patientContext == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        String mode = getMessagingMode(intent);
        // The same patient context is passed for both context arguments.
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, mode, buildParameters(intent));
        MyChartWebViewFragment fragment = MyChartWebViewFragment.newWebInstanceWithOptions(args,
                new MyChartWebViewFragmentManager(), getString(R.string.wp_messages_component_title),
                MyChartWebViewFragment.ButtonStyle.CLOSE, true);
        // The tag used here is what the check at the top of onCreate finds after recreation.
        fragmentManager.beginTransaction()
                .add(R.id.wp_general_fragment_container, fragment, TAG_WEB_FRAGMENT)
                .commit();
    }

    private static Message.MessageType getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        // A null, empty or unknown type falls back to medical advice; for example
        // "kMessageTypeReply" yields reply, while any text with no matching constant makes valueOf
        // throw and the fallback is used.
        if (!StringUtils.isNullOrEmpty(type)) {
            try {
                return Message.MessageType.valueOf(type);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Message.MessageType.kMessageTypeMedicalAdvice;
    }

    private static String getMessagingMode(Intent intent) {
        switch (getMessageType(intent)) {
            case kMessageTypeReply:
                return "conversation";
            case kMessageTypeCustomerService:
                // Customer service opens the billing page only when encrypted message info is
                // present; without it the plain customer service page opens.
                return intent.hasExtra(EXTRA_ENCRYPTED_MESSAGE_INFO) ? "billingcustsvc" : "customerservice";
            default:
                return "medicaladvice";
        }
    }

    /**
     * Each parameter is added only when its extra is non-empty, in a fixed order: id, provRecip
     * with isProvEncrypted, subject, context, then org.
     */
    private static ArrayList<Parameter> buildParameters(Intent intent) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        String original = intent.getStringExtra(EXTRA_ORIGINAL);
        if (!StringUtils.isNullOrEmpty(original)) {
            parameters.add(new Parameter("id", original));
        }
        String providerId = intent.getStringExtra(EXTRA_PROVIDER_ID);
        if (!StringUtils.isNullOrEmpty(providerId)) {
            parameters.add(new Parameter("provRecip", providerId));
            // The flag is sent as "1" or "0", and a missing flag counts as "0".
            parameters.add(new Parameter("isProvEncrypted", intent.getBooleanExtra(EXTRA_PROVIDER_ID_ENCRYPTED, false) ? "1" : "0"));
        }
        String subject = intent.getStringExtra(EXTRA_SUBJECT);
        if (!StringUtils.isNullOrEmpty(subject)) {
            parameters.add(new Parameter("subject", subject));
        }
        String messageInfo = intent.getStringExtra(EXTRA_ENCRYPTED_MESSAGE_INFO);
        if (!StringUtils.isNullOrEmpty(messageInfo)) {
            parameters.add(new Parameter("context", messageInfo));
        }
        // The extra is read as a plain Object and checked with instanceof before the cast, so a
        // missing or other-typed extra adds no org parameter.
        Object organization = intent.getParcelableExtra(EXTRA_ORGANIZATION);
        if (organization instanceof OrganizationInfo && ((OrganizationInfo) organization).isExternal()
                && !StringUtils.isNullOrEmpty(((OrganizationInfo) organization).getOrganizationId())) {
            parameters.add(new Parameter("org", ((OrganizationInfo) organization).getOrganizationId()));
        }
        return parameters;
    }
}
