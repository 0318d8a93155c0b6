/*
 * Lets the user edit a photo, a nickname and a color for each patient, with one card per patient
 * in a vertical container. Edits are tracked in three sets of patient indices and in arrays
 * indexed by patient index, and both are kept in saved state and on the retained instance. A new
 * photo comes from a dialog, then the file chooser, then the camera (request 1) or gallery
 * (request 2), then an optional crop (request 3); temporary file locations are kept in preferences
 * and externalFileMap. Save sends one request per changed field and finishes the host activity
 * once every callback reports success. The host must implement PersonalizeListener, which receives
 * the changed indices.
 */
package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.customobjects.StoredFile;
import epic.mychart.android.library.custominterfaces.FileRetrievalListener;
import epic.mychart.android.library.dialogs.LoadingDialogBuilder;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Personalize screen.  This fragment allows the user to add/remove a photo, set a nickname and set a background color for a patient.
 */
public class LegacyPersonalizeFragment extends MyChartFragment implements View.OnClickListener, DialogInterface.OnClickListener, FileUtil.FileChooserTypeSelectionListener {
    /**
     * Each set holds patient indices whose field was edited since the last successful save. An
     * index appears at most once per set, so a patient with several edits to one field sends one
     * request for it.
     */
    private final Set<Integer> nicknameChangedIds = new HashSet<>(SessionStore.getPatientAccessCount());
    private final Set<Integer> imageChangedIds = new HashSet<>(SessionStore.getPatientAccessCount());
    private final Set<Integer> colorChangedIds = new HashSet<>(SessionStore.getPatientAccessCount());

    /**
     * Whether the photo options dialog was attached when state was saved; onStart reads it to show
     * the dialog again.
     */
    private boolean isDialogAdded = false;
    /**
     * Whether the progress dialog was attached when state was saved; onStart reads it to show the
     * dialog again.
     */
    private boolean isProgressAdded = false;
    private boolean finishAfterSave = false;
    /**
     * Set by any failing callback and read only when the last callback of a save arrives.
     */
    private boolean saveFailed = false;

    /**
     * Card order in the container follows this list.
     */
    private ArrayList<PatientAccess> patientAccesses;
    /**
     * Indexed by patient index. A null slot means no new photo was picked; Uri.EMPTY means the
     * photo was deleted.
     */
    private Uri[] newImages;
    /**
     * View ids given to each nickname field, indexed by patient index. A zero means no id has been
     * generated yet.
     */
    private int[] nicknameIds;
    /**
     * Holds the cards; the child at position N is read as the card of patient index N by
     * getNickname, setPatientPhoto and onColorSwatchSelected.
     */
    private LinearLayout container;
    /**
     * The patient whose photo button was tapped, kept in saved state because the camera, gallery
     * and crop results arrive after the dialog is gone.
     */
    private PatientAccess selectedPatient;
    /**
     * Selected color position per patient index. The same position selects the swatch in the grid
     * and is passed to DensityUtil.getColorForIndex.
     */
    private int[] colorIndices;

    /**
     * Keyed by the Uri string of a temporary file, so the file can be found again after the camera
     * returns. The map is saved in the instance state, which lets it outlive recreation.
     */
    private HashMap<String, StoredFile> externalFileMap = new HashMap<>();

    /**
     * The photo options dialog, found again by its tag after recreation.
     */
    private RetainedDialogFragment dialogFragment;

    /**
     * Number of save requests sent in the current save. Each photo, nickname and color change
     * counts as one request, so a patient with all three counts three.
     */
    private int pendingSaveCount;
    /**
     * Incremented from request callbacks. An AtomicInteger is used so that exactly one callback
     * sees the count equal pendingSaveCount.
     */
    private final AtomicInteger savedCount = new AtomicInteger();
    private RetainedDialogFragment progressFragment;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private PersonalizeListener listener;
    /**
     * Decides whether the take-photo option is offered, and with it the positions of the other
     * options.
     */
    boolean canTakePhoto;
    /**
     * The labels both fill the options dialog and identify the clicked option by text in onClick.
     */
    private String takePhotoLabel;
    private String chooseFromGalleryLabel;
    private String deletePhotoLabel;
    /**
     * Set when the options dialog opens; it must still hold when onClick rebuilds the option list.
     */
    boolean hasExistingPhoto;

    /**
     * Caches the child views of one patient card. It is stored as a tag on the card root so each
     * card is searched with findViewById only once.
     */
    private static class PatientItemHolder {
        private final ImageView photo;
        private final View addButton;
        private final Button editButton;
        private final TextView nicknameView;
        private final SmartGridLayout colorsGrid;
        private final TextView colorLabel;
        private final RelativeLayout warningLayout;
        private final TextView expiresView;
        private final TextView patientNameView;
        private final TextView selfProxyView;

        private PatientItemHolder(View root) {
            this.photo = root.findViewById(R.id.wp_fragment_personalize_item_ptphoto);
            this.addButton = root.findViewById(R.id.wp_fragment_personalize_item_btnadd);
            this.editButton = root.findViewById(R.id.wp_fragment_personalize_item_btnedit);
            this.nicknameView = root.findViewById(R.id.wp_fragment_personalize_item_nickname);
            this.patientNameView = root.findViewById(R.id.wp_fragment_personalize_item_patientname);
            this.selfProxyView = root.findViewById(R.id.wp_fragment_personalize_item_selfproxymessage);
            this.colorsGrid = root.findViewById(R.id.wp_fragment_personalize_item_colors);
            this.colorLabel = root.findViewById(R.id.wp_fragment_personalize_item_colorlabel);
            this.warningLayout = root.findViewById(R.id.wp_patient_access_warning);
            this.expiresView = root.findViewById(R.id.wp_patient_access_expires_text);
        }

        /**
         * The first call stores the new holder under wp_key_tag_viewholder, and later calls on the
         * same root return that same instance.
         */
        private static PatientItemHolder createOrGetHolder(View root) {
            PatientItemHolder holder = (PatientItemHolder) root.getTag(R.id.wp_key_tag_viewholder);

            if (holder == null) {
                holder = new PatientItemHolder(root);
                root.setTag(R.id.wp_key_tag_viewholder, holder);
            }

            return holder;
        }
    }

    /**
     * The host receives the indices of every patient with a saved photo, nickname or color change.
     */
    public interface PersonalizeListener {
        void onPersonalizeSaved(HashSet<Integer> changedIndices);
    }

    /**
     * Sends one request per changed field and shows a progress dialog until every callback has
     * reported back. When nothing changed, the activity finishes at once and no request is sent.
     */
    private void savePersonalizations() {
        // Reset before any request is sent, so a failure from an earlier save does not mark this
        // save as failed.
        saveFailed = false;
        // For example, a new nickname and color for patient 0 plus a new photo for patient 2 give
        // 1 + 1 + 1 = 3 requests.
        pendingSaveCount = colorChangedIds.size() + nicknameChangedIds.size() + imageChangedIds.size();
        // The count restarts at zero so callbacks from this save count only this save.
        savedCount.set(0);

        // With zero pending requests no callback would ever reach the count, so the activity must
        // finish here or the screen would stay open.
        if (pendingSaveCount == 0) {
            getActivity().finish();
            return;
        }

        // The dialog is shown before the first request is sent.
        showProgressDialog();

        // One callback serves every photo request. Success and failure both count toward the
        // total, so the last response always ends the save.
        PersonalizeRequests.PhotoCallback photoCallback = new PersonalizeRequests.PhotoCallback() {
            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveTaskFinished();
            }

            @Override
            public void onSucceeded() {
                onSaveTaskFinished();
            }
        };

        // The slot in newImages may be Uri.EMPTY when the photo was deleted.
        for (int patientIndex : imageChangedIds) {
            // The patient comes from the session store by index, not from patientAccesses.
            PatientAccess patient = SessionStore.getPatientAccess(patientIndex);
            Uri photo = newImages[patientIndex];
            PersonalizeRequests.setPatientPhoto(getContext(), patient, photo, photoCallback);
        }

        // Nickname requests count toward the same total as photos and colors.
        PersonalizeRequests.NameCallback nameCallback = new PersonalizeRequests.NameCallback() {
            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveTaskFinished();
            }

            @Override
            public void onSucceeded() {
                onSaveTaskFinished();
            }
        };

        for (int patientIndex : nicknameChangedIds) {
            PatientAccess patient = SessionStore.getPatientAccess(patientIndex);
            // A blank nickname falls back to the patient name, cut to 20 characters.
            String newName = getNickname(patientIndex);
            // newName is sent even when it is the unchanged nickname, because any text change put
            // the index in the set.
            PersonalizeRequests.updateDisplayName(patient, newName, nameCallback);
        }

        // Color requests count toward the same total as photos and nicknames.
        PersonalizeRequests.ColorCallback colorCallback = new PersonalizeRequests.ColorCallback() {
            @Override
            public void onFailed() {
                saveFailed = true;
                onSaveTaskFinished();
            }

            @Override
            public void onSucceeded() {
                onSaveTaskFinished();
            }
        };

        for (int patientIndex : colorChangedIds) {
            PatientAccess patient = SessionStore.getPatientAccess(patientIndex);
            // The color index is converted to the color value before it is sent.
            int hexColor = DensityUtil.getColorForIndex(getContext(), colorIndices[patientIndex]);
            PersonalizeRequests.setPatientColorIndex(patient, hexColor, colorCallback);
        }
    }

    private void selectColorSwatch(ImageView item, int color) {
        // The selected outline drawable is tinted with the swatch's own color.
        Drawable drawable = DensityUtil.tintDrawable(getContext().getDrawable(R.drawable.wp_legacy_personalize_item_color_selected), color);
        item.setSelected(true);
        item.setImageDrawable(drawable);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_expand);
        // Fill after keeps the swatch at its expanded size when the animation ends; without it the
        // swatch would snap back to normal size.
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        // The overshoot tension of 4 makes the expand animation bounce past full size before it
        // settles.
        animation.setInterpolator(new OvershootInterpolator(4f));
        item.startAnimation(animation);
    }

    private void deselectColorSwatch(ImageView swatch, int color) {
        swatch.setImageDrawable(DensityUtil.tintDrawable(getContext().getDrawable(R.drawable.wp_legacy_personalize_item_color_unselected), color));
        swatch.setSelected(false);
        // The contract animation also keeps its end state, so an unselected swatch stays at the
        // smaller size.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_contract);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        swatch.setAnimation(anim);
    }

    /**
     * Adds one swatch per color that is not zero. Each swatch is tagged with its patient and its
     * position among the valid colors. When the color array has exactly one entry, the picker and
     * its label are hidden.
     */
    private void addColorPickers(PatientItemHolder holder, LayoutInflater inflater, PatientAccess patientAccess) {
        // The count includes array entries that do not resolve to a color.
        int colorCount = DensityUtil.getColorArray(getContext()).length();

        // With one color there is nothing to choose, so the grid and its label are hidden.
        if (colorCount == 1) {
            holder.colorsGrid.setVisibility(View.GONE);
            holder.colorLabel.setVisibility(View.GONE);
        } else {
            // Every grid cell gets the same width, taken from the button size dimension.
            holder.colorsGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_personalize_button_size)));
            TypedArray colors = DensityUtil.getColorArray(getContext());
            // Entries whose color resolves to 0 are skipped. The index tag therefore counts only
            // valid colors, while the accessibility label divides by colorCount, which still
            // includes skipped entries.
            List<Integer> validColors = new ArrayList<>(colorCount);

            for (int i = 0; i < colorCount; i++) {
                // An entry that is not a color yields the default 0 and is skipped below.
                int color = colors.getColor(i, 0);

                if (color != 0) {
                    validColors.add(color);
                }
            }

            // Only the swatch whose position equals the patient's stored index starts selected.
            int selected = colorIndices[patientAccess.getPatientIndex()];
            int index = 0;

            for (int color : validColors) {
                ImageView swatch = (ImageView) inflater.inflate(R.layout.wp_legacy_patient_preference_colorpicker,
                        holder.colorsGrid, false);
                swatch.setTag(R.id.wp_key_tag_patient, patientAccess);
                // onColorSwatchSelected reads this tag and stores it in colorIndices.
                swatch.setTag(R.id.wp_key_tag_colorindex, index);
                // onClick sends the tap to onColorSwatchSelected when the view id is
                // wp_fragment_personalize_item_color.
                swatch.setOnClickListener(this);
                // The label reads position and total, for example "2" of "8" for the second swatch
                // when there are 8 colors.
                swatch.setContentDescription(getContext().getString(R.string.wp_personalize_color_accessibility_label, String.valueOf(index + 1), String.valueOf(colorCount)));

                // No swatch starts selected when the stored index is at or past the number of
                // valid colors.
                if (index == selected) {
                    selectColorSwatch(swatch, color);
                } else {
                    deselectColorSwatch(swatch, color);
                }

                index += 1;
                holder.colorsGrid.addView(swatch);
            }
        }
    }

    /**
     * Builds one patient card and adds it to the end of the container. The container child at
     * patient index N is assumed to be that patient's card, which holds only while patientAccesses
     * is ordered by patient index.
     */
    private void addPatientItem(LinearLayout container, LayoutInflater inflater, PatientAccess patientAccess) {
        // The card is inflated with the container as parent for layout params, but it is attached
        // only by addView at the end.
        CardView item = (CardView) inflater.inflate(R.layout.wp_legacy_patient_preference_item, container, false);
        PatientItemHolder holder = PatientItemHolder.createOrGetHolder(item);
        // The slot is zero the first time a card is built for this patient.
        int generatedNickid = nicknameIds[patientAccess.getPatientIndex()];

        // A generated id is reused across recreation so the nickname view keeps the same id each
        // time the card is rebuilt.
        if (generatedNickid == 0) {
            generatedNickid = ColorUtil2.generateId(getActivity());
        }

        holder.nicknameView.setId(generatedNickid);
        // The id is written back so saved state carries it to the next rebuild.
        nicknameIds[patientAccess.getPatientIndex()] = generatedNickid;
        // Nicknames are limited to the allowed character set and to 20 characters, the same limit
        // getNickname applies to its fallback.
        holder.nicknameView.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()), new InputFilter.LengthFilter(20)});

        // When preferences cannot be edited, the nickname field is hidden and can never mark a
        // nickname change.
        if (PersonalizeRequests.canEditPreferences()) {
            holder.nicknameView.setVisibility(View.VISIBLE);
            // The stored nickname is set before the watcher is added, so this first fill marks no
            // change.
            holder.nicknameView.setText(patientAccess.getNickname());

            // Any text change marks the nickname as changed, even when the edit leaves the text
            // the same as before. This includes text restored into the view, so unsaved-change
            // detection can report a change with no real edit.
            holder.nicknameView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Adding the same index again has no effect, so one patient sends one nickname
                    // request.
                    nicknameChangedIds.add(patientAccess.getPatientIndex());
                }
            });
        } else {
            holder.nicknameView.setVisibility(View.GONE);
        }

        holder.patientNameView.setText(patientAccess.getName());
        // The message is empty when the patient has no allowed service areas, which hides the view
        // below.
        String msg = getRefusalMessage(patientAccess);

        if (!StringUtils.isBlank(msg)) {
            holder.selfProxyView.setVisibility(View.VISIBLE);
            holder.selfProxyView.setText(msg);
        } else {
            holder.selfProxyView.setVisibility(View.GONE);
        }

        IPETheme currentTheme = ContextProvider.getCurrentTheme();

        if (currentTheme != null) {
            // Without a current theme the edit button keeps its layout color.
            int tintColor = currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            holder.editButton.setTextColor(tintColor);
        }

        Bitmap bmp;

        // A photo picked but not yet saved takes priority over the stored photo.
        if (newImages[patientAccess.getPatientIndex()] != null) {
            Uri uri = newImages[patientAccess.getPatientIndex()];
            bmp = SessionUtil.getPhotoFromUri(getContext(), uri);
        } else {
            bmp = SessionUtil.getPhotoForPatientIndex(getContext(), patientAccess.getPatientIndex());
        }

        // The avatar uses the patient's current color index and nickname, and draws the chosen
        // bitmap, which may be null.
        AvatarDrawable avatar = (AvatarDrawable) DensityUtil.createAvatarDrawable(getContext(), bmp,
                DensityUtil.getColorForIndex(getContext(), colorIndices[patientAccess.getPatientIndex()]), patientAccess.getNickname());
        holder.photo.setImageDrawable(avatar);
        // The visibility uses the avatar's bitmap, so the add and edit buttons reflect whether a
        // real photo is shown.
        updatePhotoVisibility(holder, avatar.getBitmap());
        holder.addButton.setOnClickListener(this);
        holder.editButton.setOnClickListener(this);
        // Focus is cleared so no card starts with the nickname field active.
        holder.nicknameView.clearFocus();
        // Both photo buttons carry the patient, so showPhotoOptionsDialog knows which card was
        // tapped.
        holder.addButton.setTag(R.id.wp_key_tag_patient, patientAccess);
        holder.editButton.setTag(R.id.wp_key_tag_patient, patientAccess);
        addColorPickers(holder, inflater, patientAccess);

        // Only EXPIRING_SOON access shows the warning, with the access end date formatted for this
        // context.
        if (patientAccess.getStatus() == AccessStatus.EXPIRING_SOON) {
            holder.warningLayout.setVisibility(View.VISIBLE);
            holder.expiresView.setText(getContext().getString(R.string.wp_personalize_access_expiration_message, patientAccess.getFormattedTillDate(getContext())));
        } else {
            holder.warningLayout.setVisibility(View.GONE);
        }

        container.addView(item);
    }

    /**
     * The progress dialog is created once and reused. It cannot be cancelled, so it stays until
     * every save callback has reported back.
     */
    private void showProgressDialog() {
        if (progressFragment == null) {
            progressFragment = RetainedDialogFragment.newInstance();
            androidx.appcompat.app.AlertDialog.Builder builder = new LoadingDialogBuilder(getContext());
            builder.setCancelable(false);
            progressFragment.setDialogBuilder(builder);
        }

        // The same tag is used to look the dialog up again in restoreState.
        progressFragment.show(getActivity().getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#_progressFragment");
    }

    /**
     * Sets the patient's new photo and marks the patient's image as changed.
     *
     * @param newPhotoUri
     *            The Uri for the newly chosen photo.
     */
    private void setPatientPhoto(Uri newPhotoUri) {
        Bitmap newPhoto = SessionUtil.getPhotoFromUri(getContext(), newPhotoUri);
        // The card is found by the selected patient's index in the container.
        PatientItemHolder holder = PatientItemHolder.createOrGetHolder((CardView) container.getChildAt(selectedPatient.getPatientIndex()));
        int hexPatientColor = DensityUtil.getColorForIndex(getContext(), colorIndices[selectedPatient.getPatientIndex()]);
        holder.photo.setImageDrawable(
                DensityUtil.createAvatarDrawable(getContext(), newPhoto, hexPatientColor, selectedPatient.getNickname()));

        // The new bitmap decides whether the add or the edit button shows.
        updatePhotoVisibility(holder, newPhoto);

        // A set ignores duplicates on add, so the contains check changes nothing.
        if (!imageChangedIds.contains(selectedPatient.getPatientIndex())) {
            imageChangedIds.add(selectedPatient.getPatientIndex());
        }

        // This slot is what savePersonalizations sends, and Uri.EMPTY here marks a deleted photo.
        newImages[selectedPatient.getPatientIndex()] = newPhotoUri;
    }

    /**
     * Starts a crop of the chosen image to a square of wp_croppedpatientside on each side. The
     * crop's output Uri is stored so the result handler for request 3 can read it after the
     * activity returns. If no crop app can be started, the uncropped image is used directly.
     */
    private void startPhotoCrop(AttachmentFile destFile) {
        // The same value is used for width and height, which makes the crop square.
        int metric = getContext().getResources().getInteger(R.integer.wp_croppedpatientside);
        Intent intent = IntentFactory.createCropIntent(getContext(), destFile, metric, metric, externalFileMap, false);
        boolean cropAppFound = false;

        if (intent != null) {
            try {
                // Request code 3 is handled in onPostLoginActivityResult, which reads the stored
                // output Uri.
                startActivityForResult(intent, 3);
                // The output Uri is stored only after startActivityForResult did not throw, so a
                // failed start falls through to the uncropped image.
                PreferenceStore.putString("croppedusericonlocation", intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
                cropAppFound = true;
            } catch (Exception ignored) {
            }
        }

        // Fallback to the non-cropped image if a crop app can't be found.
        if (!cropAppFound) {
            setPatientPhoto(destFile.getUri());
        }
    }

    /**
     * Returns the photo the card shows now: the picked image if there is one, otherwise the stored
     * photo, which may be null.
     */
    private Bitmap getPatientPhoto(PatientAccess patientAccess) {
        int patientIndex = patientAccess.getPatientIndex();
        // A non-null slot, including Uri.EMPTY for a deleted photo, takes the new-image branch.
        Uri newPhotoUri = newImages[patientIndex];

        if (newPhotoUri == null) {
            return patientAccess.getPhoto(getContext(), false);
        } else {
            return SessionUtil.getPhotoFromUri(getContext(), newPhotoUri);
        }
    }

    /**
     * Reads the nickname from the card's text field, trimmed. A blank field falls back to the
     * patient name, cut to 20 characters and trimmed again. For example, a 25-character name keeps
     * its first 20 characters.
     */
    private String getNickname(int patientIndex) {
        PatientItemHolder holder = PatientItemHolder.createOrGetHolder(container.getChildAt(patientIndex));
        String nickname = holder.nicknameView.getText().toString().trim();

        if (nickname.isEmpty()) {
            holder = PatientItemHolder.createOrGetHolder(container.getChildAt(patientIndex));
            nickname =  holder.patientNameView.getText().toString().trim();

            if (nickname.length() > 20) {
                nickname = nickname.substring(0, 20).trim();
            }
        }

        return nickname;
    }

    /**
     * An empty string means there is no refusal message to show.
     */
    private String getRefusalMessage(PatientAccess patient) {
        if (patient != null && patient.hasAllowedServiceAreas()) {
            return getContext().getString(R.string.wp_personalize_refusal_message, SessionUtil.getRefusalText(getContext(), patient));
        }

        return "";
    }

    /**
     * Sets the photo alpha and which of the add and edit buttons is shown. Without photo
     * entitlement both buttons are hidden. Entitlement holds when the self patient has the
     * PHOTOUPLOAD key or no provider photos exist.
     */
    private void updatePhotoVisibility(PatientItemHolder holder, Bitmap photo) {
        boolean isSelfNoMSP = SessionStore.hasAccessKeyForPatient("PHOTOUPLOAD", SessionStore.getSelfPatient());
        boolean isPhotoEntitlementSet = isSelfNoMSP || !SessionStore.hasProviderPhotos();
        float photoAlpha;
        int btnAddVisibility;
        int btnEditVisibility;

        // With no photo the avatar is dimmed to 0.75 alpha and only the add button can show; with
        // a photo it is fully opaque and only the edit button can show.
        if (photo == null) {
            photoAlpha = 0.75f;
            btnAddVisibility = isPhotoEntitlementSet ? View.VISIBLE : View.GONE;
            btnEditVisibility = View.GONE;
        } else {
            photoAlpha = 1.0f;
            btnAddVisibility = View.GONE;
            btnEditVisibility = isPhotoEntitlementSet ? View.VISIBLE : View.GONE;
        }

        holder.photo.setAlpha(photoAlpha);
        holder.editButton.setVisibility(btnEditVisibility);
        holder.addButton.setVisibility(btnAddVisibility);
    }

    /**
     * Called once per finished request. Only the call that brings the count to pendingSaveCount
     * acts. If any request failed, an error is shown and the screen stays open with its changes
     * kept.
     */
    private void onSaveTaskFinished() {
        // incrementAndGet returns the new count; with 3 pending, the callbacks see 1, 2 and 3, and
        // only the third acts.
        if (savedCount.incrementAndGet() == pendingSaveCount) {
            if (!saveFailed) {
                Toast.makeText(getContext(), R.string.wp_fragment_personalize_changessaved, Toast.LENGTH_SHORT).show();

                if (progressFragment != null && progressFragment.isAdded()) {
                    progressFragment.dismiss();
                }

                // The changed sets are cleared only when a listener is attached. Without a
                // listener they stay filled, but the activity finishes anyway.
                if (listener != null) {
                    HashSet<Integer> changedIndices = new HashSet<>();
                    changedIndices.addAll(colorChangedIds);
                    changedIndices.addAll(imageChangedIds);
                    changedIndices.addAll(nicknameChangedIds);
                    listener.onPersonalizeSaved(changedIndices);
                    colorChangedIds.clear();
                    nicknameChangedIds.clear();
                    imageChangedIds.clear();
                }

                // The activity finishes after any successful save, whether or not a listener
                // received the indices.
                getActivity().finish();
            } else {
                if (progressFragment != null && progressFragment.isAdded()) {
                    progressFragment.dismiss();
                }

                // After a failure the changed sets stay filled, so saving again resends every
                // change, including those that succeeded.
                displayOkAlertForFragment(R.string.wp_personalize_error_failed_save, 0, false, new Object[0]);
            }
        }
    }

    //Restores either the provided saved state, or the original state.
    private void restoreState(Bundle savedInstanceState) {
        // The saved branch reads back every key that onSaveInstanceState writes. The fresh branch
        // builds per-patient arrays sized to the session's patient count.
        if (savedInstanceState != null) {
            this.isDialogAdded = savedInstanceState.getBoolean(".springboard.LegacyPersonalizeFragment#_isDialogAdded");
            this.isProgressAdded = savedInstanceState.getBoolean(".springboard.LegacyPersonalizeFragment#_isProgressAdded");
            // selectedPatient is restored, so a photo result that arrives after recreation goes to
            // the right patient.
            selectedPatient = savedInstanceState.getParcelable(".springboard.LegacyPersonalizeFragment#_selectedPt");
            colorChangedIds.clear();
            imageChangedIds.clear();
            nicknameChangedIds.clear();
            // The lists read here are the ones written in onSaveInstanceState. Each must exist or
            // addAll fails on a null list.
            colorChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedColor"));
            nicknameChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedNickname"));
            imageChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedImage"));
            patientAccesses = savedInstanceState.getParcelableArrayList(".springboard.LegacyPersonalizeFragment#_patientAccessList");
            // The saved array is typed Parcelable[], so it is copied element by element into a
            // Uri[] to get the right array type.
            Parcelable[] savedPersonalizeImages = savedInstanceState.getParcelableArray(".springboard.LegacyPersonalizeFragment#_newImages");

            if (savedPersonalizeImages != null) {
                newImages = new Uri[savedPersonalizeImages.length];
                System.arraycopy(savedPersonalizeImages, 0, newImages, 0, savedPersonalizeImages.length);
            } else {
                // With no saved images, every slot is null, meaning no new photo for any patient.
                newImages = new Uri[SessionStore.getPatientAccessCount()];
            }

            nicknameIds = savedInstanceState.getIntArray(".springboard.LegacyPersonalizeFragment#_nicknameIds");
            // The saved color indices replace the hash-based defaults, so unsaved color picks
            // survive recreation.
            colorIndices = savedInstanceState.getIntArray(".springboard.LegacyPersonalizeFragment#_colorIndices");
            finishAfterSave = savedInstanceState.getBoolean(".springboard.LegacyPersonalizeFragment#_isFinishAfterSave");
            // The Serializable value is cast back to the map type written in onSaveInstanceState.
            this.externalFileMap = (HashMap<String, StoredFile>) savedInstanceState.getSerializable(".springboard.LegacyPersonalizeFragment#_uriExternalFileMap");
        } else {
            // A new list holding the session's entries, so later changes to the session list do
            // not reorder the cards.
            patientAccesses = new ArrayList<>(SessionStore.getPatientAccessList());
            newImages = new Uri[SessionStore.getPatientAccessCount()];
            nicknameIds = new int[SessionStore.getPatientAccessCount()];
            // New int arrays are already zero. Zero marks a nickname id that has not been
            // generated yet.
            Arrays.fill(nicknameIds, 0);
            colorIndices = new int[SessionStore.getPatientAccessCount()];

            for (PatientAccess patientAccess : SessionStore.getPatientAccessList()) {
                // Each patient's starting color comes from a hash of the account id, so one
                // account gets the same default color each time.
                int acctHash = DensityUtil.getAccountHash(getContext(), patientAccess.getAccountId());
                colorIndices[patientAccess.getPatientIndex()] = DensityUtil.getColorIndexForHash(getContext(), acctHash);
            }

            this.externalFileMap = new HashMap<>();
        }

        // Take photo is offered only when the device has a camera and it can be accessed.
        canTakePhoto = DeviceUtil.hasCamera(getContext()) && DeviceUtil.canAccessCamera();
        takePhotoLabel = getString(R.string.wp_titledmychartactivity_iconmenuphoto);
        chooseFromGalleryLabel = getString(R.string.wp_titledmychartactivity_iconmenuchoose);
        deletePhotoLabel = getString(R.string.wp_fragment_patientinfo_deletephoto);
        // Dialogs are looked up again by their tags after recreation so that onStart can show them
        // again.
        dialogFragment = (RetainedDialogFragment)getChildFragmentManager().findFragmentByTag(".springboard.LegacyPersonalizeFragment#_dialogFragment");
        progressFragment = (RetainedDialogFragment)getChildFragmentManager().findFragmentByTag(".springboard.LegacyPersonalizeFragment#_progressFragment");
    }

    /**
     * The order of the options here decides the position the dialog reports on click. onClick
     * rebuilds this list and compares labels, so both must see the same canTakePhoto and
     * hasExistingPhoto.
     */
    private CharSequence[] getPhotoOptions() {
        if (canTakePhoto) {
            if (hasExistingPhoto) {
                // For example, with a camera and a photo, position 2 is delete; without a camera,
                // delete is position 1.
                return new CharSequence[] { takePhotoLabel, chooseFromGalleryLabel, deletePhotoLabel };
            } else {
                return new CharSequence[] { takePhotoLabel, chooseFromGalleryLabel };
            }
        } else {
            if (hasExistingPhoto) {
                return new CharSequence[] { chooseFromGalleryLabel, deletePhotoLabel };
            } else {
                return new CharSequence[] { chooseFromGalleryLabel };
            }
        }
    }

    /**
     * Creates an instance of this fragment.
     * @return A new fragment.
     */
    public static LegacyPersonalizeFragment newInstance() {
        // The arguments bundle is empty; the fragment reads all its data from the session store.
        Bundle bundle = new Bundle();
        LegacyPersonalizeFragment fragment = new LegacyPersonalizeFragment();
        fragment.setArguments(bundle);
        // The instance is kept across configuration changes, so the fields survive even without
        // saved state.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Remembers the patient whose photo button was tapped. Later result handlers apply the photo
     * to this patient.
     */
    private void showPhotoOptionsDialog(View button) {
        // The tag was set on the add and edit buttons in addPatientItem.
        selectedPatient = (PatientAccess) button.getTag(R.id.wp_key_tag_patient);
        // getPatientPhoto counts a picked but unsaved image, so a new photo offers delete even
        // before it is saved.
        hasExistingPhoto = getPatientPhoto(selectedPatient) != null;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        // Option clicks go to onClick(DialogInterface, int) on this fragment.
        builder.setItems(getPhotoOptions(), this);
        dialogFragment = RetainedDialogFragment.newInstance();
        dialogFragment.setDialogBuilder(builder);
        // onSaveInstanceState later records whether this dialog is attached.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(dialogFragment, ".springboard.LegacyPersonalizeFragment#_dialogFragment")
                .commit();
    }

    /**
     * Moves the selection to the tapped swatch, marks the color as changed, and redraws the avatar
     * in the new color. Tapping the swatch that is already selected does nothing.
     */
    private void onColorSwatchSelected(View swatch) {
        // Both tags were set on the swatch in addColorPickers.
        PatientAccess patientAccess = (PatientAccess) swatch.getTag(R.id.wp_key_tag_patient);
        int index = (int) swatch.getTag(R.id.wp_key_tag_colorindex);
        int currentIndex = colorIndices[patientAccess.getPatientIndex()];

        if (index != currentIndex) {
            int color = DensityUtil.getColorForIndex(getContext(), index);
            int previousColor = DensityUtil.getColorForIndex(getContext(), currentIndex);
            // The patient is marked changed before the stored index is updated.
            colorChangedIds.add(patientAccess.getPatientIndex());
            colorIndices[patientAccess.getPatientIndex()] = index;
            PatientItemHolder holder = PatientItemHolder.createOrGetHolder(container.getChildAt(patientAccess.getPatientIndex()));
            // The previous swatch is found by grid position, which matches its color index only
            // while no colors were skipped.
            ImageView previousSelected = (ImageView) holder.colorsGrid.getChildAt(currentIndex);
            selectColorSwatch((ImageView) swatch, color);
            deselectColorSwatch(previousSelected, previousColor);

            // The avatar keeps the current photo, including an unsaved pick, and only its color
            // changes.
            holder.photo.setImageDrawable(
                    DensityUtil.createAvatarDrawable(getContext(), getPatientPhoto(patientAccess),
                            DensityUtil.getColorForIndex(getContext(), index), patientAccess.getNickname()));
        }
    }

    /**
     * Handles any unsaved changes before finishing the fragment.
     * @return True if there are no unsaved changes, otherwise false.
     */
    public boolean handleUnsavedChanges() {
        // Save and discard both go to onClick(DialogInterface, int), which tells them apart by
        // button constant.
        if (hasUnsavedChanges()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            builder.setMessage(R.string.wp_personalize_unsaved_updates_message)
                .setPositiveButton(R.string.wp_personalize_unsaved_updates_save_button, this)
                .setNegativeButton(R.string.wp_personalize_unsaved_updates_discard_button, this);
            RetainedDialogFragment saveDialog = RetainedDialogFragment.newInstance();
            saveDialog.setDialogBuilder(builder);
            saveDialog.show(getActivity().getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#saveDialog");
            // False tells the caller to leave the screen open while the prompt is shown.
            return false;
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement PersonalizeListener. Otherwise attaching the fragment
        // throws.
        if (!(context instanceof PersonalizeListener)) {
            throw new IllegalArgumentException(context.toString() + " must implement " + PersonalizeListener.class.getName());
        }

        listener = (PersonalizeListener) context;
    }

    @Override
    public void onClick(View v) {
        // The add and edit buttons open the same options dialog.
        if (v.getId() == R.id.wp_fragment_personalize_item_btnadd || v.getId() == R.id.wp_fragment_personalize_item_btnedit) {
            showPhotoOptionsDialog(v);
        } else if (v.getId() == R.id.wp_fragment_personalize_item_color) {
            onColorSwatchSelected(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The flag is cleared before restoreState, which may set it again from saved state.
        this.isDialogAdded = false;
        restoreState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wp_personalize, menu);
        IPETheme theme = ContextProvider.getCurrentTheme();
        // The menu icons are tinted with the current theme.
        UiUtil.tintMenuIcons(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_legacy_personalize_fragment, container, false);

        // The container is kept in a field because later photo, nickname and color lookups find
        // cards in it by index.
        this.container = view.findViewById(R.id.wp_fragment_personalize_container);
        IPETheme theme = ContextProvider.getCurrentTheme();

        if (theme != null) {
            View root = view.findViewById(R.id.wp_fragment_personalize_root);
            root.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Cards are added in patientAccesses order, so a card's position in the container follows
        // that order.
        for (PatientAccess patientAccess : patientAccesses) {
            addPatientItem(this.container, inflater, patientAccess);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here leaves it null for any save that ends while the fragment is
        // detached.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item sends the pending changes and returns true so the menu item counts as
        // handled.
        if (item.getItemId() == R.id.wp_menu_personalize_save) {
            savePersonalizations();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
		super.onPostLoginActivityResult(requestCode, resultCode, data);

        // Request 1 is the camera, request 2 is the gallery, and request 3 is the crop. Results
        // other than OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Camera and gallery results both end in a crop attempt on the same temporary file.
            if (requestCode == 1 || requestCode == 2) {
                // Retrieve the Uri and set the avatar image to the new image.
                if (!DeviceUtil.isExternalStorageAvailable()) {
                    Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                    return;
                }

                StoredFile newFile = null;

                if (requestCode == 2) {
                    // The gallery result is a content Uri, copied into a temporary stored file.
                    Uri contentUri = data.getData();
                    newFile = StoredFile.fromUri(getContext(), FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, contentUri);

                    if (newFile != null && newFile.isAvailable()) {
                        // The file is recorded under its Uri string, the same key form the camera
                        // path uses.
                        externalFileMap.put(newFile.getUri(getContext()).toString(), newFile);
                    }
                } else {
                    // The camera writes to the temporary file stored under usericonlocation in
                    // onUserChoseType. The key is removed once read so a later result cannot pick
                    // up the same file again.
                    String key = PreferenceStore.getString("usericonlocation", "");

                    if (!StringUtil.isNullOrEmpty(key)) {
                        // The key came from onUserChoseType; an empty key leaves newFile null and
                        // nothing happens.
                        newFile = externalFileMap.get(key);
                        PreferenceStore.removeKey("usericonlocation");
                    }
                }

                // A missing or unavailable file stops here and leaves the card unchanged.
                if (newFile != null && newFile.isAvailable()) {
                    AttachmentFile destFile = new AttachmentFile(getContext(), newFile);
                    destFile.setType(Attachment.AttachmentType.IMAGE);

                    // A file with no local path is copied first, and cropping starts only once
                    // that copy is done.
                    if (StringUtil.isNullOrEmpty(destFile.getFilePath())) {
                        DeviceUtil.loadAttachmentFile(getActivity(), destFile, FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, new FileRetrievalListener() {
                            @Override
                            public void onFileRetrieved(AttachmentFile file) {
                                // Cropping starts only after the copy has finished.
                                startPhotoCrop(file);
                            }

                            @Override
                            public void onRetrievalFailed(IOException e) {
                                Toast.makeText(getContext(), R.string.wp_main_toast_couldntretrieveimage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onRetrievalCancelled(AttachmentFile file) {
                                // Nothing was selected for the photo.
                            }
                        });
                    } else {
                        startPhotoCrop(destFile);
                    }
                }
            } else if (requestCode == 3) {
                // Retrieve the URI that the cropped image was saved to.
                setPatientPhoto(Uri.parse(PreferenceStore.getString("croppedusericonlocation", "")));
                // The key is removed after the read, so a later crop result cannot reuse an old
                // location.
                PreferenceStore.removeKey("croppedusericonlocation");
            }
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // File permission results are passed on only when a user context can be built.
        UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());

        if (userContext != null) {
            FileUtil.handleFragmentPermissionResult(requestCode, permissions, grantResults, this, userContext);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each flag records whether its dialog is attached at save time; onStart uses it to show
        // the dialog again.
        outState.putBoolean(".springboard.LegacyPersonalizeFragment#_isDialogAdded", this.dialogFragment != null && this.dialogFragment.isAdded());
        outState.putBoolean(".springboard.LegacyPersonalizeFragment#_isProgressAdded", this.progressFragment != null && this.progressFragment.isAdded());
        outState.putParcelable(".springboard.LegacyPersonalizeFragment#_selectedPt", this.selectedPatient);
        // Each set is copied into an ArrayList because that is the list type the bundle stores.
        outState.putIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedColor", new ArrayList<>(colorChangedIds));
        outState.putIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedImage", new ArrayList<>(imageChangedIds));
        outState.putIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedNickname", new ArrayList<>(nicknameChangedIds));
        outState.putParcelableArrayList(".springboard.LegacyPersonalizeFragment#_patientAccessList", this.patientAccesses);
        // The array is stored as Parcelable[], and restoreState copies it back into a Uri[].
        outState.putParcelableArray(".springboard.LegacyPersonalizeFragment#_newImages", this.newImages);
        outState.putIntArray(".springboard.LegacyPersonalizeFragment#_nicknameIds", this.nicknameIds);
        outState.putIntArray(".springboard.LegacyPersonalizeFragment#_colorIndices", this.colorIndices);
        outState.putBoolean(".springboard.LegacyPersonalizeFragment#_isFinishAfterSave", this.finishAfterSave);
        outState.putSerializable(".springboard.LegacyPersonalizeFragment#_uriExternalFileMap", this.externalFileMap);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Dialogs that were showing before recreation are shown again if they are not attached
        // yet.
        if (this.dialogFragment != null && this.isDialogAdded && !this.dialogFragment.isAdded()) {
            this.dialogFragment.show(getActivity().getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#_dialogFragment");
        }

        if (progressFragment != null && isProgressAdded && !progressFragment.isAdded()) {
            progressFragment.show(getActivity().getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#_progressFragment");
        }
    }

    /**
     * Canceling the chooser leaves every pending edit as it was.
     */
    @Override
    public void onUserCanceledTypeSelection() {

    }

    @Override
    public void onUserChoseType(FileChooserType type) {
        // With no context, because the fragment is detached, no file can be created and nothing
        // starts.
        if (this.getContext() == null) {
            return;
        }

        // The camera target file is remembered both in externalFileMap and in preferences, so the
        // result can find it after the fragment is recreated. If the camera activity cannot be
        // started, the error is ignored.
        if (type == FileChooserType.ImageTaker) {
            // Retrieve a Uri where the camera app should save the image, and save it off.
            StoredFile newFile = new StoredFile(this.getContext(), FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, "jpg");

            if (!newFile.isAvailable()) {
                Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            // The Uri string doubles as the key in externalFileMap and in preferences.
            Uri newImageUri = newFile.getUri(this.getContext());
            String key = newImageUri.toString();
            this.externalFileMap.put(key, newFile);
            // The result handler for request 1 reads this key and removes it.
            PreferenceStore.putString("usericonlocation", key);
            Intent cameraIntent = FileUtil.createImageCaptureIntent(newImageUri);

            try {
                startActivityForResult(cameraIntent, 1);
            } catch (Exception ignored) {
            }
        } else if (type == FileChooserType.ImageChooser) {
            Intent intent = FileUtil.createImageChooserIntent(new String[0]);

            // With no chooser intent, nothing starts.
            if (intent != null) {
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * True while any set is non-empty; the sets are cleared only by a successful save while a
     * listener is attached.
     */
    public boolean hasUnsavedChanges() {
        return !colorChangedIds.isEmpty() || !imageChangedIds.isEmpty() || !nicknameChangedIds.isEmpty();
    }

    /**
     * Handles both the photo options dialog and the unsaved-changes prompt. A non-negative which
     * is a list position, matched to an option by its label text. Negative values are the prompt's
     * buttons.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list is rebuilt from the same fields as when the dialog opened, so positions match
        // the options shown.
        CharSequence[] options = getPhotoOptions();

        // For example, with three options, position 2 is read as the third label and compared to
        // each stored label.
        if (which >= 0 && which < options.length) {
            String item = options[which].toString();

            if (item.equals(takePhotoLabel)) {
                FileUtil.showTypeSelectionForFragment(this, Collections.singleton(FileChooserType.ImageTaker));
            } else if (item.equals(chooseFromGalleryLabel)) {
                FileUtil.showTypeSelectionForFragment(this, Collections.singleton(FileChooserType.ImageChooser));
            } else if (item.equals(deletePhotoLabel)) {
                // Delete stores Uri.EMPTY for the patient, which marks the photo as changed.
                setPatientPhoto(Uri.EMPTY);
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            // Choosing save from the unsaved-changes prompt sets this flag and then saves.
            finishAfterSave = true;
            savePersonalizations();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Discard finishes without saving and sends no requests.
            getActivity().finish();
        }

        // The dialog is dismissed after every choice, including an out-of-range position.
        dialog.dismiss();
    }
}
