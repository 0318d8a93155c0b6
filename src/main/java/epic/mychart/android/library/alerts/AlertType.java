/*
 * Maps each alert type, known by an integer code and a lowercase string, to a factory that turns a
 * parsed DummyAlert into a concrete BaseAlert subclass. Callers first resolve a type with fromInt
 * or fromString, which fall back to NONE when nothing matches, and then call createAlert on the
 * result. Each constant overrides createAlert and passes the Context through only when its alert
 * class takes one. The four constants with codes from -10 to -13 throw from createAlert, so they
 * must never be resolved and built through this path. AlertFormattedDate also compares against
 * TELEMEDICINE to pick the device time zone.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.BillingAutopayErrorsAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.EmptyEmailAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferExpiredAlert;
import epic.mychart.android.library.alerts.models.FinancialAssistanceLettersAlert;
import epic.mychart.android.library.alerts.models.HealthRemindersAlert;
import epic.mychart.android.library.alerts.models.InpatientLabsAlert;
import epic.mychart.android.library.alerts.models.NewBillingLettersAlert;
import epic.mychart.android.library.alerts.models.NewCommunityConnectionAlert;
import epic.mychart.android.library.alerts.models.NewEstimatesAlert;
import epic.mychart.android.library.alerts.models.NewInsuranceInvoiceAlert;
import epic.mychart.android.library.alerts.models.NewLettersAlert;
import epic.mychart.android.library.alerts.models.NewMessagesAlert;
import epic.mychart.android.library.alerts.models.NewReleasedDocumentsAlert;
import epic.mychart.android.library.alerts.models.NewStatementsAlert;
import epic.mychart.android.library.alerts.models.NoneAlert;
import epic.mychart.android.library.alerts.models.NotificationPreferencesAlert;
import epic.mychart.android.library.alerts.models.OutpatientLabsAlert;
import epic.mychart.android.library.alerts.models.PaperlessSignupAlert;
import epic.mychart.android.library.alerts.models.PasswordExpireAlert;
import epic.mychart.android.library.alerts.models.QuestionnaireRemindersAlert;
import epic.mychart.android.library.alerts.models.RecentEncounterAlert;
import epic.mychart.android.library.alerts.models.ResearchStudyAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDeliveredAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDueAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyForPickupAlert;
import epic.mychart.android.library.alerts.models.SchedulingTicketAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.ToDoChangeTaskAlert;
import epic.mychart.android.library.alerts.models.ToDoTasksAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentAlert;
import epic.mychart.android.library.utilities.StringUtil;

/** Type of handled alert */
public enum AlertType {

    /**
     * Codes and strings are unique across all constants; fromInt and fromString return the first
     * match in declaration order, so a duplicate would silently hide the later constant.
     */
    PASSWORD_EXPIRE(1, "passwordexpire") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new PasswordExpireAlert(context, dummyAlert);
        }
    },

    /**
     * The Context argument is ignored here because EmptyEmailAlert is built from the DummyAlert
     * alone, as with most constants below.
     */
    NO_EMAIL_ON_FILE(2, "emptyemail") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new EmptyEmailAlert(dummyAlert);
        }
    },

    NEW_RELEASED_DOCUMENT(3, "newreleaseddocuments") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewReleasedDocumentsAlert(dummyAlert);
        }
    },

    UPCOMING_APPOINTMENT(20, "upcomingappointments") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new UpcomingAppointmentAlert(context, dummyAlert);
        }
    },

    /**
     * Besides building its own alert, this constant is checked by identity in AlertFormattedDate,
     * where it forces formatting in the device's default time zone instead of the zone parsed from
     * the ISO date.
     */
    TELEMEDICINE(21, "telemedicine") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new TelemedicineAlert(context, dummyAlert);
        }
    },

    SCHEDULING_TICKET(23, "tickets") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new SchedulingTicketAlert(dummyAlert);
        }
    },

    FAST_PASS_OFFER(24, "autowaitlist") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new FastPassOfferAlert(dummyAlert);
        }
    },

    FAST_PASS_OFFER_EXPIRED(25, "app_autowaitlistexpired") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new FastPassOfferExpiredAlert(dummyAlert);
        }
    },

    RECENT_ENCOUNTER(26, "recentencounter") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RecentEncounterAlert(context, dummyAlert);
        }
    },

    NEW_MESSAGE(40, "newmessages") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewMessagesAlert(dummyAlert);
        }
    },

    NEW_LETTER(41, "newletters") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewLettersAlert(dummyAlert);
        }
    },

    /**
     * Both NEW_LABS and NEW_OUTPATIENT_LAB build an OutpatientLabsAlert; fromInt still tells them
     * apart (60 versus 61), but the resulting alert objects are of the same class.
     */
    NEW_LABS(60, "newlabs") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new OutpatientLabsAlert(context, dummyAlert);
        }
    },

    NEW_OUTPATIENT_LAB(61, "newoplabs") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new OutpatientLabsAlert(context, dummyAlert);
        }
    },

    /**
     * Unlike the two codes above, code 62 builds InpatientLabsAlert, and it too needs the Context.
     */
    NEW_INPATIENT_LAB(62, "newiplabs") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new InpatientLabsAlert(context, dummyAlert);
        }
    },

    RX_REFILL_READY(80, "prescriptionsready") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillsReadyAlert(dummyAlert);
        }
    },

    RX_REFILL_READY_FOR_PICKUP(81, "app_prescriptionreadyforpickup") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillsReadyForPickupAlert(dummyAlert);
        }
    },

    RX_REFILL_DELIVERED(82, "app_prescriptiondelivered") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillsDeliveredAlert(dummyAlert);
        }
    },

    RX_REFILL_DUE(83, "prescriptionrenewal") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new RxRefillsDueAlert(dummyAlert);
        }
    },

    HEALTH_REMINDERS(100, "healthreminders") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new HealthRemindersAlert(dummyAlert);
        }
    },

    PAPERLESS_SIGNUP(120, "paperlesssignup") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new PaperlessSignupAlert(dummyAlert);
        }
    },

    BILLING_BALANCE_DUE(121, "balancedue") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new BillingBalanceDueAlert(dummyAlert);
        }
    },

    BILLING_AUTOPAY_ERROR(122, "autopaycreditcardproblem") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new BillingAutopayErrorsAlert(dummyAlert);
        }
    },

    /**
     * Only a few constants, this one among them, hand the Context to their alert's constructor;
     * the rest drop it.
     */
    NEW_BILLING_STATEMENT(123, "newstatements") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewStatementsAlert(context, dummyAlert);
        }
    },


    NEW_BILLING_LETTER(124, "newbillingletters") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewBillingLettersAlert(dummyAlert);
        }
    },

    NEW_INSURANCE_INVOICE(125, "newinsuranceinvoice") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewInsuranceInvoiceAlert(dummyAlert);
        }
    },

    QUESTIONNAIRE_REMINDER(140, "questionnaires") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new QuestionnaireRemindersAlert(dummyAlert);
        }
    },

    JOIN_RESEARCH_STUDY(160, "research") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new ResearchStudyAlert(dummyAlert);
        }
    },

    UPDATE_NOTIFICATION_PREFERENCES(180, "notificationreview") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NotificationPreferencesAlert(dummyAlert);
        }
    },

    NEW_ESTIMATES(190, "newestimate") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewEstimatesAlert(dummyAlert);
        }
    },

    NEW_FINANCIAL_ASSISTANCE_LETTER(200, "newfaletters") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new FinancialAssistanceLettersAlert(dummyAlert);
        }
    },

    /**
     * Codes are sparse (for example 200 jumps to 2000 and then 3000), so a constant's ordinal
     * never equals its code and ordinal() must not stand in for getTypeInt().
     */
    TODO_TASKS(2000, "todotasks") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new ToDoTasksAlert(dummyAlert);
        }
    },

    TODO_CHANGE_TASKS(2001, "todochangetasks") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new ToDoChangeTaskAlert(dummyAlert);
        }
    },

    /**
     * fromString compares against this string exactly after lowercasing and trimming the input, so
     * the value must stay lowercase to be reachable.
     */
    NEW_COMMUNITY_CONNECTION(3000, "happy2g") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NewCommunityConnectionAlert(context, dummyAlert);
        }
    },

    /** Created through AlertFactory only */
    PUSH_NOTIFICATION_REGISTRATION(-10, "push_notification_registration") {
        // Throwing instead of returning null makes a misrouted call fail at once; the message
        // names the dedicated factory method to use for this type.
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makePushNotificationRegistrationAlert");
        }
    },

    /** Created through AlertFactory only */
    PROXY_ACCESS_EXPIRATION(-11, "proxy_access_expiration") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeAccessExpirationAlert");
        }
    },

    /** Created through AlertFactory only */
    WEB_ONLY(-12, "web_only") {
        // WEB_ONLY uses code -12; AlertInfo keys such as APP_WEBONLY_PATIENT_COUNT are separate
        // integer spaces and do not collide with these type codes.
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeJumpToWebAlert");
        }
    },

    /** Created through AlertFactory only */
    NEW_FEATURE(-13, "newfeature") {
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeNewFeatureAlert");
        }
    },

    /** Used for setting a default alert type. */
    NONE(-1, "") {
        // NONE is the fallback of both lookups, so calling createAlert on an unrecognized code or
        // name still yields a NoneAlert rather than an exception.
        @Override
        public BaseAlert createAlert(Context context, DummyAlert dummyAlert) {
            return new NoneAlert(dummyAlert);
        }
    };

    /**
     * Integer code compared by fromInt and exposed through getTypeInt; fixed per constant at
     * construction.
     */
    private final int _typeInt;
    /**
     * Lowercase name compared by fromString after the input is normalized.
     */
    private final String _typeString;

    /**
     * Enum constructors run once per constant during class initialization, so both fields are
     * fixed for the life of the process.
     */
    AlertType(int typeInt, String typeString) {
        _typeInt = typeInt;
        _typeString = typeString;
    }

    /**
     * Every constant supplies its own body, so adding a constant without implementing this method
     * fails to compile.
     */
    public abstract BaseAlert createAlert(Context context, DummyAlert dummyAlert);

    /**
     * Linear scan over values() in declaration order; for example fromInt(61) returns
     * NEW_OUTPATIENT_LAB, while an unused code such as 22 runs past every constant and returns
     * NONE.
     */
    public static AlertType fromInt(int typeInt) {
        // values() returns a fresh array on each call, so each lookup costs one small allocation
        // plus a scan over all constants.
        for (AlertType type : values()) {
            if (type.getTypeInt() == typeInt) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * Resolves a type name case-insensitively and ignoring surrounding whitespace, with NONE for
     * blank or unknown names.
     */
    public static AlertType fromString(String typeName) {
        // Blank input returns NONE up front, before the trim and lowercase steps and before any
        // comparison is made.
        if (StringUtils.isBlank(typeName)) {
            return NONE;
        }
        // Only the input is normalized; for example "  NewMessages " becomes "newmessages" and
        // matches NEW_MESSAGE, but a constant whose stored string held an uppercase letter could
        // never match.
        String cleanedName = StringUtil.toLowerCase(typeName.trim());
        for (AlertType type : values()) {
            // equals is an exact comparison, so partial names such as "newmessage" fall through to
            // NONE rather than matching a prefix.
            if (type.getTypeString().equals(cleanedName)) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * Returns the code that fromInt matches against, so fromInt(type.getTypeInt()) gives back the
     * same constant for every type.
     */
    public int getTypeInt() {
        return _typeInt;
    }

    /**
     * Returns the lowercase name that fromString matches against; fromString(type.getTypeString())
     * yields the same constant for every non-blank name.
     */
    public String getTypeString() {
        return _typeString;
    }
}
