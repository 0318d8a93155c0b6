/*
 * A themed section header whose title and icon follow an OrganizationSectionViewModel.
 * setViewModel releases bindings held for this view and then subscribes to the model's title and
 * has-organizations observables. Each listener receives the header as an argument rather than
 * capturing it. The icon shows only while the model reports organizations, and then a click calls
 * showOrganizationPopup. That method opens an organization dialog only when popup data, a
 * FragmentActivity context and a non-blank organization name are all present.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.Views.ViewModelBindable;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.sharedcontrol.OrganizationDataSourceDialog;
import epic.mychart.android.library.utilities.DensityUtil;

public class SectionHeaderView extends FrameLayout implements ViewModelBindable {

    private TextView titleView;
    private ImageView iconView;

    private OrganizationSectionViewModel viewModel;

    public SectionHeaderView(Context context) {
        super(context);
        initView();
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated without a parent and then added with explicit parameters, so the header fills
        // the width and wraps its height whatever the layout's root says.
        View view = inflate(getContext(), R.layout.wp_section_header, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleView = view.findViewById(R.id.wp_section_header_title);
        iconView = view.findViewById(R.id.wp_section_header_icon);

        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        // Without a theme, the icon tint, header text styling and background all keep the defaults
        // from the layout.
        if (currentTheme != null) {
            iconView.setColorFilter(currentTheme.getBrandedColor(
                    getContext(),
                    IPETheme.BrandedColor.HEADER_TEXT_COLOR
            ));
            DensityUtil.styleHeaderText(titleView);
            setBackgroundColor(currentTheme.getBrandedColor(
                    getContext(),
                    IPETheme.BrandedColor.BACKGROUND_COLOR
            ));
        }

        // Right-to-left text direction is forced only when the resource flag says so.
        boolean isRTL = getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);
        if (isRTL) {
            titleView.setTextDirection(TEXT_DIRECTION_RTL);
        }
    }

    public void showOrganizationPopup() {
        // Each early return in this method does nothing at all: no model is bound, getPopupData
        // returned null, the context is not a FragmentActivity, or the name is blank.
        if (viewModel == null) {
            return;
        }

        OrganizationSectionViewModel.OrganizationPopupData popupData = viewModel.getPopupData();

        if (popupData == null) {
            return;
        }

        Context context = getContext();

        if (!(context instanceof FragmentActivity)) {
            return;
        }

        String organizationName = popupData.getOrganizationName(context);

        if (StringUtils.isBlank(organizationName)) {
            return;
        }

        OrganizationDataSourceDialog dialogFragment =
                OrganizationDataSourceDialog.newInstance(popupData.getOrganizations(), organizationName);
        // The tag names this dialog inside the activity's fragment manager.
        dialogFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        // Models of any other type are ignored, and the current model and bindings stay in place.
        if (!(viewModel instanceof OrganizationSectionViewModel)) {
            return;
        }

        this.viewModel = (OrganizationSectionViewModel)viewModel;
        // Runs before the new subscriptions, so that bindings held for this view are released
        // before the new ones are made.
        PEBindingManager.release(this);
        this.viewModel.getOrganizationChange().subscribeAndNotify(this, new IPEChangeEventListener<SectionHeaderView, LocalizedText>() {
            @Override
            public void onChange(SectionHeaderView header, LocalizedText oldText, LocalizedText newText) {
                // A null value clears the title, and otherwise the text is resolved with the
                // header's own context.
                String text = newText != null ? newText.getString(header.getContext()) : null;
                header.titleView.setText(text);
            }
        });
        this.viewModel.getHasOrganizations().subscribeAndNotify(this, new IPEChangeEventListener<SectionHeaderView, Boolean>() {
            @Override
            public void onChange(final SectionHeaderView header, Boolean oldValue, Boolean newValue) {
                // A null value counts as false, which hides the icon.
                boolean hasOrganizations = newValue != null ? newValue : false;
                header.iconView.setVisibility(hasOrganizations ? View.VISIBLE : View.GONE);
                // A listener is attached only when the value is true, and nothing removes it when
                // the value later becomes false.
                if (hasOrganizations) {
                    header.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field is read at click time, so a click acts on whichever model
                            // is bound at that moment.
                            if (header.viewModel == null) {
                                return;
                            }
                            header.showOrganizationPopup();
                        }
                    });
                }
            }
        });
    }

}
