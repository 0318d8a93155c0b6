/*
 * Produces a placeholder item whose picture depends on an organization feature. With
 * HP_REMOVE_FUN_ICONS available, the configured icon key is resolved as a drawable resource name,
 * or 0 is returned if there is none. Otherwise a picture is drawn at random, without replacement,
 * from a static pool shared by every instance and refilled once it is empty, so consecutive items
 * differ until all nine have been used. Each instance caches its pick, so rebinding the same item
 * shows the same picture.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A FeedItem that is used when there are no FeedItems in the actual feed.
 */
public class ZeroStateFeedItem extends FeedItem {
    /**
     * The nine pictures that make up a full round of the pool.
     */
    private static int[] ZERO_STATE_DRAWABLES = new int[] {R.drawable.healthfeed_zerostateboat, R.drawable.healthfeed_zerostateglasses,
            R.drawable.healthfeed_zerostatehelicopter, R.drawable.healthfeed_zerostatehotairballoon, R.drawable.healthfeed_zerostatekite,
            R.drawable.healthfeed_zerostateplant, R.drawable.healthfeed_zerostatestar, R.drawable.healthfeed_zerostatesubmarine, R.drawable.healthfeed_zerostatesun};
    /**
     * Created lazily and shared by all instances; it holds the pictures not yet handed out in the
     * current round.
     */
    private static List<Integer> imageIdsRemaining;
    /**
     * 0 means no picture has been picked yet; Android resource IDs are never 0, so it works as a
     * marker.
     */
    private int _zeroStateDrawableId = 0;

    private String _zeroStateIconKey;

    public int getDrawableId(Context context) {
        IPEOrganization org = ContextProvider.getInstance().createOrganizationContext().getOrganization();
        // Builds a user context from the first user of the organization context; an empty user
        // list would throw here.
        UserContext curUserContext = ContextProvider.getInstance().createUserContext(org, ContextProvider.getInstance().createOrganizationContext().getUsers().get(0));
        // This branch bypasses both the cache and the pool, so the key is resolved again on each
        // call.
        if (curUserContext.getOrganization().isFeatureAvailable(SupportedFeature.HP_REMOVE_FUN_ICONS)) {
            if (!StringUtils.isBlank(getZeroStateIconKey())) {
                // getIdentifier returns 0 when no drawable has that name, so an unknown key and a
                // blank key both give 0.
                return context.getResources().getIdentifier(getZeroStateIconKey(), "drawable", context.getPackageName());
            } else {
                return 0;
            }
        }
        if (_zeroStateDrawableId == 0) {
            if (imageIdsRemaining == null || imageIdsRemaining.size() == 0) {
                refillImageIdList();
            }

            // For example, after three items have picked, 6 IDs remain, so the index falls in 0 to
            // 5; the tenth pick finds the list empty and refills it first.
            int index = new Random().nextInt(imageIdsRemaining.size());
            _zeroStateDrawableId = imageIdsRemaining.get(index);
            // remove(int) removes by position, which matches how the entry was chosen.
            imageIdsRemaining.remove(index);
        }
        return _zeroStateDrawableId;
    }

    private static void refillImageIdList() {
        // Allocates a fresh list holding all nine IDs for the next round.
        imageIdsRemaining = new ArrayList<Integer>();
        for (int drawableId : ZERO_STATE_DRAWABLES) {
            imageIdsRemaining.add(drawableId);
        }
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_zero_state;
    }

    public String getZeroStateIconKey() {
        return _zeroStateIconKey;
    }

    public ZeroStateFeedItem() {
        super();
    }

    /**
     * The key is only consulted when the feature flag is on.
     */
    public ZeroStateFeedItem(String zeroStateIconKey) {
        this._zeroStateIconKey = zeroStateIconKey;
    }
}
