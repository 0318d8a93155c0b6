package com.brivitra.patientengagement.core.component;

import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

/**
 * Lets web content's file chooser requests be handled by this component.
 */
public interface IWebUploadComponentAPI extends IComponentAPI{

    /**
     * Handles a file choice request
     * @param activity The activity on which the component is being used
     * @param filePathCallback A callback that receives the chosen files
     * @param acceptTypes The accepted types
     * @return A boolean representing if the request is handled
     */
    public boolean handleFileChooser(FragmentActivity activity, ValueCallback<Uri[]> filePathCallback, String[] acceptTypes);
}
