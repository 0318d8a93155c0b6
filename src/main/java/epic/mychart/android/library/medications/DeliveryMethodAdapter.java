/*
 * Shows a list of delivery methods as rows with a localized method name and, for non-pickup
 * methods, one shared address string, and draws one row as checked by its position.
 * createViewHolder caches the row's container, name and address views, and bindViewHolder fills
 * them for each row. setSelectedPosition only updates the stored index, which bindViewHolder
 * reads.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.BaseListAdapter;

import java.util.List;

public class DeliveryMethodAdapter extends BaseListAdapter<DeliveryMethod> {

    /**
     * The same address string appears on every non-pickup row; it is not kept per method.
     */
    private String address;
    /**
     * bindViewHolder compares this to each row's position, so a value outside the list range
     * leaves every row unchecked.
     */
    private int selectedPosition = 0;

    private static class ViewHolder {
        View container;
        TextView nameView;
        TextView addressView;
    }

    public DeliveryMethodAdapter(Context context, List<DeliveryMethod> objects, String address, int selectedPosition) {
        super(context, R.layout.wp_med_delivery_method_item, objects);

        this.address = address;

        this.selectedPosition = selectedPosition;
    }

    @Override
    protected Object createViewHolder(View view) {
        DeliveryMethodAdapter.ViewHolder viewHolder = new DeliveryMethodAdapter.ViewHolder();

        viewHolder.container = view.findViewById(R.id.wp_deliverymethod_container);
        viewHolder.nameView = (TextView) view.findViewById(R.id.wp_deliverymethod_name);
        viewHolder.addressView = (TextView) view.findViewById(R.id.wp_deliverymethod_address);

        return viewHolder;
    }

    /**
     * Rows that are already drawn keep their old check state until they are bound again.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    protected void bindViewHolder(int position, DeliveryMethod deliveryMethod, Object viewHolder, Context context) {
        DeliveryMethodAdapter.ViewHolder holder = (DeliveryMethodAdapter.ViewHolder) viewHolder;

        String deliveryMethodName = MedicationTextUtil.getDeliveryMethodName(getContext(), deliveryMethod.getType());

        // A method with a blank localized name hides its whole row instead of showing an empty
        // one.
        if (!StringUtils.isBlank(deliveryMethodName)) {
            holder.container.setVisibility(View.VISIBLE);

            holder.nameView.setText(deliveryMethodName);

            // Pickup never shows the address, and other types show it only when it is non-blank;
            // for example, a delivery type with address "" gets its address view set to GONE.
            if (deliveryMethod.getType() != DeliveryMethod.DeliveryMethodType.Pickup && !StringUtils.isBlank(address)) {
                holder.addressView.setVisibility(View.VISIBLE);
                holder.addressView.setText(address);
            } else {
                holder.addressView.setVisibility(View.GONE);
            }
        } else {
            // The check state below is set even on hidden rows, and the name view is cast to
            // CheckedTextView, so the layout's name view has to be one.
            holder.container.setVisibility(View.GONE);
        }

        ((CheckedTextView) holder.nameView).setChecked(selectedPosition == position);
    }
}
