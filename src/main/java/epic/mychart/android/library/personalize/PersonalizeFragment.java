/*
 * Builds an editable list of people from the UserContext stored in the fragment arguments and
 * shows it as a staggered grid: one column in portrait, two otherwise. Each IPEPerson is wrapped
 * in an EditablePerson. An item counts as changed when its hasChanges returns true, and the save
 * menu item is enabled only while some item has changed. Saving sends just the changed items
 * through PersonalizeWebService. On success it commits them, broadcasts
 * "personalPreferencesUpdated" and finishes the activity. Photo editing runs as a chain: option
 * prompt, file chooser type, camera or gallery activity, optional crop, then applyPhotoBitmap.
 * _selectedItem and _temporaryPhotoFile carry state between these activity results and are kept in
 * the saved instance state.
 */
package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil.AlertDialogFragment;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.StoredFile;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A fragment containing an editable list of people whose personal preferences can be updated.
 */
public class PersonalizeFragment extends Fragment implements IComponentFragment, FileUtil.FileChooserTypeSelectionListener
{
    /**
     * Choices offered in the photo dialog, each tied to the string resource for its label.
     * showPhotoPrompt builds a filtered list of these, and a tapped row index is mapped back
     * through that same list.
     */
    private enum EditPhotoPromptItem
    {
        TAKE_NEW_PHOTO(R.string.wp_personalize_take_photo_button),
        SELECT_EXISTING_PHOTO(R.string.wp_personalize_select_photo_button),
        DELETE_PHOTO(R.string.wp_personalize_delete_photo_button);
        
        int _stringResourceId;
        
        EditPhotoPromptItem(int stringResourceId) { _stringResourceId = stringResourceId; }
        
        public String getString(Context context) { return context.getString(_stringResourceId); }
    }
    
    /**
     * Request code for the crop activity. Codes 1 (gallery) and 2 (camera) appear as literals, and
     * all three must stay distinct because onActivityResult dispatches on them.
     */
    private static final int PHOTO_CROP_RESULT = 3;
    
    /**
     * Adapter backed directly by _items. _items is filled only in onCreate, so the item count is
     * fixed once the fragment is created.
     */
    private RecyclerView.Adapter<PersonViewHolder> _adapter = new RecyclerView.Adapter<PersonViewHolder>()
    {
        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = View.inflate(getContext(), R.layout.wp_personal_preferences_item, null);
            return new PersonViewHolder(getContext(), v);
        }
        
        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position)
        {
            // Binding is skipped while the fragment is detached, leaving the holder as it was.
            if (getContext() == null)
            {
                return;
            }

            EditablePerson person = _items.get(position);
            holder.bind(getContext(), person, getUserContext());
            // The listener is set on every bind, so recycled holders always report to this
            // fragment's _listener.
            holder.setListener(_listener);
        }
        
        @Override
        public int getItemCount()
        {
            return _items.size();
        }
    };
    
    private ArrayList<EditablePerson> _items = new ArrayList<>();
    private IComponentHost _host; // Component host.
    private RecyclerView _recyclerView;
    private StoredFile _temporaryPhotoFile;
    private EditablePerson _selectedItem;
    /**
     * Callbacks raised by item views. onPreferencesChanged invalidates the options menu, which
     * reruns onPrepareOptionsMenu and re-evaluates whether Save is enabled.
     */
    private PersonalPreferenceListener _listener = new PersonalPreferenceListener()
    {
        @Override
        public void onShortcutsRequested(EditablePerson person)
        {
            IPEPerson patient = person.getPerson();
    
            if (patient != null)
            {
                // The deep link targets the person by identifier under WprId and asks to switch
                // the person context. Nothing happens when the wrapped person is null.
                Map<DeepLinkParam, Object> params = new HashMap<>();
                params.put(DeepLinkParam.WprId, patient.getIdentifier());
                Set<DeepLinkOption> options = new HashSet<>();
                options.add(DeepLinkOption.SwitchPersonContext);
                executeDeepLink(getContext(), new DeepLink(new WPAPIActivityIdentifier.ChangeShortcuts().deepLinkUrl(), params, options));
            }
        }
        
        @Override
        public void onPreferencesChanged()
        {
            if (getActivity() != null)
            {
                getActivity().invalidateOptionsMenu();
            }
        }
    
        @Override
        public void onPhotoEditRequested(EditablePerson person)
        {
            if (person == null)
            {
                return;
            }
    
            showPhotoPrompt(person);
        }
    };

    /**
     * In-memory flag so the photo disclaimer appears at most once per fragment instance. It is not
     * written to the saved instance state.
     */
    private boolean _disclaimerShown;
    
    /**
     * Creates a new instance of the PersonalizeFragment for the specified user context
     *
     * @param userContext The userContext for which to retrieve the person information from
     * @return A new instance of PersonalizeFragment.
     */
    public static PersonalizeFragment newInstance(UserContext userContext)
    {
        // The user context travels as a parcelable under "userContext", which is the key
        // getUserContext reads back.
        PersonalizeFragment fragment = new PersonalizeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("userContext", userContext);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // _host stays null when the context does not implement IComponentHost. In that case titles
        // and dialogs routed through the host are simply skipped.
        if (context instanceof IComponentHost)
        {
            _host = (IComponentHost)context;
        }
    }
    
    @Override
    public boolean handleBackPressed()
    {
        // Returning true consumes the back press while the save or discard dialog decides what
        // happens next.
        if (hasChangedItems())
        {
            showUnsavedDialog();
            return true;
        }
        return false;
    }
    
    @Override
    public void refreshComponent()
    {}
    
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        if (_selectedItem != null)
        {
            // Stores the position rather than the object, because items are rebuilt in onCreate.
            // If the item is not in the list, indexOf gives -1, which onCreate treats as no
            // selection.
            saveInstanceState.putInt("personalPreferencesIndexUndergoingPhotoUpdate", _items.indexOf(_selectedItem));
        }
        
        if (_temporaryPhotoFile != null)
        {
            // Keeps the camera output file across recreation, since the camera activity may
            // outlive this instance.
            saveInstanceState.putSerializable("temporaryPhotoFile", _temporaryPhotoFile);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rotation replaces the layout manager with one sized for the new orientation.
        updateSpanCount(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Items are rebuilt from the person list on every creation. Restoring _selectedItem by
        // index therefore assumes the list comes back in the same order.
        if (getUserContext() != null && getUserContext().getPersonList() != null)
        {
            for (IPEPerson person : getUserContext().getPersonList())
            {
                EditablePerson editablePerson = new EditablePerson(getContext(), person);
                _items.add(editablePerson);
            }
        }
        
        if (savedInstanceState != null)
        {
            // -1 is the default for "no photo update in progress".
            int selectedItemIndex = savedInstanceState.getInt("personalPreferencesIndexUndergoingPhotoUpdate", -1);
            if (selectedItemIndex != -1)
            {
                _selectedItem = _items.get(selectedItemIndex);
            }
            
            _temporaryPhotoFile = (StoredFile) savedInstanceState.getSerializable("temporaryPhotoFile");
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(epic.mychart.android.library.R.menu.wp_personalize, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_personalize_fragment, container, false);
        _recyclerView = view.findViewById(R.id.wp_recycler_view);
        
        setViewStrings();
        applyThemeBackground(view);
        setupRecyclerView();
        
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only items whose hasChanges is true are sent.
        if (item.getItemId() == R.id.wp_menu_personalize_save)
        {
            saveItems(getSelectedItems());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem saveButton = menu.findItem(R.id.wp_menu_personalize_save);
        // Re-evaluated on every menu invalidation, for example after a photo change or a
        // preference change.
        saveButton.setEnabled(hasChangedItems());
        IPETheme theme = ContextProvider.getCurrentTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to FileUtil only when a user context exists.
        if(getUserContext() != null)
        {
            FileUtil.handleFragmentPermissionResult(requestCode, permissions, grantResults, this, getUserContext());
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled or failed results are ignored, so _selectedItem and _temporaryPhotoFile keep
        // their current values.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        
        switch (requestCode)
        {
            // Code 1 comes from launchImageChooser. Code 2 comes from launchCamera, whose image
            // was written to _temporaryPhotoFile, so onPhotoTaken needs no intent data.
            case 1: // image chooser
                onGalleryUriSelected(data.getData());
                break;
            case 2: // camera
                onPhotoTaken();
                break;
            case PHOTO_CROP_RESULT:
                Bitmap photo = null;
                // The crop result may carry a bitmap in the "data" extra. When it does not,
                // applyPhotoBitmap decodes the image from the result Uri instead.
                if(data.getExtras() != null)
                {
                    photo = data.getExtras().getParcelable("data");
                }
                applyPhotoBitmap(photo, data.getData());
        }
    }
    
    private void showSaveError()
    {
        // Closes the loading dialog that saveItems opened.
        LoadingDialog.dismissFrom(this);
        String errorMessage = getString(R.string.wp_personalize_error_failed_save);
        ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    private void notifySavedAndFinish()
    {
        LoadingDialog.dismissFrom(this);
        // Changed items are recomputed after the server accepted them, and each is committed with
        // applyChanges.
        List<EditablePerson> savedItems = getSelectedItems();
        if (savedItems != null)
        {
            for (EditablePerson person : savedItems)
            {
                person.applyChanges();
            }
        }

        if (getContext() != null)
        {
            // Let the rest of the application know the personal preferences were updated.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent().setAction("personalPreferencesUpdated"));
        }

        if (getActivity() != null)
        {
            getActivity().finish();
        }
    }
    
    private boolean hasChangedItems()
    {
        List<EditablePerson> savedItems = getSelectedItems();

        // A null list (fragment detached) is treated as no changes.
        if (savedItems == null)
        {
            return false;
        }

        return getSelectedItems().size() > 0;
    }
    
    private void saveItems(List<EditablePerson> saveItems)
    {
        // Each outcome closes the loading dialog: success through notifySavedAndFinish and failure
        // through showSaveError.
        PersonalizeWebService.UpdateCallback callback = new PersonalizeWebService.UpdateCallback()
        {
            @Override
            public void onSuccess()
            {
                notifySavedAndFinish();
            }

            @Override
            public void onFailure()
            {
                showSaveError();
            }
        };

        PersonalizeWebService.PersonalizeUpdater.update(saveItems, callback);
        LoadingDialog.showFrom(this);
    }
    
    private void showUnsavedDialog()
    {
        String title = getString(R.string.wp_personalize_unsaved_updates_title);
        String message = getString(R.string.wp_personalize_unsaved_updates_message);
        // The alert uses the organization's styling. Save runs the normal save path, which
        // finishes the activity on success. Discard finishes the activity without sending
        // anything.
        AlertDialogFragment fragment = AlertUtil.newAlertDialogForOrganization(getContext(), getUserContext(), title, message, true);
        fragment.setPositiveButton(getString(R.string.wp_personalize_unsaved_updates_save_button), (dialog, which) -> onSaveConfirmed(dialog, which));
        fragment.setNegativeButton(getString(R.string.wp_personalize_unsaved_updates_discard_button), (dialog, which) -> onDiscardConfirmed(dialog, which));
        if (_host != null)
        {
            _host.navigateTo(fragment, NavigationType.ALERT);
        }
    }
    
    private void onSaveConfirmed(DialogInterface dialogInterface, int which)
    {
        saveItems(getSelectedItems());
    }
    
    private void onDiscardConfirmed(DialogInterface dialogInterface, int which)
    {
        if (getActivity() != null)
        {
            getActivity().finish();
        }
    }

    private void showPhotoPrompt(final EditablePerson proxy)
    {
        if (getContext() == null)
        {
            return;
        }
    
        // The builder is handed to the dialog fragment, which the host then shows as an alert.
        final RetainedDialogFragment fragment = RetainedDialogFragment.newInstance();
        AlertDialog.Builder builder;
        
        builder = new AlertDialog.Builder(getContext());
        fragment.setDialogBuilder(builder);
        
        final List<EditPhotoPromptItem> options = new ArrayList<>();
        // Taking a photo needs both a camera and photo access, selecting needs photo access only,
        // and delete is offered only when a photo is set. For example, with no camera, photo
        // access granted and a photo set, the options are [SELECT_EXISTING_PHOTO, DELETE_PHOTO],
        // and tapping row 1 deletes.
        if (DeviceUtil.hasCamera(getContext()) && DeviceUtil.canAccessPhotos())
        {
            options.add(EditPhotoPromptItem.TAKE_NEW_PHOTO);
        }
    
        if (DeviceUtil.canAccessPhotos())
        {
            options.add(EditPhotoPromptItem.SELECT_EXISTING_PHOTO);
        }
    
        if (proxy.getPhotoStatus() == PersonalPhotoStatus.PHOTO_SET)
        {
            options.add(EditPhotoPromptItem.DELETE_PHOTO);
        }
        
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.wp_generic_cancel), null);
        
        DialogInterface.OnClickListener onClickListener = (dialog, item) -> {
            onEditPhotoOptionSelected(options, proxy, dialog, item);
        };
        
        int length = options.size();
        // Labels are built in the same order as options, so a row index equals the options index.
        CharSequence[] items = new CharSequence[length];
        for (int i = 0; i < length; i++)
        {
            items[i] = options.get(i).getString(getContext());
        }
        
        builder.setItems(items, onClickListener);
        if (_host != null)
        {
            _host.navigateTo(fragment, NavigationType.ALERT);
        }
    }
    
    private void onEditPhotoOptionSelected(List<EditPhotoPromptItem> options, EditablePerson editablePerson, DialogInterface dialog, int item)
    {
        // For the chooser paths, the target person is recorded before anything is launched, so
        // later activity results know whom to update. Delete applies immediately.
        switch (options.get(item))
        {
            case TAKE_NEW_PHOTO:
                _selectedItem = editablePerson;
                FileUtil.showTypeSelectionForFragment(PersonalizeFragment.this, Collections.singleton(FileChooserType.ImageTaker));
                break;
            case SELECT_EXISTING_PHOTO:
                _selectedItem = editablePerson;
                FileUtil.showTypeSelectionForFragment(PersonalizeFragment.this, Collections.singleton(FileChooserType.ImageChooser));
                break;
            case DELETE_PHOTO:
                deletePhoto(editablePerson);
                break;
            default:
                break;
        }
    }
    
    private void deletePhoto(EditablePerson editablePerson)
    {
        editablePerson.deletePhoto();
        // Refreshes the row, announces the change for accessibility, then re-evaluates the Save
        // button.
        int position = _items.indexOf(editablePerson);
        _adapter.notifyItemChanged(position);
        AccessibilityUtil.announceResource(getContext(), R.string.wp_personalize_delete_photo_accessibility_text);
        _listener.onPreferencesChanged();
    }
    
    @Override
    public void onUserChoseType(FileChooserType fileChooserType)
    {
        switch (fileChooserType)
        {
            case ImageChooser:
                launchImageChooser();
                break;
            case ImageTaker:
                launchCamera();
            default:
                break;
        }
    }
    
    @Override
    public void onUserCanceledTypeSelection()
    {
    }
    
    private void launchImageChooser()
    {
        // An empty MIME array is passed, and the result arrives with request code 1.
        Intent intent = FileUtil.createImageChooserIntent(new String[0]);
        startActivityForResult(intent, 1);
    }
    
    private void launchCamera()
    {
        if (getContext() == null)
        {
            return;
        }
        
        // A fresh temporary jpg is created. The camera writes to its Uri, and the crop step reads
        // it back from this field.
        _temporaryPhotoFile = new StoredFile(getContext(), FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, "jpg");
        
        if (!_temporaryPhotoFile.isAvailable())
        {
            String noStorageMessage = getString(R.string.wp_generic_toast_extstoragenotavailable);
            ToastUtil.makeText(getContext(), noStorageMessage, Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = FileUtil.createImageCaptureIntent(_temporaryPhotoFile.getUri(getContext()));
        // If starting the camera throws, the exception is ignored and nothing further happens.
        try
        {
            startActivityForResult(intent, 2);
        }
        catch (Exception e) {}
    }
    
    
    private void onGalleryUriSelected(Uri uri)
    {
        if (getContext() == null || uri == null)
        {
            return;
        }
        
        // The gallery pick is wrapped as a temporary StoredFile, so cropping reads from the same
        // field as the camera path.
        _temporaryPhotoFile = StoredFile.fromUri(getContext(), FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, uri);
        launchCrop();
    }
    
    private void onPhotoTaken()
    {
        launchCrop();
    }
    
    private void launchCrop()
    {
        if (getContext() == null)
        {
            return;
        }
        
        AttachmentFile file = new AttachmentFile(getContext(), _temporaryPhotoFile);
        file.setAttachmentType(Attachment.AttachmentType.IMAGE);
        // Asks for a 1024 by 1024 crop. When no crop intent is available, or no activity handles
        // it, cropping is skipped and the uncropped image is applied from its file Uri.
        Intent cropIntent = IntentFactory.createCropIntent(getContext(), file, 1024, 1024, null, true);
        
        if (cropIntent == null)
        {
            applyPhotoBitmap(null, _temporaryPhotoFile.getUri(getContext()));
            return;
        }
        
        try
        {
            AccessibilityUtil.announceResource(getContext(), R.string.wp_personalize_crop_photo_accessibility_text);
            startActivityForResult(cropIntent, PHOTO_CROP_RESULT);
        }
        catch (ActivityNotFoundException e)
        {
            applyPhotoBitmap(null, _temporaryPhotoFile.getUri(getContext()));
        }
    }
    
    private void applyPhotoBitmap(Bitmap bitmap, Uri photoUri)
    {
        if (getContext() == null)
        {
            return;
        }

        if (bitmap == null)
        {
            try
            {
                // A decode failure is swallowed and leaves bitmap null, and setPhoto below is
                // still called with that value.
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), photoUri);
            }
            catch (Exception e) {}
        }

        String messageText = CustomStrings.getString(getContext(), CustomStrings.StringType.PERSONALIZE_PHOTO_DISCLAIMER);

        // The disclaimer shows only when the custom string is non-empty and has not been shown yet
        // by this instance.
        if (!_disclaimerShown && !StringUtil.isNullOrEmpty(messageText))
        {
            AlertDialogFragment disclaimerDialog = AlertUtil.newAlertDialog(getContext(), ContextProvider.getCurrentTheme(), null, messageText, true);
            disclaimerDialog.setOkButton(getContext(), null);
            disclaimerDialog.show(getChildFragmentManager(), null);

            _disclaimerShown = true;
        }
        
        // _selectedItem must already be set, either by onEditPhotoOptionSelected or by the restore
        // in onCreate.
        _selectedItem.setPhoto(bitmap);
        int position = _items.indexOf(_selectedItem);
        _adapter.notifyItemChanged(position);
        _listener.onPreferencesChanged();
    }
    
    private void updateSpanCount(int orientation)
    {
        // Portrait gives one column. Every other orientation value, landscape included, gives two.
        int spanCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
    
        StaggeredGridLayoutManager layout =
                new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        _recyclerView.setLayoutManager(layout);
    }

    private void setupRecyclerView()
    {
        _recyclerView.setAdapter(_adapter);
    
        RecyclerView.ItemDecoration dividerDecoration = new RecyclerView.ItemDecoration()
        {

            // Margins are 10dp horizontally and 20dp vertically, and each side of an item gets
            // half. Two neighbours therefore sit 5+5 = 10dp apart side by side and 10+10 = 20dp
            // apart vertically.
            private final int _horizontalMargin = (int) UiUtil.dipToPixels(getContext(), 10);
            private final int _verticalMargin = (int) UiUtil.dipToPixels(getContext(), 20);

            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent,
                             RecyclerView.State state)
            {
                rect.left = _horizontalMargin / 2;
                rect.right = _horizontalMargin / 2;
                rect.bottom = _verticalMargin / 2;
                rect.top = _verticalMargin / 2;
            }
        };
    
        _recyclerView.addItemDecoration(dividerDecoration);

        if (getContext() != null)
        {
            // The initial span count follows the current resource configuration.
            int orientation = getContext().getResources().getConfiguration().orientation;
            updateSpanCount(orientation);
        }
    }

    private void setViewStrings()
    {
        if (_host != null)
        {
            _host.setComponentTitle(getString(R.string.wp_personalize_title));
        }
    }
    
    private void applyThemeBackground(View rootView)
    {
        // The background is tinted only when the organization and its theme are both present.
        if (getUserContext() == null || getUserContext().getOrganization() == null)
        {
            return;
        }
        
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null)
        {
            return;
        }
        
        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
    }

    private void executeDeepLink(Context context, DeepLink deepLink)
    {
        WPAPIDeepLinkExecuteResult result = DeepLinkRouter.executeDeepLink(context, deepLink);
        // On a failed deep link, an alert is shown only when the result supplies a non-empty
        // message.
        if (result != WPAPIDeepLinkExecuteResult.ExecuteSuccess)
        {
            String errorMessage = result.getErrorMessage(context);
            if (!StringUtil.isNullOrEmpty(errorMessage))
            {
                AlertDialogs.showMessageAlert(context, context.getString(R.string.wp_generic_failure_title), errorMessage);
            }
        }
    }

    private UserContext getUserContext()
    {
        // Returns null when the arguments are missing or lack the key, so callers check for null
        // first.
        if(getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        } else {
            return null;
        }
    }

    /**
     * Despite the name, this returns changed items rather than user-selected ones. It returns null
     * when detached and an empty list when nothing changed, and callers treat these two cases
     * differently.
     */
    private List<EditablePerson> getSelectedItems()
    {
        if (getContext() == null)
        {
            return null;
        }

        List<EditablePerson> selectedItems = new ArrayList<>();
        for (EditablePerson person : _items)
        {
            if (person.hasChanges(getContext()))
            {
                selectedItems.add(person);
            }
        }

        return selectedItems;
    }
}
