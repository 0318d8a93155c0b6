/*
 * Builds an intent that opens this player on a video file on disk. showFile plays the file centred
 * on the screen, with the platform's play, pause and seek controls, and playback starts as soon as
 * the view is set up.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a video.
 */
public class VideoPlayerActivity extends MediaViewerActivity {

    /**
     * @param filePath the path of the video file
     * @param allowSave true to let the user save the video to the device
     * @param allowShare true to let the user share the video
     * @param documentId the ID of the document, for the audit of its viewing
     */
    public static Intent createIntentWithOptions(Context context, String filePath, boolean allowSave, boolean allowShare, String documentId) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_ALLOW_SAVE, allowSave);
        intent.putExtra(EXTRA_ALLOW_SHARE, allowShare);
        intent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        return intent;
    }

    @Override
    protected void showFile(File file) {
        FrameLayout container = new FrameLayout(this);
        VideoView videoView = new VideoView(this);
        // A matched width with wrap-content height and centre gravity puts the video in the
        // vertical middle of the screen.
        container.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(container);

        MediaController controller = new MediaController(this);
        // The controller is anchored to the video view so its bar is drawn over the video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.fromFile(file));
        videoView.start();
    }
}
