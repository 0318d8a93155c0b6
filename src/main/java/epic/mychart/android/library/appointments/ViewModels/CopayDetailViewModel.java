/*
 * Builds the copay card for an appointment: its title, its detail text, its button, and whether it
 * shows as an open or completed action. The choice depends on whether the copay is paid,
 * authorized or still due, and on the visit autopay flags. A single visit goes through bindVisit,
 * which filters with showsCopay and then routes to bindPaidCopay, bindAuthorizedCopay or
 * bindCopayDetails. A visit with components goes through bindMultiVisit, where CopaySummary
 * filters the components with the same showsCopay rule and adds up their totals and counts. The
 * bound appointment and the listener set in onUpdate are later read by onPayClicked to ask for a
 * payment or a choice of visit. Most text is built lazily as LocalizedText sources that resolve
 * against a Context when shown.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Copay;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CopayDetailViewModel extends FutureDetailItemViewModel implements VisitStateListener {

    /**
     * Picks where the amount text goes. VISIT_AGNOSTIC puts the amount in the title and the
     * autopay text in the detail. VISIT_TITLE uses the appointment's own title and moves the
     * amount text into the detail. VISIT_TITLE_WITH_COPAY_CONTEXT wraps the visit title in a
     * payment, prepay or copay string and also moves the amount text into the detail.
     */
    private enum TitleType {
        VISIT_AGNOSTIC,
        VISIT_TITLE,
        VISIT_TITLE_WITH_COPAY_CONTEXT
    }

    /**
     * Set only through onUpdate. Until then onPayClicked returns without doing anything.
     */
    private CopayActionListener listener;
    /**
     * Written by bindVisit and bindMultiVisit. When bindMultiVisit hands a single qualifying
     * component to bindVisit, this field ends up holding that component, not the parent, so
     * onPayClicked then works on the component.
     */
    private Appointment appointment;

    /**
     * Binds nothing, so appointment stays null until a bind method or onVisitStatus runs.
     */
    public CopayDetailViewModel() {
        super();
    }

    /**
     * Class constructor
     * @param appt The Appointment containing the Copay information.
     */
    public CopayDetailViewModel(Appointment appt) {
        super();

        // Binds at once with the visit's own title. Later onVisitStatus calls rebind with
        // VISIT_AGNOSTIC or the multi-visit layout.
        bindVisit(appt, TitleType.VISIT_TITLE);
    }

    /**
     * Called for a copay whose isPaid is true. markActionComplete runs first in every case, and
     * showButtonState is added only when autopay is eligible but not signed up.
     */
    private void bindPaidCopay(final Appointment appt, Copay copay, TitleType titleType) {
        markActionComplete();

        final BigDecimal amountPaid = copay.getAmountPaid();

        // Is autopay eligible
        boolean isAutoPayEligible = false;

        // Is autopay signed up
        boolean isAutoPaySignedUp = false;

        // With no visit autopay object, both flags stay false, so no autopay text is added and
        // showButtonState is not called.
        if (copay.getVisitAutoPay() != null) {
            isAutoPayEligible = copay.getVisitAutoPay().isEligible();
            isAutoPaySignedUp = copay.getVisitAutoPay().isSignedUp();
        }

        if (isAutoPayEligible && !isAutoPaySignedUp) {
            showButtonState();
        }

        // Create some common variables.
        LocalizedText titleText = null;
        // Used only in the VISIT_AGNOSTIC branch. When amountPaid is null, that branch sets a null
        // title.
        if (amountPaid != null) {
            String amount = SessionUtil.formatCurrency(amountPaid);
            titleText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_payment_made_title, amount);
        }

        LocalizedText detailText = null;
        // Final copies so the anonymous sources below can capture the flags.
        final boolean finalIsAutoPayEligible = isAutoPayEligible;
        final boolean finalIsAutoPaySignedUp = isAutoPaySignedUp;

        if (titleType == TitleType.VISIT_TITLE) {
            // Set the visit name
            setTitleText(appt.getTitleText());

            // The detail is built at resolve time: the payment-made line when amountPaid is
            // present, then the signed-up message, or else the eligible message. Each part is
            // joined with a newline only if text comes before it. Example: amountPaid 25 and
            // signed up gives the payment line, a newline, then the signed-up message. A null
            // amount with no autopay gives an empty string.
            setDetailText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    StringBuilder detailString = new StringBuilder("");

                    if (amountPaid != null) {
                        String originalPaymentText = SessionUtil.formatCurrency(amountPaid);
                        String originalPaymentTxt = context.getString(R.string.wp_future_appointment_payment_made_title, originalPaymentText);

                        detailString.append(originalPaymentTxt);
                    }

                    if (finalIsAutoPaySignedUp) {
                        if (detailString.length() != 0) {
                            detailString.append("\n");
                        }

                        detailString.append(context.getString(R.string.wp_future_appointment_visit_autopay_signed_up_message));
                    } else if (finalIsAutoPayEligible) {
                        if (detailString.length() != 0) {
                            detailString.append("\n");
                        }

                        detailString.append(context.getString(R.string.wp_future_appointment_visit_autopay_eligible_message));
                    }

                    return detailString.toString();
                }
            }));
        } else if (titleType == TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            // Set the visit name and with visit & payment made context
            setTitleText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_appointment_payment_title_with_visit_title, appt.getTitle(context));
                }
            }));

            // Same detail composition as the VISIT_TITLE branch, so the amount paid still appears
            // even though the title now carries the visit name.
            setDetailText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    StringBuilder detailString = new StringBuilder("");

                    if (amountPaid != null) {
                        String originalPaymentText = SessionUtil.formatCurrency(amountPaid);
                        String originalPaymentTxt = context.getString(R.string.wp_future_appointment_payment_made_title, originalPaymentText);

                        detailString.append(originalPaymentTxt);
                    }

                    if (finalIsAutoPaySignedUp) {
                        if (detailString.length() != 0) {
                            detailString.append("\n");
                        }

                        detailString.append(context.getString(R.string.wp_future_appointment_visit_autopay_signed_up_message));
                    } else if (finalIsAutoPayEligible) {
                        if (detailString.length() != 0) {
                            detailString.append("\n");
                        }

                        detailString.append(context.getString(R.string.wp_future_appointment_visit_autopay_eligible_message));
                    }

                    return detailString.toString();
                }
            }));
        } else {
            // In the visit-agnostic layout the amount is the title and the detail is only the
            // autopay message. The detail is null when neither flag is set.
            setTitleText(titleText);

            if (isAutoPaySignedUp) {
                detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_signed_up_message);
            } else if (isAutoPayEligible) {
                detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_eligible_message);
            }

            setDetailText(detailText);
        }
    }

    /**
     * Handles copays that are neither paid nor authorized, and always calls showButtonState. The
     * title and detail are first chosen from three cases: a positive prepay amount, with or
     * without a discount; no positive prepay and no positive copay amount, meaning autopay text
     * only; or a positive copay amount. Payability then decides the button and may clear the
     * detail, and titleType decides where each text lands.
     */
    private void bindCopayDetails(final Appointment appt, final Copay copay, TitleType titleType) {
        boolean isAutoPayEligible = false;
        boolean isAutoPaySignedUp = false;

        if (copay.getVisitAutoPay() != null) {
            isAutoPayEligible = copay.getVisitAutoPay().isEligible();
            isAutoPaySignedUp = copay.getVisitAutoPay().isSignedUp();
        }

        showButtonState();

        LocalizedText titleText = null;
        LocalizedText detailText = null;
        final BigDecimal amountDue = copay.getPrepayAmount();
        // isPositiveAmount rejects null, zero and negative values, so a zero prepay falls through
        // to the copay-amount checks.
        if (isPositiveAmount(amountDue)) {
            final BigDecimal discountAmount = copay.getAmountDiscountedRaw();
            // With a discount, the original price is shown as amountDue plus discountAmount.
            // Example: due 20 and discount 5 give a title with 20 and a struck-through 25.
            if (isPositiveAmount(discountAmount)) {
                titleText = new LocalizedText.CharSequenceText(new LocalizedText.CharSequenceText.CharSequenceSource() {
                    @Override
                    public CharSequence resolve(Context context) {
                        String originalPaymentText = SessionUtil.formatCurrency(amountDue.add(discountAmount));
                        String amountText = SessionUtil.formatCurrency(amountDue);

                        String originalPriceText = context.getString(R.string.wp_future_appointment_copay_original_price_string, originalPaymentText);
                        String fullTitle = context.getString(R.string.wp_future_appointment_copay_main_details_message_string, amountText, originalPriceText);
                        // Both spans depend on locating the formatted strings inside fullTitle
                        // with indexOf, which finds the first occurrence. The grey colour covers
                        // the whole original-price phrase, while the strikethrough covers only the
                        // first place the original amount appears.
                        int startSubstring = fullTitle.indexOf(originalPriceText);
                        int startOriginalPriceNumberString = fullTitle.indexOf(originalPaymentText);

                        Spannable wordToSpan = new SpannableString(fullTitle);

                        wordToSpan.setSpan(new ForegroundColorSpan(UiUtil.resolveColor(context, android.R.attr.textColorSecondary)), startSubstring, startSubstring + originalPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);            // Original price. Set the color of the filler text to a lighter color.
                        wordToSpan.setSpan(new StrikethroughSpan(), startOriginalPriceNumberString, startOriginalPriceNumberString + originalPaymentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);       // Original Price string. Apply strikethrough effect.

                        return wordToSpan;
                    }
                });

                // The unpaid message carries the appointment date, formatted as a date only. The
                // autopay flags are read again from the copay at resolve time, and signed-up takes
                // priority over eligible.
                detailText = new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        StringBuilder detailStringBuilder = new StringBuilder(context.getString(R.string.wp_future_appointment_copay_unpaid_details_message_string, DateUtil.formatDate(context, appt.getDate(), DateUtil.DateFormatType.DATE)));

                        if (copay.getVisitAutoPay() != null) {
                            if (copay.getVisitAutoPay().isSignedUp()) {
                                detailStringBuilder.append("\n");
                                detailStringBuilder.append(context.getString(R.string.wp_future_appointment_visit_autopay_signed_up_message));
                            } else if (copay.getVisitAutoPay().isEligible()) {
                                detailStringBuilder.append("\n");
                                detailStringBuilder.append(context.getString(R.string.wp_future_appointment_visit_autopay_eligible_message));
                            }
                        }

                        return detailStringBuilder.toString();
                    }
                });
            } else {
                // Without a discount, the title is the formatted prepay amount, skipped if
                // formatting yields blank text, and the detail holds only autopay text.
                String amount = SessionUtil.formatCurrency(amountDue);
                if (!StringUtils.isBlank(amount)) {
                    titleText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_prepay_amount_due_title, amount);
                }

                // If there's no discount, just display the amount.
                if (isAutoPaySignedUp) {
                    detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_signed_up_message);
                } else if (isAutoPayEligible) {
                    detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_eligible_message);
                }
            }
        } else if (!isPositiveAmount(copay.getAmount())) {
            // Only show auto pay messages if there's no copay amount.
            if (isAutoPaySignedUp) {
                // This branch is reached only when neither the prepay nor the copay amount is
                // positive, so the card is about autopay alone. Signed up also marks the action
                // complete. Eligible uses the additional-info text. With neither flag set, title
                // and detail both stay null.
                titleText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_title);
                detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_signed_up_message);

                markActionComplete();
            } else if (isAutoPayEligible) {
                titleText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_title);
                detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_visit_autopay_eligible_additional_info);
            }
        } else {
            // A positive copay amount with no positive prepay gives a title only; the detail stays
            // null unless the telemedicine rule below sets it.
            String amount = SessionUtil.formatCurrency(copay.getAmount());
            titleText = new LocalizedText.FormattedResourceText(R.string.wp_futureappointment_prep_copay_topic, amount);
        }

        // When the copay is payable, telemedicine visits with no autopay flags get the
        // telemedicine message in place of any detail. When it is not payable, the detail is
        // cleared, so unpaid-date and autopay lines from above are not shown.
        if (isCopayPayable(copay)) {
            // For telemedicine visits without autopay, show the telemedicine copay message instead
            if (appt.isTelemedicine() && !isAutoPaySignedUp && !isAutoPayEligible) {
                detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_copay_details_message_telemedicine);
            }

            // The US locale gets its own pay icon; every other locale gets the world variant.
            int iconDrawableId = LocaleUtil.isUsLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world;
            setButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_pay_copay_button_title), iconDrawableId));
        } else {
            // Detail text is only shown when the copay can be paid
            detailText = null;
        }

        // In both visit-title layouts, the computed titleText and detailText are merged into the
        // detail, and the title becomes visit-based.
        if (titleType == TitleType.VISIT_TITLE || titleType == TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            if (titleType == TitleType.VISIT_TITLE) {
                setTitleText(appt.getTitleText());
            } else if (isPositiveAmount(copay.getPrepayAmount())) {
                // The prepay wording is used when a positive prepay amount exists; otherwise the
                // copay wording is used.
                setTitleText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        return context.getString(R.string.wp_appointment_prepay_title_with_visit_title, appt.getTitle(context));
                    }
                }));
            } else {
                setTitleText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        return context.getString(R.string.wp_appointment_copay_title_with_visit_title, appt.getTitle(context));
                    }
                }));
            }

            // Final copies for capture. Either may be null, which the source below handles.
            final LocalizedText finalTitleText = titleText;
            final LocalizedText finalDetailText = detailText;

            setDetailText(new LocalizedText.CharSequenceText(new LocalizedText.CharSequenceText.CharSequenceSource() {
                @Override
                public CharSequence resolve(Context context) {
                    // Joins the two texts with a newline when both are non-blank, returns the one
                    // that is present, or returns null when both are blank. TextUtils.concat keeps
                    // spans, so a discount title keeps its colour and strikethrough.
                    CharSequence text1 = (finalTitleText == null) ? null : finalTitleText.getCharSequence(context);
                    CharSequence text2 = (finalDetailText == null) ? null : finalDetailText.getCharSequence(context);

                    boolean has1stText = !StringUtils.isBlank(text1);
                    boolean has2ndText = !StringUtils.isBlank(text2);

                    CharSequence cs;
                    if (has1stText && has2ndText) {
                        cs = TextUtils.concat(text1, "\n", text2);
                    } else if (has1stText) {
                        cs = text1;
                    } else if (has2ndText) {
                        cs = text2;
                    } else {
                        cs = null;
                    }

                    return cs;
                }
            }));
        } else {
            // Visit-agnostic layout: title and detail are set as computed, and either may be null.
            setTitleText(titleText);
            setDetailText(detailText);
        }
    }

    /**
     * All three must hold: BillingUtils.isBillingAvailable() is false, the copay has payment
     * enabled, and the session has the "COPAYPAY" access key.
     */
    private static boolean isCopayPayable(Copay copay) {
        boolean isPay = !BillingUtils.isBillingAvailable() && copay.isEnablePayment() && SessionStore.hasAccessKey("COPAYPAY");
        return isPay;
    }

    private static boolean isPositiveAmount(BigDecimal amount) {
        // compareTo ignores scale, so 0.00 counts as zero and gives false, as does any negative
        // value or null.
        return (amount != null) && (amount.compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * Determines whether the copay of the appointment in the given data should be shown.
     *
     * @param data Present, never null
     * @return true if the appointment, or for a visit with components any of its components, shows a copay.
     */
    public static boolean shouldShowCopay(AppointmentData data) {
        // A visit with components qualifies if any component does; otherwise the appointment
        // itself is checked.
        return (data.appointment.hasComponentAppointments()) ? (anyChildShowsCopay(data.appointment)) : (showsCopay(data.appointment));
    }

    /**
     * Package-level aliases of the private helpers, used by CopaySummary.
     */
    static boolean hasPositiveAmount(BigDecimal amount) {
        return isPositiveAmount(amount);
    }

    static boolean canPayCopay(Copay copay) {
        return isCopayPayable(copay);
    }

    /**
     * @param appt Present, never null
     * @return false if appointment is org info and therefore cannot have Copay. True if any of its children are showing copay, according to the showsCopay method below.
     */
    public static boolean anyChildShowsCopay(Appointment appt) {
        // An organization-info parent returns false without looking at its components.
        if (appt.isOrganizationInfoEnabled()) {
            return false;
        }

        // Returns on the first qualifying component; an empty component list gives false.
        for (Appointment component : appt.getComponentAppointments()) {
            if (showsCopay(component)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines whether the copay of a single appointment should be shown.
     *
     * @param appt Present, never null
     */
    public static boolean showsCopay(Appointment appt) {
        // Organization-info appointments and appointments with no copay are never shown.
        if (appt.isOrganizationInfoEnabled()) {
            return false;
        }

        Copay copay = appt.getCopay();
        if (copay == null) {
            return false;
        }

        // The rules are checked in order. With the external billing page feature and
        // mobile-optimized web available, any positive copay, paid or prepay amount, or autopay
        // eligible or signed up, shows the copay. Otherwise e-check-in that is enabled but not
        // completed hides it. Otherwise the copay shows only without a positive prepay and with a
        // positive copay or paid amount. Example: prepay 30, feature off, e-check-in off gives
        // false.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE)
                && LoginTokenManager.isMobileOptimizedWebAvailable() && (isPositiveAmount(copay.getAmount())
                || isPositiveAmount(copay.getAmountPaid()) || isPositiveAmount
                (copay.getPrepayAmount())
                || (copay.getVisitAutoPay() != null && (copay.getVisitAutoPay().isEligible() ||
                copay.getVisitAutoPay().isSignedUp())))) {
            return true;
        } else if (AppointmentDisplayUtils.isECheckInEnabled(appt) && (appt.getECheckInStatus() != Appointment.ECheckInStatus.Completed)) {
            return false;
        }

        return !isPositiveAmount(copay.getPrepayAmount()) && (isPositiveAmount(copay.getAmount()) || isPositiveAmount(copay.getAmountPaid()));
    }

    /**
     * Called for a copay that is authorized but not paid. It marks the action complete and, as in
     * bindPaidCopay, shows the button state only for eligible autopay that is not signed up.
     */
    private void bindAuthorizedCopay(final Appointment appt, Copay copay, TitleType titleType) {
        markActionComplete();

        // Is autopay eligible
        boolean isAutoPayEligible = false;

        // Is autopay signed up
        boolean isAutoPaySignedUp = false;

        if (copay.getVisitAutoPay() != null) {
            isAutoPayEligible = copay.getVisitAutoPay().isEligible();
            isAutoPaySignedUp = copay.getVisitAutoPay().isSignedUp();
        }

        // If eligible and not signed up, then show the button state.
        if (isAutoPayEligible && !isAutoPaySignedUp) {
            showButtonState();
        }

        final BigDecimal amountPaid = copay.getAmountPaid();
        // Despite its name, this holds copay.getAmount(), not getPrepayAmount().
        final BigDecimal prepayAmount = copay.getAmount();

        String amount;
        // With the external billing page feature, a positive paid amount is shown first. Otherwise
        // the copay amount is used. Otherwise the text is empty, which leaves titleText null.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) && isPositiveAmount(amountPaid)) {
            // If feature is on, show the amount that they paid
            amount = SessionUtil.formatCurrency(amountPaid);
        } else if (isPositiveAmount(prepayAmount)) {
            // Otherwise show the copay amount
            amount = SessionUtil.formatCurrency(prepayAmount);
        } else {
            amount = "";
        }

        LocalizedText titleText = null;
        if (!StringUtils.isBlank(amount)) {
            titleText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_payment_made_title, amount);
        }

        // Every authorized copay gets the authorized message, whatever the layout.
        final LocalizedText detailText = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_copay_authorized_detail_message);

        final boolean finalIsAutoPayEligible = isAutoPayEligible;
        final boolean finalIsAutoPaySignedUp = isAutoPaySignedUp;

        if (titleType == TitleType.VISIT_TITLE || titleType == TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            // Set the visit name and with visit context
            if (titleType == TitleType.VISIT_TITLE) {
                setTitleText(appt.getTitleText());
            } else {
                setTitleText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        return context.getString(R.string.wp_appointment_payment_title_with_visit_title, appt.getTitle(context));
                    }
                }));
            }

            final LocalizedText finalTitleText = titleText;

            // Builds up to three lines: the amount line, the authorized message, then the
            // signed-up or eligible autopay message. A newline is added only when earlier text
            // exists.
            setDetailText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    StringBuilder detailString = new StringBuilder("");

                    if (finalTitleText != null) {
                        String originalPaymentText = finalTitleText.getString(context);
                        if (!StringUtils.isBlank(originalPaymentText)) {
                            detailString.append(originalPaymentText);
                        }
                    }

                    String additionalDetailText = detailText.getString(context);
                    if (!StringUtils.isBlank(additionalDetailText)) {
                        if (detailString.length() != 0) {
                            detailString.append("\n");
                        }

                        detailString.append(additionalDetailText);
                    }

                    if (finalIsAutoPaySignedUp) {
                        if (detailString.length() != 0) {
                            detailString.append("\n");
                        }

                        detailString.append(context.getString(R.string.wp_future_appointment_visit_autopay_signed_up_message));
                    } else if (finalIsAutoPayEligible) {
                        if (detailString.length() != 0) {
                            detailString.append("\n");
                        }

                        detailString.append(context.getString(R.string.wp_future_appointment_visit_autopay_eligible_message));
                    }

                    return detailString.toString();
                }
            }));
        } else {
            // Visit-agnostic layout: the amount line is the title, which may be null, and the
            // authorized message is the detail, with no autopay text.
            setTitleText(titleText);
            setDetailText(detailText);
        }
    }

    @Override
    public void onVisitStatus(AppointmentData appointmentData) {
        // Status updates always use the visit-agnostic title for a single visit, unlike the
        // constructor, which uses the visit title.
        if (appointmentData.appointment.hasComponentAppointments()) {
            bindMultiVisit(appointmentData.appointment);
        } else {
            bindVisit(appointmentData.appointment, TitleType.VISIT_AGNOSTIC);
        }
    }

    @Override
    public void onUpdate(Object object) {
        // Any other object is ignored and leaves the current listener in place.
        if (object instanceof CopayActionListener) {
            listener = (CopayActionListener) object;
        }
    }

    /**
     * Binds the view model to an appointment whose component visits may have copays.
     */
    public void bindMultiVisit(final Appointment appt) {
        // reset and restoreState run before the early return below, so a parent with no qualifying
        // component is left with only what those calls set.
        this.appointment = appt;
        reset();
        restoreState();

        if (!anyChildShowsCopay(appt)) {
            return;
        }

        // The summary runs showsCopay again on each component, so it agrees with
        // anyChildShowsCopay unless session state changes in between.
        final CopaySummary summary = new CopaySummary(appt);

        // A single qualifying component is bound as a normal visit, using the copay-context title.
        // bindVisit repeats reset and restoreState, and it replaces appointment with the
        // component.
        if (summary.getAppointments().size() == 1) {
            // A single component with a copay is shown like a single visit.
            bindVisit(summary.getAppointments().get(0), TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT);
        } else {
            String estimatedText = SessionUtil.formatCurrency(summary.getEstimatedTotal());
            String paidTotalText = SessionUtil.formatCurrency(summary.getPaidTotal());
            int iconResourceId = LocaleUtil.isUsLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world;
            final ButtonViewModel buttonViewModel = new ButtonViewModel(
                    new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_pay_copay_button_title),
                    iconResourceId);
            final ButtonViewModel moreDetailsViewModel = new ButtonViewModel(
                    new LocalizedText.FormattedResourceText(R.string.wp_generic_button_title_more_details),
                    R.drawable.wp_icon_more_info);
            // Cases are checked in order: any unpaid component; paid and authorized both present;
            // only paid; only authorized. Example: one component paid 10 and one unpaid with
            // prepay 30 gives a due title of 30 and a detail saying 10 was paid.
            if (summary.getUnpaidVisitCount() > 0) {
                showButtonState();

                setTitleText(new LocalizedText.FormattedResourceText(
                        R.string.wp_future_appointment_payment_amount_due_title, estimatedText));

                setDetailText(new LocalizedText.StringText(
                        new LocalizedText.StringText.StringSource() {
                            @Override
                            public String resolve(Context c) {
                                StringBuilder sb = new StringBuilder(c.getString(R.string.wp_future_appointment_copay_paid_details, paidTotalText));
                                if (summary.isAutopayEligible()) {
                                    sb.append("\n");
                                    sb.append(c.getString(R.string.wp_future_appointment_visit_autopay_eligible_message));
                                }
                                return sb.toString();
                            }
                        }
                ));

                // The pay button appears if any summarized copay is payable; otherwise the
                // more-details button is offered.
                if (summary.isPayable()) {
                    setButton(buttonViewModel);
                } else {
                    setButton(moreDetailsViewModel);
                }
            } else if (summary.getPaidVisitCount() > 0 && summary.getPrepayVisitCount() > 0) {
                // Paid and authorized together show the combined paid total and route to more
                // details instead of completing the action.
                setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_payment_made_title, paidTotalText));
                setButton(moreDetailsViewModel);
            } else if (summary.getPaidVisitCount() > 0) {
                setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_payment_made_title, paidTotalText));
                markActionComplete();
            } else if (summary.getPrepayVisitCount() > 0) {
                setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_payment_made_title, paidTotalText));
                setDetailText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_copay_authorized_detail_message));
                markActionComplete();
            } else {
                showButtonState();
            }
        }
    }


    /**
     * Binds the view model to a single visit.
     */
    public void bindVisit(final Appointment appt, final TitleType titleType) {
        // The appointment is stored before the showsCopay check, so onPayClicked can still act on
        // it when no copay is shown.
        this.appointment = appt;
        reset();
        restoreState();

        Copay copay = this.appointment.getCopay();
        // Paid is checked before authorized, so a copay flagged as both is bound as paid.
        if (showsCopay(appt) && copay != null) {
            // A copay is either paid, authorized, or still to be paid.
            if (copay.isPaid()) {
                bindPaidCopay(this.appointment, copay, titleType);
            } else if (copay.isAuthorized()) {
                bindAuthorizedCopay(this.appointment, copay, titleType);
            } else {
                bindCopayDetails(this.appointment, copay, titleType);
            }
        }
    }

    /**
     * Handles a tap on the pay button by notifying the listener.
     */
    public void onPayClicked() {
        // Does nothing until an appointment is bound and a listener has been set through onUpdate.
        if (appointment == null || listener == null) {
            return;
        }

        // For a parent with components, one qualifying component is paid directly if payable,
        // several go to the visit chooser, and none does nothing.
        if (appointment.hasComponentAppointments()) {
            final CopaySummary summary = new CopaySummary(appointment);
            if (summary.getAppointments().size() == 1) {
                Appointment component = summary.getAppointments().get(0);
                Copay copay = component.getCopay();
                if (copay != null && isCopayPayable(copay)) {
                    listener.onPayRequested(component);
                }
            } else if (summary.getAppointments().size() > 1) {
                listener.onChooseCopayVisit(appointment);
            }
        } else {
            Copay copay = appointment.getCopay();
            // A single visit is sent for payment only when its copay passes isCopayPayable, the
            // same rule that decides whether bindCopayDetails shows the pay button.
            if (copay != null && isCopayPayable(copay)) {
                listener.onPayRequested(appointment);
            }
        }
    }

    /**
     * Totals for a parent's components that pass showsCopay. All values are computed once in the
     * constructor, and the getters only read them back.
     */
    public static class CopaySummary {
        public CopaySummary(final Appointment parentAppointment) {
            // Without components, the summary keeps its empty list, zero totals, zero counts and
            // false flags.
            if (!parentAppointment.hasComponentAppointments()) {
                // Nothing to summarize without component appointments
                return;
            }

            List<Appointment> components = parentAppointment.getComponentAppointments();
            List<Appointment> filtered = ListUtil.filter(components, new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean apply(Appointment object) {
                    return CopayDetailViewModel.showsCopay(object);
                }
            });

            // Guards against a null filter result, which leaves the list empty.
            if (filtered != null) {
                appointments.addAll(filtered);
            }

            for (Appointment appt : appointments) {
                Copay copay = appt.getCopay();
                // Components in the list passed showsCopay, which rejects a null copay, so this
                // skip is a guard.
                if (copay == null) {
                    continue;
                }

                // Do we have a paid completed copay?
                if (copay.isPaid()) {
                    paidVisitCount++;

                    BigDecimal amountPaid = copay.getAmountPaid();
                    if (amountPaid != null) {
                        paidTotal = paidTotal.add(amountPaid);
                    }
                } else if (copay.isAuthorized()) {
                    // Authorized components count as prepaid. With the external billing page
                    // feature they add amountPaid, otherwise the copay amount.
                    prepayVisitCount++;

                    if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE)) {
                        if (copay.getAmountPaid() != null) {
                            paidTotal = paidTotal.add(copay.getAmountPaid());
                        }
                    } else {
                        if (copay.getAmount() != null) {
                            paidTotal = paidTotal.add(copay.getAmount());
                        }
                    }
                } else {
                    // Unpaid components add their positive prepay amount to estimatedTotal, or
                    // else their positive copay amount. Any positive partial payment also goes
                    // into paidTotal. Example: prepay 0, amount 15 and amountPaid 5 add 15 to the
                    // estimate and 5 to the paid total.
                    unpaidVisitCount++;

                    if (hasPositiveAmount(copay.getPrepayAmount())) {
                        estimatedTotal = estimatedTotal.add(copay.getPrepayAmount());
                    } else if (hasPositiveAmount(copay.getAmount())) {
                        estimatedTotal = estimatedTotal.add(copay.getAmount());
                    }

                    if (hasPositiveAmount(copay.getAmountPaid())) {
                        paidTotal = paidTotal.add(copay.getAmountPaid());
                    }
                }

                // Both flags are ORed across components whatever their status, so one payable or
                // eligible component makes the whole summary payable or eligible.
                if (canPayCopay(copay)) {
                    payable = true;
                }

                if (copay.getVisitAutoPay() != null && copay.getVisitAutoPay().isEligible()) {
                    autopayEligible = true;
                }
            }
        }

        public boolean isPayable() {
            return payable;
        }

        public int getPrepayVisitCount() {
            return prepayVisitCount;
        }

        public List<Appointment> getAppointments() {
            return appointments;
        }

        public int getPaidVisitCount() {
            return paidVisitCount;
        }

        public BigDecimal getPaidTotal() {
            return paidTotal;
        }

        public BigDecimal getEstimatedTotal() {
            return estimatedTotal;
        }

        public int getUnpaidVisitCount() {
            return unpaidVisitCount;
        }

        public boolean isAutopayEligible() {
            return autopayEligible;
        }

        /**
         * The getter returns this list itself, not a copy, so callers can change it.
         */
        private List<Appointment> appointments = new ArrayList<>();
        /**
         * Both totals start at zero and grow only through add.
         */
        private BigDecimal estimatedTotal = new BigDecimal(0);

        private BigDecimal paidTotal = new BigDecimal(0);
        private int paidVisitCount = 0;
        private int prepayVisitCount = 0;
        private int unpaidVisitCount = 0;
        private boolean payable = false;
        private boolean autopayEligible = false;
    }

    /**
     * Receives copay payment actions.
     */
    public interface CopayActionListener {
        /**
         * @param appointment The appointment whose copay should be paid
         */
        void onPayRequested(Appointment appointment);

        /**
         * Called instead of onPayRequested when more than one component of the given parent has a
         * copay to show.
         */
        void onChooseCopayVisit(Appointment appointment);
    }
}
