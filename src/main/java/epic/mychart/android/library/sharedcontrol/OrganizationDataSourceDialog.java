/*
 * Shows a list of organizations in an alert dialog, with one row per organization holding its logo
 * and a status line. The factory methods pack the list, the title and a dedup flag into the
 * fragment arguments. onCreate unpacks them into fields, and onCreateDialog builds the rows from
 * those fields, so the arguments must be set before the dialog is shown. The dedup flag chooses
 * between two row styles: a refresh-status line under the name, or an error message with a badge.
 * The single OK button only dismisses the dialog.
 */
package epic.mychart.android.library.sharedcontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrganizationDataSourceDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstanceWithDedup and onCreate; a value stored under one key must
     * be read back under the same key.
     */
    private static final String ARG_ORGINFO = "ARG_ORGINFO";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DEDUP_DATA_SOURCE = "ARG_DEDUP_DATA_SOURCE";

    private String title;
    private List<OrganizationInfo> organizations;
    /**
     * Stays false when no arguments are present, which selects the error-row style.
     */
    private boolean dedupDataSource = false;

    /**
     * Handler body for the OK button; the button id is ignored.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Delegates with the flag off, so every row shows a connection error.
     */
    public static OrganizationDataSourceDialog newInstance(List<OrganizationInfo> organizations, String title) {
        return newInstanceWithDedup(organizations, title, false);
    }

    public static OrganizationDataSourceDialog newInstanceWithDedup(List<OrganizationInfo> organizations, String title, boolean dedupDataSource) {
        OrganizationDataSourceDialog frag = new OrganizationDataSourceDialog();
        Bundle args = new Bundle();
        // The list is cast to ArrayList for the Bundle, so callers must pass an ArrayList
        // instance; any other List type fails here with a ClassCastException.
        args.putParcelableArrayList(ARG_ORGINFO, (ArrayList<OrganizationInfo>) organizations);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_DEDUP_DATA_SOURCE, dedupDataSource);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults and organizations stays null, while
        // onCreateDialog iterates it.
        if(args != null){
            organizations = args.getParcelableArrayList(ARG_ORGINFO);
            title = args.getString(ARG_TITLE);
            dedupDataSource = args.getBoolean(ARG_DEDUP_DATA_SOURCE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog hosts it through setView below.
        View layout = getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_fragment, null);

        TextView titleView = (TextView) layout.findViewById(R.id.wp_community_datasource_title);
        titleView.setText(title);

        LinearLayout root = (LinearLayout) layout.findViewById(R.id.wp_community_datasource_listroot);
        for (final OrganizationInfo organization : organizations) {
            // Inflated against root with attachToRoot false so it gets LinearLayout params, then
            // added explicitly at the end of the loop.
            LinearLayout item = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, root, false);

            ImageView logo = (ImageView) item.findViewById(R.id.wp_community_datasource_logo);
            CommunityUtil.setOrganizationLogo(getActivity(), organization, logo);

            TextView name = (TextView) item.findViewById(R.id.wp_community_datasource_name);
            String orgName = organization.getOrganizationName();
            Date refreshDate = organization.getLastRefreshDate();
            // Dedup rows read as the name, a line break, then a status. For a Dxr link it is the
            // last refresh date in long format, or an out-of-date message when that date is null;
            // any other link type gets an up-to-date message.
            if (dedupDataSource) {
                String text = orgName +
                        "\n" +
                        (organization.getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr ?
                                (refreshDate != null ?
                                        getString(R.string.wp_community_organization_last_refresh_date, DateUtil.formatDate(getActivity(), refreshDate, DateUtil.DateFormatType.LONG)) :
                                        getString(R.string.wp_community_organization_out_of_date_missing)) :
                                getString(R.string.wp_community_organization_up_to_date));
                name.setText(text);
            } else {
                // The error indicator is made visible only in this branch, so dedup rows never
                // show it.
                ImageView errorImage = (ImageView) item.findViewById(R.id.wp_community_datasource_error_indicator);
                int resourceId;
                String text;
                // Inactive-account links get a broken-link badge at its default position; every
                // other status gets a generic error and a yield icon re-anchored to the top of the
                // logo instead of its bottom.
                if (organization.getLinkStatus() == CommunityUtil.CommunityLinkStatus.MissingDataDueToInactiveAccount) {
                    text = getString(R.string.wp_community_inactive_account_error, orgName);
                    resourceId = R.drawable.wp_brokenlink_badge;
                } else {
                    text = getString(R.string.wp_community_generic_connection_error, orgName);
                    resourceId = R.drawable.yield_yellow;
                    // The indicator's params are cast to RelativeLayout.LayoutParams, so its
                    // parent in the item layout must be a RelativeLayout.
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) errorImage.getLayoutParams();
                    p.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    p.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    errorImage.setLayoutParams(p);
                }
                errorImage.setImageResource(resourceId);
                errorImage.setVisibility(View.VISIBLE);
                name.setText(text);
            }
            root.addView(item);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(dialog, which);
            }
        });
        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
