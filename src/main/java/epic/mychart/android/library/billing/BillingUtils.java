package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BillingAutopayErrorsAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.ArrayList;

/**
 * Static helpers for building billing and payment intents and mapping card brand codes.
 */
public final class BillingUtils {

    /**
     * Possible payment contexts
     */
    public enum PaymentContext{
        BILL_PAYMENT(0),
        VISIT_PAYMENT(1),
        RX_REFILL(2);

        int value;
        PaymentContext(int value){
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }

        public String getWebMode(){
            // Goes through valueOf(int), which falls back to BILL_PAYMENT, so the default branch
            // is not reached.
            switch (valueOf(value)){
                case BILL_PAYMENT:
                    return "makepayment";
                case VISIT_PAYMENT:
                    return "visitpayment";
                case RX_REFILL:
                    return "rxrefillpayment";
                default:
                    return null;
            }
        }

        /**
         * Shadows the enum's own valueOf(String); an unknown number returns BILL_PAYMENT instead
         * of throwing.
         */
        public static PaymentContext valueOf(int value){
            for(PaymentContext e : PaymentContext.values()) {
                if(e.getValue() == value) {
                    return e;
                }
            }
            return BILL_PAYMENT;
        }
    }

    public static int getCardBrandResource(String code) {
        // A non-numeric code throws NumberFormatException; a number outside 1 to 5 returns 0,
        // meaning no resource.
        int brandCode = Integer.parseInt(code);
        switch (brandCode){
            case 1: // Visa
                return R.string.wp_billing_cardbrandvisa;
            case 2: // MasterCard
                return R.string.wp_billing_cardbrandmastercard;
            case 3: // Amex
                return R.string.wp_billing_cardbrandamex;
            case 4: // Discover
                return R.string.wp_billing_cardbranddiscover;
            case 5: // DinersClub
                return R.string.wp_billing_cardbranddinersclub;
            default:
                return 0;
        }
    }

    /**
     * Uses the same brand codes as getCardBrandResource; 0 means no drawable.
     */
    public static int getCardBrandDrawable(int brandCode) {
        switch (brandCode){
            case 1: // Visa
                return R.drawable.wp_card_type_visa;
            case 2: // MasterCard
                return R.drawable.wp_card_type_master_card;
            case 3: // Amex
                return R.drawable.wp_card_type_american_express;
            case 4: // Discover
                return R.drawable.wp_card_type_discover;
            case 5: // DinersClub
                return R.drawable.wp_card_type_diners_club;
            default:
                return 0;
        }
    }

    public static Intent createBillingIntent(Context context, int patientId) {
        // Get the Billing Component
        IBillingComponentAPI billingComponentAPI = ComponentAPIProvider.
                getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);

        // Create the patient context
        PatientContext pc = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(),
                SessionStore.getUser(), SessionStore.getPatientAccess(patientId));

        // Returns null when the billing component is missing or access is not allowed, so callers
        // must check for null.
        if (billingComponentAPI != null && billingComponentAPI.checkBillingAccess(pc) == ComponentAccessResult.ACCESS_ALLOWED) {
            // Create the billing fragment using the patient context and build the host activity intent
            return ComponentActivity.createIntent(context, billingComponentAPI.createBillingWebFragment(context));
        }
        return null;
    }

    public static Intent createAlertIntent(Context context, BillingAutopayErrorsAlert alert) {
        return createBillingIntent(context, alert.getPatientIndex());
    }

    public static Intent createPaymentIntent(Context context, int patientId) {
        // Get the Billing Component
        IBillingComponentAPI billingComponentAPI = ComponentAPIProvider.
                getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);

        // Create the patient context
        PatientContext pc = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(),
                SessionStore.getUser(), SessionStore.getPatientAccess(patientId));

        // Payment access is checked separately from billing access, and success opens the billing
        // history fragment.
        if (billingComponentAPI != null && billingComponentAPI.checkBillingPaymentAccess(pc) == ComponentAccessResult.ACCESS_ALLOWED) {
            // Create the billing fragment using the patient context and build the host activity intent
            return ComponentActivity.createIntent(context, billingComponentAPI.createBillingHistoryFragment(context, pc));
        }
        return null;
    }

    public static Intent createAlertIntent(Context context, BillingBalanceDueAlert alert) {
        return createPaymentIntent(context, alert.getPatientIndex());
    }

    /**
     * Builds a billing bundle from the query parameters, merges the existing fragment arguments into it and replaces them on the intent.
     */
    public static void addBillingQueryArgs(Context context, String loginAccountType, Intent existingIntent) {
        // Without query parameters the intent is left unchanged.
        if (existingIntent.getParcelableArrayListExtra("queryparameters") == null) {
            return;
        }

        ArrayList queryParameters = existingIntent.getParcelableArrayListExtra("queryparameters");

        IBillingComponentAPI billingComponent = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);

        // If any of the above fails, we will keep the existing bundle.
        if (billingComponent == null) {
            return;
        }

        // With no fragment arguments on the intent nothing is replaced.
        Bundle existingBundle = existingIntent.getBundleExtra("fragmentArguments");
        // Make sure that we don't change anything if the bundle is null
        if (existingBundle != null) {
            Bundle billingBundle = billingComponent.getBillingBundle(context, loginAccountType, queryParameters);
            // Merge the existing arguments into the new bundle and override it on the intent
            BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, billingBundle);
            // We want this logic to override the incoming Intent
            existingIntent.removeExtra("fragmentArguments");
            existingIntent.putExtra("fragmentArguments", billingBundle);
        }
    }

    /**
     * Builds a payment bundle from the query parameters, merges the existing fragment arguments into it and replaces them on the intent.
     */
    public static void addPaymentQueryArgs(Context context, String loginAccountType, Intent existingIntent) {
        if (existingIntent.getParcelableArrayListExtra("queryparameters") == null) {
            return;
        }

        ArrayList queryParameters = existingIntent.getParcelableArrayListExtra("queryparameters");

        IBillingComponentAPI billingComponent = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);

        // If any of the above fails, we will keep the existing bundle.
        if (billingComponent == null) {
            return;
        }

        Bundle existingBundle = existingIntent.getBundleExtra("fragmentArguments");
        // Make sure that we don't change anything if the bundle is null
        if (existingBundle != null) {
            // Same as the billing variant except the bundle comes from getBillingPaymentBundle,
            // with null as the third argument.
            Bundle paymentBundle = billingComponent.getBillingPaymentBundle(context, loginAccountType, null, queryParameters);
            // Merge the existing arguments into the new bundle and override it on the intent
            BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, paymentBundle);
            // We want this logic to override the incoming Intent
            existingIntent.removeExtra("fragmentArguments");
            existingIntent.putExtra("fragmentArguments", paymentBundle);
        }
    }

    /**
     * This method will ensure that we should be displaying billing items.
     * @return True if the session has the billing feature and the mobile optimized web is not available.
     */
    public static boolean isBillingAvailable() {
        // Both must hold: the session has the MO_BILLING feature and mobile optimized web is not
        // available.
        return (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MO_BILLING)
                && !LoginTokenManager.isMobileOptimizedWebAvailable());
    }
}
