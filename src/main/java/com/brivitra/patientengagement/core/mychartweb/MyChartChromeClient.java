/*
 * Extends the WebView's chrome client for the hosting fragment to handle file uploads, geolocation
 * prompts and before-unload dialogs. An upload starts in onShowFileChooser, which stores the
 * WebView's callback and accept types, then lets a bridging component or the fragment's type
 * selection take over. getUploadIntent builds the intent for the chosen type, and
 * onFileUploadActivityFinished routes the result into onFileReceived or cancelUpload, each of
 * which answers the callback and clears the pending state. Geolocation prompts store the origin
 * and callback and launch a location permission request, whose result grants access only if every
 * permission was granted.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IWebUploadComponentAPI;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.util.Map;
import java.util.Set;

/**
 * A {@link WebChromeClient} which handles file uploads, geolocation permission prompts and "before unload" dialogs
 */
public class MyChartChromeClient<WebFragment extends Fragment & FileUtil.FileChooserTypeSelectionListener> extends WebChromeClient {

    /**
     * Gives the context for intents and toasts and the activity for the permission launcher. It is
     * also where type selection is shown.
     */
    private final WebFragment _webFragment;
    /**
     * Built in the constructor, so its launcher registration happens when this client is created.
     */
    private final GeolocationPermissions _geolocationPermissions;

    /**
     * This is the pending answer for the WebView's current chooser request. It is cleared right
     * after being answered so one request never gets two answers.
     */
    @Nullable
    private ValueCallback<Uri[]> _uploadFilePathCallback;
    /**
     * The accept types of the latest chooser request, which the image and video chooser intents
     * are filtered by.
     */
    @Nullable
    private String[] _requestedFileTypes;
    /**
     * The location a capture intent writes to. onFileReceived returns it for the taker types,
     * because their result intent carries no data for it.
     */
    @Nullable
    private Uri _tempMediaUri;

    /**
     * Pairs the permission launcher with the origin and callback of the latest prompt, and a new
     * prompt overwrites both.
     */
    private class GeolocationPermissions {
        @Nullable
        private ActivityResultLauncher<String[]> permissionLauncher;
        @Nullable
        private String origin = null;
        @Nullable
        private Callback callback = null;

        /**
         * When registration is skipped, permissionLauncher stays null and
         * onGeolocationPermissionsShowPrompt requests nothing.
         */
        GeolocationPermissions() {
            // The launcher can only be registered while the activity has not yet reached STARTED
            if (_webFragment != null && _webFragment.getActivity() != null && !_webFragment.getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                permissionLauncher = _webFragment.getActivity().registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        result -> handlePermissionResult(result)
                );
            }
        }

        private boolean isEntryGranted(Map.Entry<String, Boolean> entry) {
            return entry.getValue();
        }

        /**
         * With no stored prompt, the result is ignored. Passing false as the third argument means
         * the WebView does not remember the decision for the origin.
         */
        private void handlePermissionResult(Map<String, Boolean> permissions) {
            if (origin == null || callback == null) {
                return;
            }

            // An empty map counts as denial. For example, fine location granted with coarse
            // location refused gives denial, because allMatch needs every entry to be true.
            if (permissions.size() > 0 && permissions.entrySet()
                    .stream()
                    .allMatch((entry) -> isEntryGranted(entry))) {
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Must be constructed before the fragment's activity reaches STARTED, or geolocation prompts
     * will not request permission.
     */
    public MyChartChromeClient(WebFragment webFragment) {
        _webFragment = webFragment;
        _geolocationPermissions = new GeolocationPermissions();
    }

    /**
     * An empty array tells the WebView that no file was chosen. Because the callback is nulled,
     * later calls don't answer again, and they only clear the types.
     */
    public void cancelUpload() {
        if (_uploadFilePathCallback != null) {
            _uploadFilePathCallback.onReceiveValue(new Uri[]{});
            _uploadFilePathCallback = null;
        }
        _requestedFileTypes = null;
    }

    /**
     * Function that returns an {@link Intent} that can be used to launch the
     * activity used to upload a file.
     *
     * @param fileChooserType lets you choose whether you want to request an existing photo/video or take a new one
     */
    public Intent getUploadIntent(FileChooserType fileChooserType) {
        // Without a context, no intent is built and the pending callback is left as is.
        Context context = _webFragment.getContext();
        if (context == null) {
            return null;
        }

        switch (fileChooserType) {
            case ImageTaker:
                // If no temp URI can be created, the pending upload is cancelled and the method
                // falls through to return null.
                _tempMediaUri = FileUtil.createTempImageUri(context);
                if (_tempMediaUri != null) {
                    return FileUtil.createImageCaptureIntent(_tempMediaUri);
                } else {
                    cancelUpload();
                }
                break;
            case ImageChooser:
                return FileUtil.createImageChooserIntent(_requestedFileTypes);
            case VideoTaker:
                _tempMediaUri = FileUtil.createTempVideoUri(context);
                if (_tempMediaUri != null) {
                    return FileUtil.createVideoCaptureIntent(_tempMediaUri);
                } else {
                    cancelUpload();
                }
                break;
            case VideoChooser:
                return FileUtil.createVideoChooserIntent(_requestedFileTypes);
            case FileChooser:
                // The generic content chooser does not use the requested accept types.
                return FileUtil.createGetContentIntent();
        }

        return null;
    }

    /**
     * Method that should be called when receiving a response to an upload request
     * to perform the upload
     *
     * @param fileChooserType the type of file that was returned
     * @param resultIntent    the intent of the file that was received
     */
    void onFileReceived(FileChooserType fileChooserType, Intent resultIntent) {
        // Results that arrive after the callback has already been answered or cancelled only show
        // an error toast.
        if (_uploadFilePathCallback == null) {
            Toast.makeText(_webFragment.getContext(), R.string.wp_core_filechooser_attachmenterror, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri fileUri = null;
        // Taker types always use _tempMediaUri, even if resultIntent has data. The other types use
        // the intent's data, and they fall back to an empty answer if it is missing.
        if (fileChooserType == FileChooserType.ImageTaker || fileChooserType == FileChooserType.VideoTaker) {
            fileUri = _tempMediaUri;
        } else if (resultIntent != null) {
            fileUri = resultIntent.getData();
        }

        if (fileUri != null) {
            _uploadFilePathCallback.onReceiveValue(new Uri[]{fileUri});
        } else {
            _uploadFilePathCallback.onReceiveValue(new Uri[]{});
        }

        _uploadFilePathCallback = null;

        _requestedFileTypes = null;
    }

    /**
     * Function that should be called when returning from an upload activity request to
     * determine what actions the web view should take
     */
    public void onFileUploadActivityFinished(ActivityResult activityResult, FileChooserType fileChooserType) {
        // A cancelled or failed activity, or an unknown chooser type, answers the WebView with no
        // files.
        if (fileChooserType == null || activityResult.getResultCode() != Activity.RESULT_OK) {
            cancelUpload();
        } else {
            onFileReceived(fileChooserType, activityResult.getData());
        }
    }

    /**
     * Cancels the "before unload" event so that no "discard changes?" dialog is shown
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // suppresses the "Discard Changes?" dialog
        result.cancel();

        // Returning true tells the WebView the client handled the dialog, so it shows none itself.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, Callback callback) {
        // Each prompt replaces the stored origin and callback, so only the most recent prompt gets
        // the permission result.
        if (_webFragment != null && _webFragment.getContext() != null
                && _geolocationPermissions.permissionLauncher != null) {

            _geolocationPermissions.origin = origin;
            _geolocationPermissions.callback = callback;

            PermissionUtil.Companion.requestPermission(_webFragment.getContext(),
                    PermissionGroup.LOCATION,
                    _geolocationPermissions.permissionLauncher);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning false leaves the WebView's request unhandled, and the callback is not kept.
        if (_webFragment.getContext() == null) {
            return false;
        }

        _uploadFilePathCallback = filePathCallback;

        // A null accept-types array drops the callback and declines the request, while an empty
        // array continues.
        _requestedFileTypes = fileChooserParams.getAcceptTypes();
        if (_requestedFileTypes == null) {
            _uploadFilePathCallback = null;
            return false;
        }

        // An optional bridging component gets the first chance. If it accepts, it owns the
        // callback and this client's stored copy is not used by it.
        IWebUploadComponentAPI webUploadComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.WebUploadBridging, IWebUploadComponentAPI.class);

        if (webUploadComponentAPI != null && webUploadComponentAPI.handleFileChooser(_webFragment.getActivity(), _uploadFilePathCallback, _requestedFileTypes)) {
            return true;
        }

        // Otherwise the user picks among the chooser types the accept types allow, and the choice
        // is expected to lead to getUploadIntent and later onFileUploadActivityFinished.
        Set<FileChooserType> allowedFileChooserTypes = FileUtil.getAllowedTypes(_requestedFileTypes);
        FileUtil.showTypeSelectionForFragment(_webFragment, allowedFileChooserTypes);

        return true;
    }

}
