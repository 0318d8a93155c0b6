/*
 * Wraps an inflated layout of core buttons and switches and keeps typed references to its views,
 * so callers need no repeated lookups. Callers get an instance through inflate, which inflates the
 * layout and then calls bind, or they call bind directly on an existing view. bind finds each
 * required child by ID and passes them all to the private constructor. If any child is absent,
 * bind throws instead of returning a partial binding. All fields are final and set once, so an
 * instance reflects the view tree as it was at bind time.
 */
package com.brivitra.patientengagement.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

public final class WpCoreButtonSandboxBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final SwitchCompat disabledSwitch;

    @NonNull
    public final CoreButton floatingButton;

    @NonNull
    public final SwitchCompat iconSwitch;

    @NonNull
    public final CoreButton linkButton;

    @NonNull
    public final SwitchCompat loadingSwitch;

    @NonNull
    public final CoreButton matchButtonOne;

    @NonNull
    public final CoreButton matchButtonTwo;

    @NonNull
    public final SwitchCompat orientationSwitch;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final CoreButton shortcutButton;

    @NonNull
    public final CoreButton standardButton;

    @NonNull
    public final CoreButton wrapButtonOne;

    @NonNull
    public final CoreButton wrapButtonTwo;

    /**
     * Receives the root twice, as rootView and rootView2, and stores only rootView2. btnContainer
     * must be found by bind, but it has no field here.
     */
    private WpCoreButtonSandboxBinding(@NonNull final RelativeLayout rootView,
            @NonNull final LinearLayout btnContainer, @NonNull final SwitchCompat disabledSwitch,
            @NonNull final CoreButton floatingButton, @NonNull final SwitchCompat iconSwitch,
            @NonNull final CoreButton linkButton, @NonNull final SwitchCompat loadingSwitch,
            @NonNull final CoreButton matchButtonOne, @NonNull final CoreButton matchButtonTwo,
            @NonNull final SwitchCompat orientationSwitch, @NonNull final RelativeLayout rootView2,
            @NonNull final ScrollView scrollView, @NonNull final CoreButton shortcutButton,
            @NonNull final CoreButton standardButton, @NonNull final CoreButton wrapButtonOne,
            @NonNull final CoreButton wrapButtonTwo) {
        this.rootView = rootView2;
        this.disabledSwitch = disabledSwitch;
        this.floatingButton = floatingButton;
        this.iconSwitch = iconSwitch;
        this.linkButton = linkButton;
        this.loadingSwitch = loadingSwitch;
        this.matchButtonOne = matchButtonOne;
        this.matchButtonTwo = matchButtonTwo;
        this.orientationSwitch = orientationSwitch;
        this.scrollView = scrollView;
        this.shortcutButton = shortcutButton;
        this.standardButton = standardButton;
        this.wrapButtonOne = wrapButtonOne;
        this.wrapButtonTwo = wrapButtonTwo;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WpCoreButtonSandboxBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false and then adds the view by hand. As a result, root is
        // always the inflated layout itself and never the parent, which is what bind expects to
        // cast.
        View root = inflater.inflate(R.layout.wp_core_button_sandbox, parent, false);
        // When attachToParent is true, the parent must be non-null, because addView is called on
        // it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WpCoreButtonSandboxBinding bind(@NonNull View rootView) {
        // id is set before each lookup, so after a break out of the labeled block it still names
        // the view that was not found.
        int id;
        // The block ends with a return when every lookup succeeds. Any break skips that return and
        // falls through to the exception below. Lookups run in a fixed order, so if
        // disabled_switch and icon_switch were both absent, the message would name
        // disabled_switch, the earlier one.
        missingId: {
            id = R.id.btn_container;
            // findChildViewById searches the descendants of rootView, not rootView itself.
            LinearLayout btnContainer = ViewBindings.findChildViewById(rootView, id);
            if (btnContainer == null) {
                break missingId;
            }

            id = R.id.disabled_switch;
            SwitchCompat disabledSwitch = ViewBindings.findChildViewById(rootView, id);
            if (disabledSwitch == null) {
                break missingId;
            }

            id = R.id.floating_button;
            CoreButton floatingButton = ViewBindings.findChildViewById(rootView, id);
            if (floatingButton == null) {
                break missingId;
            }

            id = R.id.icon_switch;
            SwitchCompat iconSwitch = ViewBindings.findChildViewById(rootView, id);
            if (iconSwitch == null) {
                break missingId;
            }

            id = R.id.link_button;
            CoreButton linkButton = ViewBindings.findChildViewById(rootView, id);
            if (linkButton == null) {
                break missingId;
            }

            id = R.id.loading_switch;
            SwitchCompat loadingSwitch = ViewBindings.findChildViewById(rootView, id);
            if (loadingSwitch == null) {
                break missingId;
            }

            id = R.id.match_button_one;
            CoreButton matchButtonOne = ViewBindings.findChildViewById(rootView, id);
            if (matchButtonOne == null) {
                break missingId;
            }

            id = R.id.match_button_two;
            CoreButton matchButtonTwo = ViewBindings.findChildViewById(rootView, id);
            if (matchButtonTwo == null) {
                break missingId;
            }

            id = R.id.orientation_switch;
            SwitchCompat orientationSwitch = ViewBindings.findChildViewById(rootView, id);
            if (orientationSwitch == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a RelativeLayout, before the
            // remaining lookups run.
            RelativeLayout relativeLayout = (RelativeLayout) rootView;

            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.shortcut_button;
            CoreButton shortcutButton = ViewBindings.findChildViewById(rootView, id);
            if (shortcutButton == null) {
                break missingId;
            }

            id = R.id.standard_button;
            CoreButton standardButton = ViewBindings.findChildViewById(rootView, id);
            if (standardButton == null) {
                break missingId;
            }

            id = R.id.wrap_button_one;
            CoreButton wrapButtonOne = ViewBindings.findChildViewById(rootView, id);
            if (wrapButtonOne == null) {
                break missingId;
            }

            id = R.id.wrap_button_two;
            CoreButton wrapButtonTwo = ViewBindings.findChildViewById(rootView, id);
            if (wrapButtonTwo == null) {
                break missingId;
            }

            return new WpCoreButtonSandboxBinding((RelativeLayout) rootView, btnContainer,
                    disabledSwitch, floatingButton, iconSwitch, linkButton, loadingSwitch,
                    matchButtonOne, matchButtonTwo, orientationSwitch, relativeLayout, scrollView,
                    shortcutButton, standardButton, wrapButtonOne, wrapButtonTwo);
        }
        // getResourceName turns the numeric ID back into its resource name for the message, and
        // the failure is reported as a NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
