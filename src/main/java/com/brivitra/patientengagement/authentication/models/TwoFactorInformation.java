/*
 * Holds a user's two-factor settings, either filled by Gson from the serialized names on its
 * fields or built by the constructor from raw delivery-method names. The display getters pick
 * masked or full contact details depending on the workflow. canTrustDevice refuses trust for
 * post-login workflows, and the configured checks look only at the system delivery methods. The
 * nested ConsentStrings holds the consent call-to-action, policy links and the show flag.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model for two-factor authentication information deserialized from a web service response
 */
public class TwoFactorInformation implements IAuthenticationComponentAPI.ITwoFactorInformation {
    @SerializedName("AllowOptIn")
    private boolean _allowOptIn;
    @SerializedName("ConsentStrings")
    private ConsentStrings _consentStrings;
    @SerializedName("Email")
    private String _emailAddress;
    @SerializedName("IsOptedIn")
    private boolean _isOptedIn;
    @SerializedName("Phone")
    private String _phoneNumber;
    @SerializedName("UserDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> _userDeliveryMethods;
    @SerializedName("SystemDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> _systemDeliveryMethods;
    @SerializedName("CanTrustDevice")
    private boolean _canTrustDevice;
    @SerializedName("MaskedEmail")
    private String _maskedEmailAddress;
    @SerializedName("MaskedPhone")
    private String _maskedPhoneNumber;

    /**
     * The constructor sets only the delivery methods, the trust flag and the masked contacts. The
     * opt-in flags stay false, and the full email, phone and consent strings stay null. The user
     * and system lists are the same ArrayList instance, so a change made through one getter shows
     * in the other.
     */
    public TwoFactorInformation(String[] deliveryMethods, boolean canTrustDevice, String maskedEmailAddress, String maskedPhoneNumber) {
        _userDeliveryMethods = getDeliveryMethods(deliveryMethods);
        _systemDeliveryMethods = _userDeliveryMethods;
        _canTrustDevice = canTrustDevice;
        _maskedEmailAddress = maskedEmailAddress;
        _maskedPhoneNumber = maskedPhoneNumber;
    }

    @Override
    public boolean allowOptIn() {
        return _allowOptIn;
    }

    private static ArrayList<TwoFactorDeliveryMethod> getDeliveryMethods(String[] methodNameStrings) {
        ArrayList<TwoFactorDeliveryMethod> deliveryMethods = new ArrayList<>();

        // Names that fromValue does not recognise come back null and are skipped. Two names of
        // which only one maps give a one-element list, an empty array gives an empty list, and a
        // null array throws NullPointerException here.
        for (String methodName : methodNameStrings) {
            TwoFactorDeliveryMethod deliveryMethod = TwoFactorDeliveryMethod.fromValue(methodName);
            if (deliveryMethod != null) {
                deliveryMethods.add(deliveryMethod);
            }
        }

        return deliveryMethods;
    }

    public ConsentStrings getConsentStrings() {
        return _consentStrings;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public String getEmailAddressForDisplay(TwoFactorWorkflow workflow) {
        // Login workflows show only the masked contact. Any other workflow gets the full value,
        // which is null when the object came from the constructor; getPhoneNumberForDisplay
        // applies the same rule to the phone.
        switch (workflow) {
            case LOGIN:
            case LOGIN_WITHOUT_DELIVERY_SELECTION:
                return _maskedEmailAddress;
            default:
                return _emailAddress;
        }
    }

    public String getPhoneNumberForDisplay(TwoFactorWorkflow workflow) {
        switch (workflow) {
            case LOGIN:
            case LOGIN_WITHOUT_DELIVERY_SELECTION:
                return _maskedPhoneNumber;
            default:
                return _phoneNumber;
        }
    }

    public boolean canTrustDevice(TwoFactorWorkflow workflow) {
        // Post-login workflows never offer device trust, whatever the stored flag says.
        if (workflow.isPostLoginWorkflow()) return false;

        return _canTrustDevice;
    }

    public boolean isEmailConfigured() {
        // A null system list, for example when the JSON has no SystemDeliveryMethods, counts as
        // not configured. The user's own delivery choices are not consulted.
        if(_systemDeliveryMethods != null) {
            return _systemDeliveryMethods.contains(TwoFactorDeliveryMethod.Email);
        } else {
            return false;
        }
    }

    public boolean isPhoneConfigured() {
        if(_systemDeliveryMethods != null) {
            return _systemDeliveryMethods.contains(TwoFactorDeliveryMethod.SMS);
        } else {
            return false;
        }
    }

    @Override
    public boolean isOptedIn() {
        return _isOptedIn;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public ArrayList<TwoFactorDeliveryMethod> getSystemDeliveryMethods() {
        return _systemDeliveryMethods;
    }

    public ArrayList<TwoFactorDeliveryMethod> getUserDeliveryMethods() {
        return _userDeliveryMethods;
    }

    /**
     * Consent text, policy links and a show flag read from the ConsentStrings object of the
     * response. It is Serializable so it can travel in Java serialization alongside the parent
     * model.
     */
    public static class ConsentStrings implements Serializable {
        @SerializedName("CallToAction")
        private String _callToAction;
        @SerializedName("PrivacyPolicyURL")
        private String _privacyPolicyUrl;
        @SerializedName("ShowConsent")
        private boolean _showConsent;
        @SerializedName("TermsAndConditionsURL")
        private String _termsAndConditionsUrl;

        public String getCallToAction() {
            return _callToAction;
        }

        public String getPrivacyPolicyUrl() {
            return _privacyPolicyUrl;
        }

        public String getTermsAndConditionsUrl() {
            return _termsAndConditionsUrl;
        }

        /**
         * False when the JSON omits ShowConsent, because the primitive keeps its default value.
         */
        public boolean shouldShowConsent() {
            return _showConsent;
        }
    }
}
