package com.brivitra.patientengagement.happeningsoon.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

/**
 * An event shown on the timeline.
 */

public interface ITimelineEvent extends Parcelable {
    /**
     * return title of timeline event
     * @param context context
     * @return title
     */
    String getTitle(Context context);

    /**
     * return dayText of timeline event
     * @param context context
     * @return dayText
     */
    String getDayText(Context context);

    /**
     * return icon of timeline event
     * @param context context
     * @return icon
     */
    Drawable getIcon(Context context);

    /**
     * return creatorName of timeline event
     * @param context context
     * @return creatorName
     */
    default String getCreatorName(Context context) {return null;}

    /**
     * return timeText of timeline event
     * @param context context
     * @return timeText
     */
    String getTimeText(Context context);

    /**
     * return subtitle of timeline event
     * @param context context
     * @return  subtitle
     */
    String getSubtitle(Context context);
}
