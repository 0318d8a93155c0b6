/*
 * Shows one EditablePerson as a recycler row: name, expiration and refusal notices, a round photo
 * or placeholder, a nickname field, a color picker and a shortcuts button. The constructor finds
 * the views and wires labels, theme, color buttons and click listeners once. bind() fills the row
 * again for each item. Widget edits are written straight into the bound EditablePerson, and then
 * the listener's onPreferencesChanged is called. The click handlers dereference listenerRef and
 * editableRef, so setListener and bind must both run before the user can tap anything.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.StreamUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A general view holder for displaying a person.
 */
public class PersonViewHolder extends RecyclerView.ViewHolder {
    //region Views
    private TextView nameText;
    private TextView expirationText;
    private LinearLayout expirationContainer;
    private TextView refusalText;

    private ImageView photoView;
    private Button photoButton;

    private TextView nicknameText;
    private EditText nicknameEdit;

    private TextView colorText;
    private LinearLayout colorPickerView;
    /**
     * Filled in child order from colorPickerView. updateColorSelection reads it by position
     * colorIndex - 1, so the button at position i must carry the tag i + 1.
     */
    private List<ImageButton> colorButtons;

    private Button shortcutsButton;
    //endregion

    private WeakReference<EditablePerson> editableRef;
    /**
     * Weak, so the row does not keep the listener alive. Each use checks get() for null first.
     */
    private WeakReference<PersonalPreferenceListener> listenerRef;
    /**
     * Kept so bind can detach the previous watcher before it sets text programmatically.
     */
    private TextWatcher nicknameWatcher;

    /**
     * Construct a new PersonViewHolder.
     * @param itemView The view that contains a personView.
     */
    PersonViewHolder(Context context, @NonNull View itemView) {
        super(itemView);

        nameText = (TextView)itemView.findViewById(R.id.wp_name_text_view);

        expirationContainer = (LinearLayout)itemView.findViewById(R.id.wp_expiration_message_container);
        expirationText = (TextView)itemView.findViewById(R.id.wp_expiration_message_text_view);
        refusalText = (TextView)itemView.findViewById(R.id.wp_refusal_message_text_view);

        photoView = (ImageView)itemView.findViewById(R.id.wp_photo_image_view);
        photoButton = (Button)itemView.findViewById(R.id.wp_photo_button);

        nicknameText = (TextView)itemView.findViewById(R.id.wp_nickname_text_view);
        nicknameEdit = (EditText)itemView.findViewById(R.id.wp_nickname_edit_text);

        colorText = (TextView)itemView.findViewById(R.id.wp_color_text_view);
        colorPickerView = (LinearLayout)itemView.findViewById(R.id.wp_color_picker_view);

        shortcutsButton = (Button)itemView.findViewById(R.id.wp_change_shortcuts_button);

        // setupClickListeners walks colorButtons, so setupColorButtons must run before it, or the
        // list is still null.
        bindLabels();
        applyTheme(context);
        setupColorButtons(context);
        setupClickListeners(context);

        // The 20-character cap matches the 20-character trim that
        // PersonalizeRequests.updateDisplayName applies before sending a name.
        nicknameEdit.setFilters(new InputFilter[] {
                new CharacterSetInputFilter(context),
                new InputFilter.LengthFilter(20)
        });

        // Hidden by default; bind decides the real visibility for each person.
        shortcutsButton.setVisibility(View.GONE);
    }

    //region Helper
    private void applyTheme(Context context) {
        // With no organization or no theme, the method returns early and every button keeps its
        // layout color. That includes the expiration text, even though its color comes from
        // resources and not from the theme.
        if (ContextProvider.getInstance().createOrganizationContext() == null ||
                ContextProvider.getInstance().createOrganizationContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        expirationText.setTextColor(context.getResources().getColor(R.color.wp_ErrorTextColor));
        photoButton.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        shortcutsButton.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
    }

    @Nullable
    private String getExpirationMessage(Context context, IPEPerson person) {
        // Shown only for a PatientAccess whose status is EXPIRING_SOON and whose formatted
        // till-date is not blank. Every other person gets null, and bind then hides the container.
        if (!(person instanceof PatientAccess)) {
            return null;
        }
        PatientAccess patientAccess = (PatientAccess)person;
        if (patientAccess.getStatus() != AccessStatus.EXPIRING_SOON) {
            return null;
        }
        if (StringUtils.isBlank(patientAccess.getFormattedTillDate(context))) {
            return null;
        }
        return context.getString(R.string.wp_personalize_access_expiration_message, patientAccess.getFormattedTillDate(context));
    }

    @Nullable
    private String getRefusalMessage(Context context, IPEPerson person) {
        if (!(person instanceof PatientAccess)) {
            return null;
        }
        PatientAccess patientAccess = (PatientAccess)person;
        // Both the flag and a non-empty area list are required. A flag set with zero areas still
        // yields null, so no empty refusal text is shown.
        if (!patientAccess.hasAllowedServiceAreas()) {
            return null;
        }
        if (patientAccess.getAllowedServiceAreas().size() == 0) {
            return null;
        }
        //noinspection ConstantConditions
        return context.getString(R.string.wp_personalize_refusal_message, StreamUtil.formatServiceAreas(context, patientAccess));
    }

    /**
     * The placeholder image is drawn in the person's color, so the photo is redrawn along with the
     * checkmark before the listener hears about the change.
     */
    private void onColorSelected(Context context, int colorIndex) {
        editableRef.get().setColorIndex(colorIndex);
        updateColorSelection(context);
        updatePhotoImage(context);

        if (listenerRef.get() != null) {
            listenerRef.get().onPreferencesChanged();
        }
    }

    private void onNicknameChanged(String newNickname) {
        // EditablePerson.setNickname trims the text and stores the full name when it is blank.
        // Clearing the field therefore records the full name, and the next bind shows that as an
        // empty field.
        editableRef.get().setNickname(newNickname);

        if (listenerRef.get() != null) {
            listenerRef.get().onPreferencesChanged();
        }
    }

    private void bindLabels() {
        nicknameText.setText(R.string.wp_personalize_nickname_label);
        colorText.setText(R.string.wp_personalize_color_label);
    }

    private void setupColorButtons(Context context) {
        // Find all the buttons.
        colorButtons = new ArrayList<>();
        // Only ImageButton children count. Any other child of the picker is skipped and gets no
        // color or listener.
        for (int i = 0; i < colorPickerView.getChildCount(); i++) {
            View view = colorPickerView.getChildAt(i);
            if (view instanceof ImageButton) {
                ImageButton button = (ImageButton)view;
                colorButtons.add(button);
            }
        }

        // Determine the colors for each button.
        int count = colorButtons.size();
        for (ImageButton button : colorButtons) {
            //noinspection ConstantConditions
            int colorIndex = Integer.parseInt((String)button.getTag());
            int color = ServiceLocator.getWebServer().getBrandingConfiguration().getPersonColor(context, colorIndex);

            // mutate() gives this button its own drawable state, so the color filter does not tint
            // other views that share the same background resource.
            Drawable drawable = button.getBackground().mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The accessibility label gets the button's index and the total button count, e.g. "3"
            // and "8" for the third of eight buttons.
            button.setContentDescription(context.getString(R.string.wp_personalize_color_accessibility_label, String.valueOf(colorIndex), String.valueOf(count)));
        }
    }

    private void setupClickListeners(final Context context) {
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listenerRef.get() != null) {
                    // editableRef.get() may return null if the person has been collected. The
                    // listener receives whatever get() returns.
                    listenerRef.get().onPhotoEditRequested(editableRef.get());
                }
            }
        });

        shortcutsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listenerRef.get() != null) {
                    listenerRef.get().onShortcutsRequested(editableRef.get());
                }
            }
        });

        View.OnClickListener colorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int colorIndex = Integer.parseInt((String)v.getTag());
                onColorSelected(context, colorIndex);
            }
        };
        for (ImageButton button : colorButtons) {
            button.setOnClickListener(colorClickListener);
        }
    }

    /**
     * Called from bind, which removes the previous watcher before setText, so only the watcher
     * for the current person stays attached.
     */
    private void setupNicknameWatcher() {
        // onTextChanged fires on each keystroke, so the EditablePerson and the listener are
        // updated as the user types, not on focus loss.
        nicknameEdit.addTextChangedListener(nicknameWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                onNicknameChanged(text);
            }

            @Override
            public void afterTextChanged(Editable s) {}

        });
    }

    /**
     * Returns quietly if the bound person is gone. A deleted photo makes getPhoto return null, so
     * the placeholder is used in that case too.
     */
    private void updatePhotoImage(Context context) {
        EditablePerson editablePerson = editableRef.get();
        if (editablePerson == null) {
            return;
        }

        // Grab the photo and apply it.
        Bitmap bitmap;
        if (editablePerson.getPhoto(context) != null) {
            bitmap = editablePerson.getPhoto(context);
        }
        else {
            String name = editablePerson.getNickname();
            // The placeholder side is 150dp converted to pixels, e.g. 300 px on a screen with
            // density 2.0. It is drawn with the current nickname and the possibly edited color.
            int size = (int)UiUtil.dipToPixels(context, 150f);
            bitmap = UiUtil.createPlaceholderBitmap(context, null, editablePerson.getColor(context), name, size);
        }

        // Apply a rounded mask.
        Resources res = context.getResources();
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(res, bitmap);
        // setCircular crops the square bitmap to a circle, so real photos and placeholders look
        // the same.
        roundedBitmapDrawable.setCircular(true);

        photoView.setImageDrawable(roundedBitmapDrawable);
    }

    private void updatePhotoButtonText() {
        EditablePerson editablePerson = editableRef.get();
        if (editablePerson == null) {
            return;
        }
        // Only PHOTO_SET gives the edit label. NO_PHOTO and PHOTO_DELETED both give the add label.
        if (editablePerson.getPhotoStatus() == PersonalPhotoStatus.PHOTO_SET) {
            photoButton.setText(R.string.wp_personalize_edit_photo_button);
        }
        else {
            photoButton.setText(R.string.wp_personalize_add_photo_button);
        }
    }

    private void updateColorSelection(Context context) {
        // The index is found by reverse lookup of the current color in the branding palette and is
        // treated as 1-based. For example, index 3 selects colorButtons.get(2).
        int colorIndex = ServiceLocator.getWebServer().getBrandingConfiguration().indexOfPersonColor(context, editableRef.get().getColor(context));
        for (ImageButton button : colorButtons) {
            // Every button is cleared first, so at most one shows the checkmark after a recycled
            // row is rebound.
            button.setSelected(false);
            button.setImageDrawable(null);
        }
        ImageButton selectedButton = colorButtons.get(colorIndex - 1);
        selectedButton.setSelected(true);
        selectedButton.setImageDrawable(context.getDrawable(R.drawable.wp_checkmark));
    }
    //endregion

    /**
     * Sets the PersonalPreferenceListener that is wrapping the recycler view this view holder is in.
     * @param listener The listener wrapping the recycler view.
     */
    void setListener(PersonalPreferenceListener listener) {
        // A new reference is stored on each call, replacing the previous listener.
        this.listenerRef = new WeakReference<>(listener);
    }

    void bind(Context context, EditablePerson person, UserContext userContext) {
        // Holders are recycled, so this reference is replaced on every bind and the click handlers
        // act on the newest person.
        editableRef = new WeakReference<>(person);

        // Set the name.
        String patientName = person.getPerson().getFullname();
        nameText.setText(patientName);
        nameText.setContentDescription(context.getString(R.string.wp_personalize_name_accessibility_label, patientName));

        // Set the expiration message, if present.
        String expirationMessage = getExpirationMessage(context, person.getPerson());
        if (expirationMessage != null) {
            expirationText.setText(expirationMessage);
            expirationContainer.setVisibility(View.VISIBLE);
        }
        else {
            // The text is reset as well as hidden, so a recycled row cannot show the previous
            // person's notice.
            expirationText.setText("");
            expirationContainer.setVisibility(View.GONE);
        }

        // Set the refusal message, if present.
        String refusalMessage = getRefusalMessage(context, person.getPerson());
        if (refusalMessage != null) {
            refusalText.setText(refusalMessage);
            refusalText.setVisibility(View.VISIBLE);
        }
        else {
            refusalText.setText("");
            refusalText.setVisibility(View.GONE);
        }

        // Set the photo.
        updatePhotoImage(context);
        // The photo button depends on the self patient's PHOTOUPLOAD key, not on the person being
        // shown.
        if (ServiceLocator.hasAccessKeyForPatient("PHOTOUPLOAD",
                ServiceLocator.getSelfPatient())) {
            photoButton.setVisibility(View.VISIBLE);
            updatePhotoButtonText();
        }
        else {
            photoButton.setVisibility(View.GONE);
        }

        // Set the nickname.
        String nickname = person.getNickname();
        String name = person.getPerson().getFullname();
        // Detaching first keeps the setText calls below from firing onNicknameChanged. That would
        // write the text into the newly bound person and report a change that the user never made.
        if (nicknameWatcher != null) {
            nicknameEdit.removeTextChangedListener(nicknameWatcher);
        }
        // A nickname equal to the full name is shown as an empty field, with the full name as the
        // hint. This matches how setNickname stores blank input.
        if (nickname == null || nickname.equals(name)) {
            nicknameEdit.setText("");
        }
        else {
            nicknameEdit.setText(person.getNickname());
        }
        nicknameEdit.setHint(person.getPerson().getFullname());
        // The watcher is attached only after the field holds the bound person's text.
        setupNicknameWatcher();

        // Show selection of color.
        updateColorSelection(context);

        // Determine visibility of the shortcuts button
        IHomePageComponentAPI homepageComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        WebServer webServer = ServiceLocator.getWebServer();
        // Shown only when the home-page component exists, proxy access for this user is allowed,
        // and the app is either not self-submitted or uses the new homepage.
        if (homepageComponent != null && homepageComponent.checkProxyAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED &&
                (!MyChartManager.isSelfSubmittedApp() || webServer.shouldUseNewHomepage())) {
            shortcutsButton.setVisibility(View.VISIBLE);
            // patientContext stays null when the person is not an IPEPatient. getHomeTitle then
            // receives null.
            PatientContext patientContext = null;
            IPEPerson ipePerson = person.getPerson();
            if (ipePerson instanceof IPEPatient) {
                patientContext = ContextProvider.getInstance().createPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) ipePerson);
            }
            shortcutsButton.setText(homepageComponent.getHomeTitle(patientContext, context));
        }
        else {
            shortcutsButton.setVisibility(View.GONE);
        }
    }
}
