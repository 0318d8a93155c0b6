/*
 * Shows each medication as a card from the wp_med_card layout, with its name, dosage, refill
 * status, warnings, instructions and a refill button. createViewHolder looks up the card's child
 * views once and styles the refill button. bindView then fills those views for one medication, and
 * sets every visibility on each call, so reused views never keep state from an earlier row. The
 * refill rules depend on three values fixed at construction: the organization-level refill flag,
 * the read-only flag and the patient access. Tapping refill stores the whole list in SessionStore
 * and opens MedRefillListActivity with the tapped medication.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.BaseListAdapter;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;
import java.util.List;

class MedicationAdapter extends BaseListAdapter<Medication> {
    /**
     * Read once at construction. A null value is treated everywhere as "not admitted", so refill
     * stays possible.
     */
    private PatientAccess patientAccess;
    private final boolean canRefill, isReadOnly;
    private List<Medication> medications;

    /**
     * canRefillFromOrg gates the refill button for every card. isHHOrg makes the list read-only:
     * the button stays hidden and refill text uses the plain dosage color.
     */
    MedicationAdapter(Context context, List<Medication> meds, boolean canRefillFromOrg, boolean isHHOrg) {
        super(context, R.layout.wp_med_card, meds);
        this.canRefill = canRefillFromOrg;
        medications = meds;
        this.patientAccess = SessionStore.getCurrentPatientAccess();
        isReadOnly = isHHOrg;
    }

    /**
     * Builds the warning icon's content description. A pending update wins over a future start
     * date, so with both set the pending-update text is returned. When only a possible duplicate
     * triggered the icon, neither case applies and the empty string is returned.
     */
    private String getStatusText(boolean isStartDateNotReached, boolean hasPendingUpdate, Date startDate) {
        String statusText = "";
        if (hasPendingUpdate) {
            statusText = getContext().getString(R.string.wp_medications_pendinghhupatecondesc);
        } else if (isStartDateNotReached) {
            Context context = getContext();
            statusText = context.getString(R.string.wp_medications_futurestartdatecondesc, DateUtil.formatDate(context, startDate, DateUtil.DateFormatType.LONG));
        }
        return statusText;
    }

    /** {@inheritDoc} */
    @Override
    protected Object createViewHolder(View view) {
        // A holder already stored in the view's tag is reused. This method only reads the tag and
        // never sets it.
        ViewHolder holder = (ViewHolder)view.getTag();

        if(holder == null)
        {
            holder = new ViewHolder();
            holder.infoIcon = (ImageView)view.findViewById(R.id.wp_medicationitem_infoicon);
            holder.medNameText = (TextView)view.findViewById(R.id.wp_medicationitem_mednametext);
            holder.dosageText = (TextView)view.findViewById(R.id.wp_medicationitem_meddosagetext);
            holder.refillText = (TextView)view.findViewById(R.id.wp_medicationitem_medrefilltext);
            holder.instructionText = (TextView)view.findViewById(R.id.wp_medicationitem_instructiontext);

            // The button label and theme tint are applied only when the holder is first built,
            // because they do not depend on the medication.
            holder.refillButton = view.findViewById(R.id.wp_medicationitem_button);
            TextView buttonText = holder.refillButton.findViewById(R.id.wp_medicationitem_buttontext);
            buttonText.setText(CustomStrings.getString(buttonText.getContext(), CustomStrings.StringType.RX_REFILL_BUTTON_DESCRIPTION_SINGLE));
            // Without a current theme, the button keeps its layout colors.
            IPETheme theme = ContextProvider.getCurrentTheme();
            if (theme != null) {
                buttonText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                ImageView icon = holder.refillButton.findViewById(R.id.wp_medicationitem_buttonicon);
                Drawable iconDrawable = icon.getDrawable();
                UiUtil.tintDrawableWithTheme(getContext(), iconDrawable);
            }
        }

        return holder;
    }

    /** {@inheritDoc} */
    @Override
    protected void bindView(int position, final Medication medication, Object tag, final Context context) {
        final ViewHolder holder = (ViewHolder)tag;

        // The listener is replaced on every bind so that it captures this row's medication. A
        // reused view would otherwise open the refill screen for the previous medication.
        holder.refillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full list, not just the tapped item, is handed to the refill screen through
                // the session store.
                SessionStore.setMedicationList(medications);
                Intent intent = new Intent(context, MedRefillListActivity.class);
                intent.putExtra("SelectMedication", medication);
                context.startActivity(intent);
            }
        });

        // Set the medication name.
        holder.medNameText.setText(MedicationTextUtil.getNameText(medication, context));

        // A start date counts as not reached only when it is non-null, lies after now, and the
        // medication does not ask to ignore future start dates.
        boolean isStartDateNotReached = !medication.isIgnoreFutureStartDate() && medication.getStartDate() != null && medication.getStartDate().after(new Date());

        // Set the dosage
        String dosage = MedicationTextUtil.getDosageText(medication, getContext());
        // A null or empty dosage hides the line, so it takes no space.
        if (StringUtil.isNullOrEmpty(dosage)) {
            holder.dosageText.setVisibility(View.GONE);
        } else {
            holder.dosageText.setText(dosage);
            holder.dosageText.setVisibility(View.VISIBLE);
        }

        // Set the text for the refill view.
        boolean isRefillTextSet = false;
        // The status helper is tried only for a patient who is not admitted and a list that is not
        // read-only. It returns whether it filled the view, which decides whether the plain refill
        // text is used instead.
        if ((patientAccess == null || !patientAccess.isAdmitted()) && !isReadOnly) { // Can't refill when admitted.
            isRefillTextSet = MedicationTextUtil.setRefillStatusText(holder.refillText, medication, false, context, isReadOnly);
        }
        if (!isRefillTextSet) {
            String refillInfo = MedicationTextUtil.getRefillText(medication, getContext());
            if (!StringUtil.isNullOrEmpty(refillInfo)) {
                holder.refillText.setText(refillInfo);

                // Text color order: admitted or read-only copies the dosage color; otherwise a due
                // refill, or a pending refill with a known status, uses the notification color;
                // anything else uses the normal refill color.
                if ((patientAccess != null && patientAccess.isAdmitted()) || isReadOnly) {
                    holder.refillText.setTextColor(holder.dosageText.getCurrentTextColor());
                } else if (MedicationTextUtil.isRefillDue(medication)
                        || (medication.hasPendingRefill() && medication.getRefillPendingStatus() != null)) {
                    holder.refillText.setTextColor(ColorUtil2.getColor(getContext(), R.color.wp_notification));
                } else {
                    holder.refillText.setTextColor(ColorUtil2.getColor(getContext(), R.color.wp_refilltextcolor));
                }

                holder.refillText.setVisibility(View.VISIBLE);
            } else {
                holder.refillText.setVisibility(View.GONE);
            }
        } else {
            // The status helper already filled the text, so only visibility is needed here.
            holder.refillText.setVisibility(View.VISIBLE);
        }

        // Hidden first; each branch below decides again whether it is shown.
        holder.instructionText.setVisibility(View.GONE);
        // Any of the three flags shows the warning icon and builds a combined warning text.
        if (medication.hasPendingUpdate() || isStartDateNotReached || medication.isPossibleDuplicate()) {

            StringBuilder instructionTextString = new StringBuilder();
            holder.infoIcon.setImageResource(R.drawable.wp_icon_warning);
            holder.infoIcon.setVisibility(View.VISIBLE);

            /* Setting the string corresponding to the status text to the contentDescription attribute */
            String statusText = getStatusText(isStartDateNotReached, medication.hasPendingUpdate(), medication.getStartDate());
            holder.infoIcon.setContentDescription(statusText);

            holder.instructionText.setVisibility(View.VISIBLE);
            // Order of precedence: pending update, then future start date, then duplicate only.
            // The first two always hide refill. A duplicate warning is added after a blank line.
            // For example, a pending update plus a duplicate gives the update warning, "\n\n",
            // then the duplicate warning.
            if (medication.hasPendingUpdate()) {
                holder.refillButton.setVisibility(View.GONE);
                instructionTextString.append(context.getString(R.string.wp_medicationbody_pendUpdateWarning));
                if (medication.isPossibleDuplicate()) {
                    instructionTextString.append("\n\n");
                    instructionTextString.append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                }
            } else if (isStartDateNotReached) {
                holder.refillButton.setVisibility(View.GONE);
                instructionTextString.append(context.getString(R.string.wp_medicationbody_futureStartDateWarning, DateUtil.formatDate(context, medication.getStartDate(), DateUtil.DateFormatType.LONG)));
                if (medication.isPossibleDuplicate()) {
                    instructionTextString.append("\n\n");
                    instructionTextString.append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                }
            } else if (medication.isPossibleDuplicate()) {
                // In the duplicate-only case, the blank line separates the warning from the
                // instructions. If no instructions follow, trim() at the end removes it.
                instructionTextString.append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                instructionTextString.append("\n\n");
                // Same refill-button rule as the no-warning branch below: both refill flags must
                // be set, the patient must not be admitted, and the list must not be read-only.
                if (canRefill && medication.isCanRefill()) {
                    if ((patientAccess == null || !patientAccess.isAdmitted()) && !isReadOnly) {
                        holder.refillButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.refillButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.refillButton.setVisibility(View.GONE);
                }
                String medicationInstructions = MedicationTextUtil.getInstructionsText(medication, getContext());
                if (!StringUtil.isNullOrEmpty(medicationInstructions)) {
                    instructionTextString.append(medicationInstructions);
                }
            }
            // trim() also drops any leading or trailing whitespace from the localized strings.
            holder.instructionText.setText(instructionTextString.toString().trim());

        } else //RegMed Instruction Display
        {
            String instruction = MedicationTextUtil.getInstructionsText(medication, getContext());
            SessionUtil.setTextOrHide(holder.instructionText, instruction);

            // No warning applies, so the icon from a reused view must be hidden.
            holder.infoIcon.setVisibility(View.GONE);

            // Refill is offered only when the organization and the medication both allow it, the
            // patient is not admitted (or access is unknown), and the list is not read-only.
            if (canRefill
                    && medication.isCanRefill()
                    && ((patientAccess == null || !patientAccess.isAdmitted()) && !isReadOnly)) {
                holder.refillButton.setVisibility(View.VISIBLE);
            } else {
                holder.refillButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the card's child views so that each bind avoids repeated findViewById lookups.
     */
    private class ViewHolder {
        TextView medNameText;
        TextView dosageText;
        TextView refillText;
        TextView instructionText;
        ImageView infoIcon;
        View refillButton;
    }
}
