/*
 * Binds one web server row of a list. It looks up or creates a holder of the row's child views,
 * which is kept as the view's tag. It then fills in the name, brand name and accessibility text,
 * and sets the delete and drag controls, the enabled state and the visibility from the edit mode
 * and selected organization id that the owner sets. A banner bitmap already cached on the server
 * is shown at once. Otherwise a loading view is shown while the image downloads, and the result is
 * applied only if the row's holder still carries that server's image handle, because rows are
 * reused while downloads run.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.WebServerView;

/**
 * Shared logic to bind a new web server to the view.
 */
public class WebServerItemViewBinder
{
    /**
     * Set by the owning adapter; in edit mode every row except the pinned first one shows its
     * delete and drag controls.
     */
    private boolean editMode;
    /**
     * Organization id of the row to hide; bindItem draws the matching row INVISIBLE, so it keeps
     * its space in the list.
     */
    private String selectedOrgId = "";

    /**
     * Child views of one row, found once and stored as the row's tag so that later binds of a
     * reused view skip the lookups.
     */
    private static class ItemViewHolder
    {
        ImageView banner;
        View loadingView;
        View deleteView;
        View draggableView;
        TextView nameView;
        TextView titleView;
        /**
         * Image handle of the server last bound to this row; a finished banner download is applied
         * only while this still equals the handle of the server it was requested for.
         */
        String imageHandle;
    }

    /**
     * Each call resets every field of the row, since the view may have shown another server
     * before; position decides whether this is the pinned first row.
     */
    public void bindItem(int position, View convertView, WebServer webServer)
    {
        // Build the view.
        ItemViewHolder itemViewHolder = getOrCreateViewHolder(convertView, webServer);

        // Set the UI Elements visibilities.
        // Check for the brand server at the first position; its delete and drag controls are hidden.
        boolean showViewHolder = true;
        // Pinned when the app is branded, or when it is not and the custom server type is
        // CUSTOM_SERVER_WEBSERVER; WebServerListAdapter repeats the same test in moveItem and
        // bindView, so all three must change together.
        if ((MyChartManager.isBrandedApp() && position == 0) || (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER && position == 0))
        {
            showViewHolder = false;
        }

        // A banner cached on the server by an earlier download is shown directly, with no request.
        if (webServer.getLoginBanner() != null)
        {
            showBanner(itemViewHolder.loadingView, itemViewHolder.banner, webServer.getLoginBanner());
        }
        else
        {
            // The loading state hides the banner first, so a reused row never keeps showing the
            // previous server's image while this one downloads.
            showBannerLoading(itemViewHolder);
            loadBanner(convertView, itemViewHolder.loadingView, itemViewHolder.banner, webServer);
        }
        itemViewHolder.titleView.setText(webServer.getMyChartBrandName());
        itemViewHolder.nameView.setText(webServer.getName());
        convertView.setContentDescription(convertView.getContext().getString(R.string.wp_webservers_organizationcelldescription, webServer.getName(), webServer.getMyChartBrandName()));
        itemViewHolder.deleteView.setContentDescription(convertView.getContext().getString(R.string.wp_prelogin_delete_organization_accessibility_text, webServer.getMyChartBrandName()));
        // INVISIBLE rather than GONE keeps the space of these controls, so the row layout does not
        // shift between modes.
        itemViewHolder.deleteView.setVisibility(isEditMode() && showViewHolder ? View.VISIBLE : View.INVISIBLE);
        itemViewHolder.draggableView.setVisibility(isEditMode() && showViewHolder ? View.VISIBLE : View.INVISIBLE);
        // Outside edit mode every row is re-enabled, which also undoes a disable left by an
        // earlier bind of this reused view.
        if (isEditMode() && !showViewHolder)
        {
            convertView.setEnabled(false);
        }
        else
        {
            convertView.setEnabled(true);
        }
        // The selected organization's row stays in place but is not drawn.
        convertView.setVisibility(webServer.getOrgId().equals(selectedOrgId) ? View.INVISIBLE : View.VISIBLE);
    }

    public void showBannerLoading(ItemViewHolder holder)
    {
        holder.banner.setVisibility(View.INVISIBLE);
        holder.loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The callbacks read the holder from parentView's tag when they complete, not when the request
     * is made, which is how they detect a row that was rebound meanwhile.
     */
    protected void loadBanner(final View parentView, final View loadingView, final ImageView banner, final WebServer webServer)
    {
        // Show loading view.
        loadingView.setVisibility(View.VISIBLE);

        // Load image.
        final WebServerView<Bitmap> bitmapView = new WebServerView<Bitmap>(parentView, webServer)
        {
            @Override
            public void onSuccess(Bitmap bitmapData)
            {
                boolean success = false;
                // Check the image handle in case the view was reused for another server while loading.
                ItemViewHolder holder = ((ItemViewHolder)parentView.getTag());
                // False if the row was rebound to another server during the download, because the
                // holder's handle then differs, and in that case the row is left untouched.
                boolean sameServer = holder != null && TextUtils.equals(holder.imageHandle, webServer.getImageHandle());
                if (bitmapData != null)
                {
                    // Cached on the server even when the row was reused, so the next bind of that
                    // server shows the banner without downloading.
                    webServer.setLoginBanner(bitmapData);

                    // Set banner image.
                    // Row views are reused, so the banner and the placeholder are applied only if
                    // the view still belongs to the server it was requested for.
                    if (sameServer && !StringUtils.isBlank(holder.imageHandle))
                    {
                        showBanner(loadingView, banner, bitmapData);
                        success = true;
                    }
                }

                // A null bitmap, or one not applied because the handle is blank, ends in the
                // placeholder, but only on a row still bound to this server.
                if(!success && sameServer)
                    showBannerPlaceholder(loadingView, banner);
            }

            @Override
            public void onError(ServiceError error)
            {
                ItemViewHolder holder = ((ItemViewHolder)parentView.getTag());
                // Same stale-row check as onSuccess; on failure the placeholder replaces the
                // loading view.
                if (holder != null && TextUtils.equals(holder.imageHandle, webServer.getImageHandle()))
                    showBannerPlaceholder(loadingView, banner);
            }
        };

        Context context = parentView.getContext();
        new CustomAsyncTask<>(bitmapView).getImage(webServer.getImageHandle(), -1,
                context.getResources().getDimensionPixelSize(R.dimen.wp_server_banner_image_height));
    }

    protected void showBanner(View loadingView, ImageView banner, Bitmap bitmapData)
    {
        banner.setImageBitmap(bitmapData);

        banner.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Hides both the banner and the loading view, leaving an empty banner area.
     */
    private void showBannerPlaceholder(View loadingView, ImageView banner)
    {
        // Show placeholder.
        banner.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    public void setSelectedOrgId(String id)
    {
        this.selectedOrgId = id;
    }

    private boolean isEditMode()
    {
        return editMode;
    }

    public void setEditMode(boolean isEditMode)
    {
        editMode = isEditMode;
    }

    /**
     * Runs at the start of every bind and creates a holder only for a view without a tag, so a row
     * view's tag must hold nothing but this holder.
     */
    private ItemViewHolder getOrCreateViewHolder(final View convertView, WebServer webServer)
    {
        // Set view for binding.
        ItemViewHolder itemViewHolder = (ItemViewHolder)convertView.getTag();
        if (itemViewHolder == null)
        {
            itemViewHolder = new ItemViewHolder();
            itemViewHolder.banner = (ImageView) convertView.findViewById(R.id.ListItem_Banner);
            itemViewHolder.deleteView = convertView.findViewById(R.id.WebServerListItem_Delete);
            itemViewHolder.draggableView = convertView.findViewById(R.id.ListItem_Draggable);
            itemViewHolder.loadingView = convertView.findViewById(R.id.WebServerListItem_Loading);
            itemViewHolder.nameView = (TextView) convertView.findViewById(R.id.WebServerListItem_Name);
            itemViewHolder.titleView = (TextView) convertView.findViewById(R.id.ListItem_Title);
            convertView.setTag(itemViewHolder);
        }

        // Save pointer to image handle in case the view is reused during the download and set.
        itemViewHolder.imageHandle = webServer.getImageHandle();
        return itemViewHolder;
    }
}
