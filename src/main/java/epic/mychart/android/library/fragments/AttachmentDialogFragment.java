/*
 * Shows a titled list of attachment choices built from four boolean arguments, and turns a tapped
 * row into a permission request for the camera or storage group. newInstance packs the flags into
 * the fragment's arguments. onCreateDialog reads them back and fills the visible rows and the
 * options array in the same order, so the click handler can look up the tapped index in that
 * array. The hosting context must implement AttachmentListener, which supplies a permission
 * callback for each action and hears about cancellation; the reference is held from onAttach until
 * onDetach.
 */
package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A Class to help creating attachments
 */
public class AttachmentDialogFragment extends DialogFragment {
    /**
     * None fills the slots of the options array that no visible row uses, and the click switch has
     * no case for it.
     */
    public enum AttachmentOption {ImagePick, ImageTake, VideoPick, VideoTake, FilePick, None}

    private AttachmentListener listener;
    /**
     * Maps each dialog row index to the action it starts. The five slots fit the most rows
     * onCreateDialog can add: two for image, two for video and one for file. The array is
     * rewritten from index 0 each time the dialog is built.
     */
    private final AttachmentOption[] options = new AttachmentOption[]{AttachmentOption.None, AttachmentOption.None, AttachmentOption.None, AttachmentOption.None, AttachmentOption.None};

    /**
     * Instantiate an attachment dialog fragment
     *
     * @param canCapture Can the current device can take image or video
     * @param allowImage True, if we wish to allow the user to select images
     * @param allowVideo True if we wish to allow the user to select video
     * @param allowFile  True if we want to allow the user to select a file
     */
    public static AttachmentDialogFragment newInstance(boolean canCapture, boolean allowImage, boolean allowVideo, boolean allowFile) {
        AttachmentDialogFragment frag = new AttachmentDialogFragment();
        // The flags go in the arguments bundle rather than in fields, so they are still there when
        // the system recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean("canCapture", canCapture);
        args.putBoolean("allowImage", allowImage);
        args.putBoolean("allowVideo", allowVideo);
        args.putBoolean("allowFile", allowFile);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host doesn't implement AttachmentListener, because the cancel
        // handler and every click path call into listener without a null check.
        if (context instanceof AttachmentListener)
            listener = (AttachmentListener) context;
        else
            throw new ClassCastException(context.toString() + " must implement " + AttachmentListener.class.getName());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only a cancel, such as a back press, reaches here; picking a row dismisses the dialog
        // without a cancel.
        listener.onCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing flag reads as false, so its rows are left out.
        boolean canCapture = getArguments().getBoolean("canCapture", false);
        boolean allowImage = getArguments().getBoolean("allowImage", false);
        boolean allowVideo = getArguments().getBoolean("allowVideo", false);
        boolean allowFile = getArguments().getBoolean("allowFile", false);

        // Shadows the options field: this list holds the row labels, while this.options holds the
        // matching action at the same index.
        List<CharSequence> options = new ArrayList<>();
        int count = 0;
        // The order of these checks fixes the row order. Example: canCapture false, allowImage
        // true, allowVideo false and allowFile true give the rows choose photo, then choose
        // document. That makes options[0] ImagePick and options[1] FilePick, and the rest stay
        // None.
        if (canCapture && allowImage) {
            options.add(getString(R.string.wp_attach_addmenuphoto));
            this.options[count++] = AttachmentOption.ImageTake;
        }
        // Capture rows need canCapture plus the media flag, while pick rows need only the media
        // flag.
        if (allowImage) {
            options.add(getString(R.string.wp_attach_addmenuchoosephoto));
            this.options[count++] = AttachmentOption.ImagePick;
        }
        if (canCapture && allowVideo) {
            options.add(getString(R.string.wp_attach_addmenuvideo));
            this.options[count++] = AttachmentOption.VideoTake;
        }
        if (allowVideo) {
            options.add(getString(R.string.wp_attach_addmenuchoosevideo));
            this.options[count++] = AttachmentOption.VideoPick;
        }
        if (allowFile) {
            options.add(getString(R.string.wp_attach_addmenuchooserdocument));
            this.options[count++] = AttachmentOption.FilePick;
        }

        CharSequence[] optionArray = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.wp_attach_addmenutitle).setItems(optionArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, and it is valid for this.options because both
                // were filled together; in the example above, tapping row 1 starts FilePick.
                switch (AttachmentDialogFragment.this.options[which]) {
                    // Each case asks for one permission group with its own error title and
                    // message, and passes the listener's callback for that action. The host
                    // activity must be a MyChartActivity, or the cast throws.
                    case ImageTake:
                        // Take a photo
                        PermissionUtil.requestPermissionsWithDialog((MyChartActivity) getActivity(), PermissionGroup.CAMERA, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_photo_error_title, R.string.wp_permissions_photo_take_error_message, listener.getPhotoTakePermission());
                        break;
                    case ImagePick:
                        // Pick an image
                        // Check storage permissions for pick photo action
                        PermissionUtil.requestPermissionsWithDialog((MyChartActivity) getActivity(), PermissionGroup.STORAGE, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_photo_select_error_title, R.string.wp_permissions_photo_select_error_message, listener.getPhotoPickPermission());
                        break;
                    case VideoTake:
                        // Take a video
                        PermissionUtil.requestPermissionsWithDialog((MyChartActivity) getActivity(), PermissionGroup.CAMERA, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_video_error_title, R.string.wp_permissions_video_error_message, listener.getVideoTakePermission());
                        break;
                    case VideoPick:
                        // Pick a video
                        // Check storage permissions for pick video action
                        PermissionUtil.requestPermissionsWithDialog((MyChartActivity) getActivity(), PermissionGroup.STORAGE, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_video_select_error_title, R.string.wp_permissions_video_select_error_message, listener.getVideoPickPermission());
                        break;
                    case FilePick:
                        // Pick a file
                        PermissionUtil.requestPermissionsWithDialog((MyChartActivity) getActivity(), PermissionGroup.STORAGE, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_permissions_file_select_error_title, R.string.wp_permissions_file_select_error_message, listener.getFilePickPermission());
                        break;
                }
            }
        });

        return dialogBuilder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the host be released once the fragment is detached.
        if (listener != null)
            listener = null;
    }


    /**
     * Listens for an attachment selections being made by the user
     */
    public interface AttachmentListener {
        PermissionUtil.PermissionDeniedListener getPhotoPickPermission();

        PermissionUtil.PermissionDeniedListener getVideoTakePermission();

        PermissionUtil.PermissionDeniedListener getVideoPickPermission();

        PermissionUtil.PermissionDeniedListener getPhotoTakePermission();

        PermissionUtil.PermissionDeniedListener getFilePickPermission();

        void onCancelled();
    }
}
