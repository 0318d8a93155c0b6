package com.brivitra.patientengagement.happeningsoon.interfaces;

import android.content.Context;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;

/**
 * ITimelineDelegate for set data for Timeline view
 */

public interface ITimelineDelegate extends Parcelable {
    /**
     * get sections
     * @return sections
     */
    ArrayList<TimelineSection> getSections();

    /**
     * bool value of isEventVisible
     * @param timelineEvent event
     * @return isEventVisible
     */
    Boolean isEventVisible(ITimelineEvent timelineEvent);

    /**
     * callback when event was selected
     * @param event event
     * @param componentHost componentHost
     */
    void onEventSelected(ITimelineEvent event, IComponentHost componentHost);

    /**
     * show confirmation from UI runnable
     * @param okCallback okCallback
     * @param cancelCallback cancelCallback
     * @param context context
     */
    void showConfirmation(Runnable okCallback, Runnable cancelCallback, Context context);
}
