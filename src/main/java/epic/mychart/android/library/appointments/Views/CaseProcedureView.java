/*
 * Fills a surgical-procedure row with the procedure name, its detail text and, when the view model
 * supplies one, the surgeon's photo. Every constructor inflates the layout and looks up its
 * children once. setViewModel copies values from a CaseProcedureViewModel in a single pass and
 * does not subscribe to later changes.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.CaseProcedureViewModel;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.utilities.TextUtil;

public class CaseProcedureView extends LinearLayout {
    private TextView procedureNameView;
    private TextView procedureDetailView;
    private ProviderImageView surgeonPhoto;

    @Keep
    public CaseProcedureView(Context context) {
        super(context);
        initViews();
    }

    public CaseProcedureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaseProcedureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LinearLayout.inflate(getContext(),
                R.layout.wp_apt_future_appointment_surgical_case_details, this);
        procedureNameView = (TextView)findViewById(R.id.wp_future_appointment_procedure_name);
        procedureDetailView = (TextView)findViewById(R.id.wp_future_appointment_procedure_detail);
        surgeonPhoto = (ProviderImageView) findViewById(R.id.wp_future_appointment_primary_surgeon_photo);
    }

    /**
     * The view model must be non-null because its getters are called immediately. Calling again
     * overwrites all three children with the new model's values.
     */
    public void setViewModel(CaseProcedureViewModel viewModel) {
        Context context = getContext();
        TextUtil.setText(procedureNameView, viewModel.getProcedureName(context));
        TextUtil.setText(procedureDetailView, viewModel.getProcedureDetail(context));

        ImageSource2 image = viewModel.getSurgeonImage();
        String surgeonImageLabel = viewModel.getSurgeonImageLabel(context);
        // With no image, the photo is hidden rather than left showing an earlier surgeon. A
        // missing label is passed as an empty string, so loadImage receives a non-null description
        // from this call.
        if(image == null) {
            surgeonPhoto.setVisibility(View.GONE);
        } else {
            surgeonPhoto.setVisibility(View.VISIBLE);
            surgeonPhoto.loadImage(image, (surgeonImageLabel == null) ? "" : surgeonImageLabel);
        }
    }
}
