/*
 * Wraps one SurgicalProcedure and reads its name and surgeon afresh on each call; the Context
 * parameters are not used.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * One procedure of a surgical case, with the surgeon performing it.
 */
public class CaseProcedureViewModel {

    private final SurgicalProcedure procedure;

    public CaseProcedureViewModel(@NonNull SurgicalProcedure procedure) {
        this.procedure = procedure;
    }

    public String getProcedureName(Context context) {
        return procedure.getName();
    }

    public String getProcedureDetail(Context context) {
        Provider surgeon = procedure.getProvider();
        // With no surgeon this returns null, and getSurgeonImageLabel then returns null too.
        return surgeon == null ? null : surgeon.getName();
    }

    public ImageSource2 getSurgeonImage() {
        // The Provider itself serves as the image source, so this is null whenever no surgeon is
        // set.
        return procedure.getProvider();
    }

    public String getSurgeonImageLabel(Context context) {
        return getProcedureDetail(context);
    }
}
