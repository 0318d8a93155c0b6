/*
 * Caches one LiveData per video key inside each view model and keeps the collapsed and watched
 * keys in static sets that all instances share for the life of the process. getVideoResponse
 * creates the LiveData and starts the Videos/GetVideo request. When the request completes, it
 * stamps the response with its key and collapsed state before publishing it.
 */
package com.brivitra.patientengagement.core.model;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads the how-to videos by key and remembers which video cards the user collapsed or watched.
 */
public class VideoResponseViewModel extends ViewModel {
    private static final String TAG = "VideoResponseViewModel";

    /**
     * These sets are static and touched only through methods synchronized on the class, so every
     * view model sees the same keys. Nothing here ever clears them.
     */
    private static final Set<String> collapsedVideos = new HashSet<>();
    private static final Set<String> watchedVideos = new HashSet<>();

    /**
     * Held per instance without synchronization, and entries are never removed, so each key is
     * requested at most once per view model.
     */
    private final Map<String, MutableLiveData<VideoResponse>> videoResponses = new HashMap<>();

    public static synchronized void setVideoCollapsed(String videoKey) {
        collapsedVideos.add(videoKey);
    }

    public static synchronized void setVideoWatched(String videoKey) {
        watchedVideos.add(videoKey);
    }

    static synchronized boolean isVideoCollapsed(String videoKey) {
        return collapsedVideos.contains(videoKey);
    }

    public static void logVideoLaunched(String videoKey) {
        Log.i(TAG, "Video launched: " + videoKey);
    }

    /**
     * Viewing also marks the key as watched, while launching only logs.
     */
    public static void logVideoViewed(String videoKey) {
        setVideoWatched(videoKey);
        Log.i(TAG, "Video viewed: " + videoKey);
    }

    /**
     * The video for the key, loaded from the server once per view model. The value stays null when the
     * organization has no video for the key.
     */
    public LiveData<VideoResponse> getVideoResponse(UserContext userContext, final String videoKey) {
        // A repeat call returns the cached LiveData even if the earlier load failed, so a failed
        // key is not retried in this view model.
        MutableLiveData<VideoResponse> liveData = videoResponses.get(videoKey);
        if (liveData != null) {
            return liveData;
        }
        final MutableLiveData<VideoResponse> newLiveData = new MutableLiveData<>();
        // The entry is registered before the null check, so a call without a user context caches
        // an empty LiveData. Later calls that do have a context get that same LiveData and never
        // load.
        videoResponses.put(videoKey, newLiveData);
        if (userContext == null) {
            return newLiveData;
        }
        WebService<VideoResponse> service = WebServiceRequestFactory.createService(userContext, "2019", "Videos/GetVideo", VideoResponse.class);
        service.addParameter("VideoKey", videoKey);
        service.setCompleteListener(new OnWebServiceCompleteListener<VideoResponse>() {
            @Override
            public void onWebServiceComplete(VideoResponse response) {
                response.setVideoKey(videoKey);
                // The collapsed set is read at completion time, so a collapse recorded while the
                // request ran is reflected.
                response.setCollapsed(isVideoCollapsed(videoKey));
                newLiveData.setValue(response);
            }
        });
        service.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // An error publishes null, so observers see a failure the same way as a value that
                // was never set.
                newLiveData.setValue(null);
            }
        });
        service.run();
        return newLiveData;
    }
}
