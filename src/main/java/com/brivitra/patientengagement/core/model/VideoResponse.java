/*
 * Gson fills VideoId and VideoUrl from the server. The key and collapsed state are transient, so
 * they are never serialized. They are set through package-private setters that
 * VideoResponseViewModel calls after loading.
 */
package com.brivitra.patientengagement.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A how-to video the organization offers for a video key, with whether the user has collapsed its card.
 */
public class VideoResponse {

    @SerializedName("VideoId")
    private String videoId;

    @SerializedName("VideoUrl")
    private String videoUrl;

    private transient String videoKey;

    /**
     * This is copied from the view model's collapsed set when the response arrives, so later
     * collapses do not change it.
     */
    private transient boolean collapsed;

    public String getVideoId() {
        return videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoKey() {
        return videoKey;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    void setVideoKey(String videoKey) {
        this.videoKey = videoKey;
    }

    void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}
